/*
 * Behaves exactly as a ViewPager: both constructors only pass their arguments on to the ViewPager
 * ones and add no state or behaviour.
 */
package com.dravorio.dravorio.video.album.photo.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The pager of the picture preview screen. */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
