/*
 * Base for list adapters that show remote images: it keeps the context and one
 * DisplayImageOptions, and its two helpers hand a uri to the global ImageLoader with a listener
 * that fades each uri in only the first time it loads. Subclasses override the four BaseAdapter
 * methods, whose bodies here describe an empty list, and may replace imageOptions, which
 * displayImage then uses.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.customview.RoundedBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageLoadingAdapter extends BaseAdapter {

    protected Context context;
    DisplayImageOptions imageOptions;

    /**
     * Uses the default user icon for both the loading and the failure image.
     */
    public ImageLoadingAdapter(Context context) {
        this(context, -1, -1);
    }

    /**
     * Passing -1 for either image selects the default user icon; the options cache on disk but not
     * in memory and round the bitmap.
     */
    public ImageLoadingAdapter(Context context, int loadingImage, int failImage) {
        this.context = context;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        if (loadingImage == -1) {
            builder.showImageOnLoading(R.drawable.default_user_icon);
        } else {
            builder.showImageOnLoading(loadingImage);
        }
        if (failImage == -1) {
            builder.showImageOnFail(R.drawable.default_user_icon);
        } else {
            builder.showImageOnFail(failImage);
        }
        builder.cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new RoundedBitmapDisplayer());
        imageOptions = builder.build();
    }

    protected void displayImage(ImageView imageView, String uri) {
        ImageLoader.getInstance().displayImage(uri, imageView, imageOptions, new FadeInLoadListener());
    }

    /**
     * Same as displayImage but with options supplied by the caller, so one adapter can mix styles.
     */
    protected void displayImageWithOptions(DisplayImageOptions options, ImageView imageView, String uri) {
        ImageLoader.getInstance().displayImage(uri, imageView, options, new FadeInLoadListener());
    }

    /**
     * Fades an image in the first time its uri finishes loading.
     */
    protected static class FadeInLoadListener extends SimpleImageLoadingListener {
        /**
         * Static, so every listener instance shares it; nothing here removes entries, so each uri
         * fades at most once while the class stays loaded.
         */
        static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap leaves nothing to animate and nothing is recorded.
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

    @Override
    public int getCount() {
        // Empty-list defaults; subclasses are expected to override all four methods.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
