/*
 * A Universal Image Loader displayer that wraps each loaded bitmap in a RoundedDrawable, which
 * draws it as a circle, and sets it on the target view.
 */
package com.dravorio.dravorio.customview;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class RoundedBitmapDisplayer implements BitmapDisplayer {

    protected final int cornerRadius;

    public RoundedBitmapDisplayer() {
        this(0);
    }

    /**
     * The value is passed to RoundedDrawable as its border width, shrinking the circle's radius by
     * that many pixels.
     */
    public RoundedBitmapDisplayer(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Only ImageView-backed targets are accepted; any other ImageAware makes display throw
        // IllegalArgumentException.
        if (!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }

        imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius));
    }

}
