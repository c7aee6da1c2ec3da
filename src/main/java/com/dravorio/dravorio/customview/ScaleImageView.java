package com.dravorio.dravorio.customview;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

/**
 * An ImageView the user can zoom with two fingers and pan (the full-screen image viewer's view).
 */
public class ScaleImageView extends PhotoView {

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
