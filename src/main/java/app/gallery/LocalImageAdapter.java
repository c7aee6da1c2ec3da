/*
 * Shows a grid of local images with a checkbox on each and keeps the boxes in step with a shared
 * selection manager. getView binds a thumbnail and sets each box from the manager.
 * onCheckedChanged turns each toggle into a select or unselect, refusing new selections at the
 * cap, and then notifies the SelectionListener. onClick reads a flag left by that callback to
 * decide whether to toast; on a tap Android fires the check-change callback before the click
 * callback.
 */
package app.gallery;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.dorlenor.ImageLoader;
import app.media.MediaLibrary;
import app.media2.MediaItem;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.common.view.SquareImageView;
import com.dravorio.dravorio.video.common.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * Image grid adapter with one checkbox per item. Selection lives in the MediaLibrary, keyed by
 * item path and capped by its max count.
 */
public class LocalImageAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    class ImageViewHolder {

        SquareImageView thumbnail;
        CheckBox checkBox;
    }

    public interface SelectionListener {

        void onSelectionChanged();
    }

    private Context context;
    /** 照片的列表 */
    private List<MediaItem> images = new ArrayList<MediaItem>();
    /** 照片选中的管理器 */
    private MediaLibrary selectionManager;
    /** 选择变化的回调 */
    private SelectionListener selectionListener;
    private ImageLoader imageLoader;

    public LocalImageAdapter(Context context, MediaLibrary selectionManager) {
        this.context = context;
        this.selectionManager = selectionManager;
        imageLoader = ImageLoader.getInstance(context);
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * show until setImages is called again.
     */
    public void setImages(List<MediaItem> newImages) {
        images.clear();
        images.addAll(newImages);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder = null;
        if (null == convertView) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.album_photo_item_local_image, null);
            holder = new ImageViewHolder();
            holder.thumbnail = (SquareImageView) convertView
                    .findViewById(R.id.item_image_thumbnail);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.item_image_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }
        // Tags are rebound before setChecked because a recycled checkbox still has this adapter as
        // its listener, and setChecked may fire onCheckedChanged, which must see the new item. A
        // fresh view gets the listener only later, so it fires no callback here.
        holder.thumbnail.setTag(images.get(position));
        holder.checkBox.setTag(images.get(position));
        MediaItem item = images.get(position);
        String path = ImageDownloader.Scheme.FILE.wrap(item.getPath());
        // When the wrapped path is empty, no image is requested and the box is unchecked.
        if (!TextUtils.isEmpty(path)) {
            imageLoader.displayImage(path, holder.thumbnail, R.drawable.select_local_image_default,
                                     imageLoader.getThumbnailOptions());
            // 如该项已选中，则勾选CheckBox
            if (selectionManager.isSelected(item.getPath())) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setChecked(false);
        }
        holder.checkBox.setOnCheckedChangeListener(this);
        // 点击checkbox时，若已达到上限则弹出提示
        holder.checkBox.setOnClickListener(this);
        return convertView;
    }

    public void clear() {
        images.clear();
        imageLoader.clearCache();
    }

    /**
     * Drops only the loader's cache; unlike clear, it keeps the image list.
     */
    public void pauseLoading() {
        imageLoader.clearCache();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag is reset on every change; only the capped branch below sets it to true.
        buttonView.setTag(R.string.hundred_check_image_num, false);
        MediaItem imageSource = (MediaItem) buttonView.getTag();
        // 已选中的数量超过最大的数量时，则不再添加
        final boolean alreadySelected = selectionManager
                .isSelected(imageSource.getPath());
        // Example: with max 9 and 9 selected, checking a tenth item reaches the else branch, and
        // because that item is not already selected its box is unchecked again.
        if (isChecked) {
            if (selectionManager.getSelectedCount() < selectionManager
                    .getMaxCount()) {
                selectionManager.select(imageSource.getPath());
            } else {
                buttonView.setTag(R.string.hundred_check_image_num, true);
                // setChecked re-enters this method with isChecked false, which unselects the path
                // and notifies the listener; this outer call then notifies it again.
                if (!alreadySelected) {
                    // 已选择的数量达到上限，则取消勾选
                    buttonView.setChecked(!isChecked);
                }
            }
        } else {
            // Runs for every uncheck, including the revert above and unchecks caused by rebinding
            // in getView.
            selectionManager.unselect(imageSource.getPath());
        }
        if (null != selectionListener) {
            selectionListener.onSelectionChanged();
        }
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.item_image_checkbox:
            if ((Boolean) v.getTag(R.string.hundred_check_image_num)) {
                ToastUtil.show(context, R.string.hundred_check_image_num);
            }
            break;
        default:
            break;
        }
    }
}
