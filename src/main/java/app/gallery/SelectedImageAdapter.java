/*
 * Lists PhotoItem entries with a thumbnail and display name and highlights one row, the selected
 * position, through the view's selected state. The list is held by reference, so changes the
 * caller makes appear on the next refresh.
 */
package app.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.album.photo.view.PhotoItem;

import java.util.List;

public class SelectedImageAdapter extends BaseAdapter {

    private final Context context;
    private final List<PhotoItem> items;

    /**
     * Starts at 0, so the first row is highlighted until another position is set.
     */
    private int selectedPosition = 0;

    public SelectedImageAdapter(Context context, List<PhotoItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Only stores the index; the highlight moves after the caller triggers a refresh such as
     * notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null && items.size() > 0 ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectedViewHolder holder = null;
        if (convertView == null) {
            holder = new SelectedViewHolder();
            convertView = View.inflate(context, R.layout.album_photo_image_selector_list_item, null);
            holder.image = (ImageView) convertView.findViewById(R.id.selected_item_image);
            holder.text = (TextView) convertView.findViewById(R.id.selected_item_text);
            convertView.setTag(holder);
        } else {
            holder = (SelectedViewHolder) convertView.getTag();
        }
        if (items != null && items.size() > 0) {
            PhotoItem item = items.get(position);
            if (item != null) {
                holder.text.setText(item.getDisplayName());
                // A PhotoItem with no Bitmap, for example one whose asset image failed to decode,
                // falls back to image_no_data.
                if (item.getThumbnail() == null) {
                    holder.image.setImageResource(R.drawable.image_no_data);
                } else {
                    holder.image.setImageBitmap(item.getThumbnail());
                }
            }
            // Set on every bind so that a recycled row does not keep an old highlight.
            if (position == selectedPosition) {
                convertView.setSelected(true);
            } else {
                convertView.setSelected(false);
            }
        }
        return convertView;
    }

    class SelectedViewHolder {

        private ImageView image;
        private TextView text;
    }
}
