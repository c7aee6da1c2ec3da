/*
 * Backs a grid of local photos where the user ticks up to PhotoWallActivity.maxSelectCount of
 * them. Checked state is kept by position in checkedStates and mirrored as a Boolean in each photo
 * view's tag, while selectedPhotos holds the ticked items in the order they were ticked, seeded in
 * the constructor from the paths already selected. Each tap toggles one photo, updates its
 * darkened overlay and indexer in place, and posts a Level event with the new checked count on the
 * default EventBus.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.view.PhotoWallActivity;

import app.model3.Level;

import java.util.ArrayList;
import de.greenrobot.event.EventBus;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class PhotoWallAdapter extends BaseAdapter {

    DisplayImageOptions imageOptions;
    private static int thumbnailSize = 100;
    private ArrayList<PhotoWallActivity.PhotoItem> photos = null;
    /**
     * Ticked items in tick order; getSelectedPhotos returns this same list rather than a copy.
     */
    private ArrayList<PhotoWallActivity.PhotoItem> selectedPhotos = new ArrayList<PhotoWallActivity.PhotoItem>();
    private Context context;
    /**
     * Maps position to checked flag; unticking stores false instead of deleting the entry, which
     * is why countChecked reads the values.
     */
    private SparseBooleanArray checkedStates;

    public PhotoWallAdapter(Context context,
                            ArrayList<PhotoWallActivity.PhotoItem> photos, ArrayList<String> selectedPaths) {
        this.context = context;
        this.photos = photos;
        // Thumbnails show a loading image, fade in over 1500 ms and are cut to a centred square of
        // at most 100 pixels, so a 400x300 photo becomes 100x100.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading)
                .cacheInMemory(false).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).displayer(new FadeInBitmapDisplayer(1500))
                .preProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        if (bitmap != null && (bitmap.getWidth() > thumbnailSize || bitmap.getHeight() > thumbnailSize)) {
                            int width = bitmap.getWidth() > thumbnailSize ? thumbnailSize : bitmap.getWidth();
                            int height = bitmap.getHeight() > thumbnailSize ? thumbnailSize : bitmap.getHeight();
                            return ThumbnailUtils.extractThumbnail(bitmap, Math.min(width,height), Math.min(width,height));
                        }
                        return bitmap;
                    }
                })
                .build();
        checkedStates = new SparseBooleanArray();
        // Pre-ticks each photo whose path appears in selectedPaths; both lists have to be non-null
        // here even though getCount allows null photos.
        for (int i = 0; i < photos.size(); ++i) {
            if (selectedPaths.contains(photos.get(i).getPath())) {
                checkedStates.put(i, true);
                selectedPhotos.add(photos.get(i));
            }
        }
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public Object getItem(int position) {
        // Neither an item nor a stable id is exposed through the adapter.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String url = photos.get(position).getFileUri();
        PhotoViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.photo_wall_item, null);
            holder = new PhotoViewHolder();
            holder.photoView = (ImageView) convertView.findViewById(R.id.photo);
            holder.indexerView = (ImageView) convertView.findViewById(R.id.indexer);
            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }

        // The tag carries this position's checked flag so the click handler reads the state the
        // row was bound with.
        holder.photoView.setTag(checkedStates.get(position));
        final PhotoViewHolder clickHolder = holder;
        boolean checked = (Boolean) holder.photoView.getTag();
        final int selectedColor = Color.parseColor("#50000000");
        if (!checked) {
            holder.photoView.setColorFilter(null);
            holder.indexerView.setVisibility(View.GONE);
        } else {
            holder.photoView.setColorFilter(selectedColor);
            holder.indexerView.setVisibility(View.VISIBLE);
        }

        final PhotoWallActivity.PhotoItem item = photos.get(position);
        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a ticked photo always unticks it; tapping an unticked one ticks it only
                // while fewer than maxSelectCount are ticked, otherwise a toast is shown and
                // nothing changes.
                boolean checked = (Boolean) clickHolder.photoView.getTag();
                if (checked) {
                    clickHolder.photoView.setColorFilter(null);
                    clickHolder.indexerView.setVisibility(View.GONE);
                    checkedStates.put(position, !checked);
                    selectedPhotos.remove(item);
                    clickHolder.photoView.setTag(checkedStates.get(position));
                    checked = (Boolean) clickHolder.photoView.getTag();
                    System.out.println(checked);
                } else {
                    if(countChecked() >= PhotoWallActivity.maxSelectCount){
                        UiUtils.showToast(context, "最多选择12张照片哟");
                    }else{
                        selectedPhotos.add(item);
                        clickHolder.photoView.setColorFilter(selectedColor);
                        clickHolder.indexerView.setVisibility(View.VISIBLE);
                        checkedStates.put(position, !checked);
                        clickHolder.photoView.setTag(checkedStates.get(position));
                    }
                }
                // Posted after every tap, including one refused by the limit, with the count after
                // any change.
                EventBus.getDefault().post(new Level(countChecked()));
            }
        });
        // No listener is passed here; the fade comes from the displayer in imageOptions.
        ImageLoader.getInstance().displayImage(url, holder.photoView, imageOptions);
        return convertView;
    }

    /**
     * Counts only true flags, so false entries left by unticking are ignored: ticks at 0, 3 and 5
     * followed by an untick at 3 give 2.
     */
    private int countChecked() {
        int count = 0;
        for (int i = 0; i < checkedStates.size(); ++i) {
            if (checkedStates.valueAt(i)) {
                ++count;
            }
        }
        return count;
    }

    private class PhotoViewHolder {
        ImageView photoView;
        ImageView indexerView;
    }

    public ArrayList<PhotoWallActivity.PhotoItem> getSelectedPhotos() {
        return selectedPhotos;
    }

}
