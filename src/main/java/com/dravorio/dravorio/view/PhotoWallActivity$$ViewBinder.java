/*
 * Connects PhotoWallActivity to its layout. bind looks up the OK text, the photo grid and the back
 * text by id and stores each in the activity's field, and routes clicks on the two texts to
 * onOkClick and onBackClick. unbind clears those same three fields so the activity no longer holds
 * the views.
 */
package com.dravorio.dravorio.view;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dravorio.dravorio.R;

public class PhotoWallActivity$$ViewBinder<T extends PhotoWallActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the quoted description when the id is absent from the source
        // view, so the layout must contain all three ids.
        view = finder.findRequiredView(source, R.id.textViewOk, "field 'textViewOk' and method 'onOkClick'");
        target.textViewOk = finder.castView(view, R.id.textViewOk, "field 'textViewOk'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onOkClick();
            }
        });
        view = finder.findRequiredView(source, R.id.photo_wall_grid, "field 'mPhotoWall'");
        target.mPhotoWall = finder.castView(view, R.id.photo_wall_grid, "field 'mPhotoWall'");
        view = finder.findRequiredView(source, R.id.tv_back, "field 'btnBack' and method 'onBackClick'");
        target.btnBack = finder.castView(view, R.id.tv_back, "field 'btnBack'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onBackClick();
            }
        });
    }

    @Override public void unbind(T target) {
        target.textViewOk = null;
        target.mPhotoWall = null;
        target.btnBack = null;
    }
}
