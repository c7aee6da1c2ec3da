package com.dravorio.dravorio.video.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The picture of a filter in the beautify screen's filter list. */
public class CustomImageView extends ImageView {

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
