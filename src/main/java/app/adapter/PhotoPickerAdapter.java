/*
 * Backs a RecyclerView of local photos given as file paths and tracks two separate kinds of state:
 * selectedPosition, the one current photo, which shows the indexer view, and checkedStates, the
 * photos drawn with a dark overlay. Tapping another photo or calling setSelectedPosition moves the
 * current photo, redraws the old and new rows and posts a ListPosition event on the default
 * EventBus; setCurrentPosition does the same without the event. selectCurrent adds the current
 * photo to the checked set. Images load through ImageLoader with a pre-processor that cuts each
 * bitmap down to a small square before display.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravorio.dravorio.R;

import app.model3.ListPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import de.greenrobot.event.EventBus;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class PhotoPickerAdapter extends RecyclerView.Adapter {

    DisplayImageOptions imageOptions;
    /**
     * Upper bound in pixels for the side of the square thumbnail made by the pre-processor.
     */
    private static int thumbnailSize = 100;
    private ArrayList<String> paths = null;
    /**
     * Index of the current photo; it starts at the first one.
     */
    private int selectedPosition = 0;
    private int overlayColor = Color.parseColor("#99000000");
    private Context context;
    /**
     * Maps position to checked flag; positions that were never put read as false.
     */
    private SparseBooleanArray checkedStates;

    public PhotoPickerAdapter(Context context,
                              ArrayList<String> paths) {
        this.context = context;
        this.paths = paths;
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).preProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        // Only bitmaps larger than the bound on either side are cut down. Each
                        // side is clamped to 100 and the smaller one becomes the edge of a centred
                        // square, so 400x300 gives 100x100 and 150x60 gives 60x60, while an 80x80
                        // bitmap is returned as it is.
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
    }

    /**
     * Returns the live array, so callers see, and can change, the adapter's checked state.
     */
    public SparseBooleanArray getCheckedStates() {
        return checkedStates;
    }

    @Override
    public int getItemCount() {
        return paths == null ? 0 : paths.size();
    }

    /**
     * The paths are plain file paths; the file scheme makes them loadable by ImageLoader.
     */
    public String getImageUri(int position) {
        return "file://" + paths.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to the public factory below, which inflates the item and keeps its two image
        // views in the holder.
        return createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhoto((PhotoPickerViewHolder) holder, position);
    }

    public PhotoPickerViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.talk_picture_item, parent, false);
        PhotoPickerViewHolder holder = new PhotoPickerViewHolder(view);
        holder.photoView = (ImageView) view.findViewById(R.id.photo);
        holder.indexerView = (ImageView) view.findViewById(R.id.indexer);
        return holder;
    }

    /**
     * Marks the current photo checked and redraws only that row; nothing in this adapter unchecks
     * a photo.
     */
    public void selectCurrent() {
        checkedStates.put(selectedPosition, true);
        notifyItemChanged(selectedPosition);
    }

    /** Shows position as the current photo, without telling the screen again. */
    public void setCurrentPosition(int position) {
        int lastSelected = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
        notifyItemChanged(lastSelected);
    }

    /**
     * Same as setCurrentPosition, then announces the new position on the event bus, even when it
     * equals the old one.
     */
    public void setSelectedPosition(int position) {
        int lastSelected = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
        notifyItemChanged(lastSelected);
        EventBus.getDefault().post(new ListPosition(position));
    }

    public void bindPhoto(PhotoPickerViewHolder holder, final int position) {
        String imageUri = getImageUri(position);
        // The indexer is set on both branches because holders are recycled.
        if (position == selectedPosition) {
            holder.indexerView.setVisibility(View.VISIBLE);
        } else {
            holder.indexerView.setVisibility(View.INVISIBLE);
        }
        if (checkedStates.get(position)) {
            holder.photoView.setColorFilter(overlayColor);
        } else {
            holder.photoView.setColorFilter(null);
        }
        // Taps on the current photo do nothing; any other tap moves the selection exactly as
        // setSelectedPosition does.
        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPosition != position) {
                    int lastSelected = selectedPosition;
                    selectedPosition = position;
                    notifyItemChanged(selectedPosition);
                    notifyItemChanged(lastSelected);
                    EventBus.getDefault().post(new ListPosition(position));
                }
            }
        });
        // A new listener is made on each bind, but the fade state lives in the listener's static
        // list, not in the instance.
        ImageLoader.getInstance().displayImage(imageUri, holder.photoView, imageOptions, new PickerFadeInListener());

    }

    /**
     * Fades an image in the first time its uri finishes loading.
     */
    private static class PickerFadeInListener extends SimpleImageLoadingListener {
        /**
         * Kept apart from the base adapter's list, so a uri fades the first time it appears here
         * even if it already faded in another list.
         */
        static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    loadedUris.add(imageUri);
                }
            }
        }
    }

    /**
     * The two views are filled in by createViewHolder, not by this constructor.
     */
    public class PhotoPickerViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        ImageView indexerView;

        public PhotoPickerViewHolder(View rootView) {
            super(rootView);
        }
    }

}
