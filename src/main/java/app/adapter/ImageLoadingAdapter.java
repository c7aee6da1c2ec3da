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

public class ImageLoadingAdapter extends BaseAdapter {

    protected Context context;
    cj.c_2 imageOptions;

    public ImageLoadingAdapter(Context context) {
        this(context, -1, -1);
    }

    public ImageLoadingAdapter(Context context, int loadingImage, int failImage) {
        this.context = context;
        cj.c_2.a_2 builder = new cj.c_2.a_2();
        if (loadingImage == -1) {
            builder.a(R.drawable.default_user_icon);
        } else {
            builder.a(loadingImage);
        }
        if (failImage == -1) {
            builder.c(R.drawable.default_user_icon);
        } else {
            builder.c(failImage);
        }
        builder.a(false).b(true).a(ck.d_2.IN_SAMPLE_INT).c(true).a(Bitmap.Config.RGB_565).c(true).a(new RoundedBitmapDisplayer());
        imageOptions = builder.a();
    }

    protected void displayImage(ImageView imageView, String uri) {
        cj.d_2.a().a(uri, imageView, imageOptions, new FadeInLoadListener());
    }

    protected void displayImageWithOptions(cj.c_2 options, ImageView imageView, String uri) {
        cj.d_2.a().a(uri, imageView, options, new FadeInLoadListener());
    }

    /**
     * Fades an image in the first time its uri finishes loading.
     */
    protected static class FadeInLoadListener extends cq.c_2 {
        static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void a(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    cn.b_2.a(imageView, 500);
                    loadedUris.add(imageUri);
                }
            }
        }
    }

    @Override
    public int getCount() {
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
