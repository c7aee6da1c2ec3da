/*
 * Shows beautify filter choices as tiles, each with a name and a thumbnail, and marks one tile as
 * selected. The list is held by reference, not copied, so changes the caller makes to it appear on
 * the next redraw. The selection lives only in selectedPosition, which getView compares with each
 * position to set the row's selected state. setSelectedPosition does not trigger a redraw by
 * itself.
 */
package app.beautify;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.beautify.model.BeautifyInfo;
import com.dravorio.dravorio.video.common.view.CustomImageView;

import java.util.List;

public class FilterAdapter extends BaseAdapter {

    private final Context appContext;
    private final List<BeautifyInfo> themes;
    /**
     * -1 matches no position, so no tile starts selected.
     */
    private int selectedPosition = -1;

    public FilterAdapter(Context context, List<BeautifyInfo> modelList) {
        this.appContext = context;
        this.themes = modelList;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        return this.themes != null ? this.themes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list; a position outside a non-empty list still throws.
        return (this.themes != null && themes.size() > 0) ? this.themes
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FilterViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new FilterViewHolder();
            convertView = View.inflate(appContext,
                    R.layout.video_beautify_secected_item, null);
            viewHolder.themeImage = (CustomImageView) convertView
                    .findViewById(R.id.secected_item_image);
            viewHolder.themeName = (TextView) convertView
                    .findViewById(R.id.secected_item_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FilterViewHolder) convertView.getTag();
        }
        // With a null or empty list, the inflated row is returned without binding any data.
        if (this.themes == null || themes.size() <= 0) {
            return convertView;
        }
        BeautifyInfo modelInfo = themes.get(position);
        // If the entry itself is null, the recycled row keeps the text and image it showed last.
        if (modelInfo != null) {
            viewHolder.themeName.setText(modelInfo.getName());
            // A filter with no thumbnail bitmap shows the fixed no-filter drawable instead.
            if (modelInfo.getThumbnail() == null) {
                viewHolder.themeImage.setImageResource(R.drawable.video_beautify_no_theme_filter);
            } else {
                viewHolder.themeImage.setImageBitmap(modelInfo.getThumbnail());
            }
        }
        // The selected flag is written on every bind, false included, so a recycled view never
        // carries another row's selection; drawables in the layout that depend on state react to
        // it.
        if (position == selectedPosition) {
            convertView.setSelected(true);
        } else {
            convertView.setSelected(false);
        }
        return convertView;
    }

    class FilterViewHolder {
        private CustomImageView themeImage;
        private TextView themeName;
    }

}
