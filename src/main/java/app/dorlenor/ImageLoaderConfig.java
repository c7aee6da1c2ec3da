package app.dorlenor;

import android.content.Context;

/**
 * Sets up the global image loader once at start; ImageLoader builds and applies its configuration
 * the first time it is created.
 */
public class ImageLoaderConfig {

    public static void init(Context context) {
        ImageLoader.getInstance(context);
    }
}
