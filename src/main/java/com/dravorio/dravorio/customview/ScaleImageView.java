package com.dravorio.dravorio.customview;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

/** A picture that can be zoomed and moved with the fingers (the full-screen picture viewer). */
public class ScaleImageView extends PhotoView {

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
