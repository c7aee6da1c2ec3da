/*
 * Connects AnchorEditActivity's annotated fields and handlers to the views of its layout, and
 * clears them again. bind looks up each required view by id and casts it into the target's field.
 * For the record button it attaches a touch listener, and for the back, delete and submit views it
 * attaches click listeners; each listener forwards to an activity method. unbind nulls the same
 * six fields.
 */
package com.dravorio.dravorio.view;

import android.view.MotionEvent;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dravorio.dravorio.R;

public class AnchorEditActivity$$ViewBinder<T extends AnchorEditActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws with the given description text when no view has this id, so a
    // layout missing any of these views stops the binding.
    view = finder.findRequiredView(source, R.id.recorderProgress, "field 'recorderProgress'");
    target.recorderProgress = finder.castView(view, R.id.recorderProgress, "field 'recorderProgress'");
    view = finder.findRequiredView(source, R.id.btnRecord, "field 'btnRecord' and method 'onBtnRecordTouch'");
    target.btnRecord = finder.castView(view, R.id.btnRecord, "field 'btnRecord'");
    // The touch listener returns the activity's own result, so onBtnRecordTouch decides whether
    // the gesture is consumed.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        return target.onBtnRecordTouch(v, event);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_back, "field 'btnBack' and method 'onBackClick'");
    target.btnBack = finder.castView(view, R.id.tv_back, "field 'btnBack'");
    // DebouncingOnClickListener ignores a click that comes right after another one, so a quick
    // double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnDelete, "field 'btnDelete' and method 'onBtnDeleteClick'");
    target.btnDelete = finder.castView(view, R.id.btnDelete, "field 'btnDelete'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBtnDeleteClick();
      }
    });
    view = finder.findRequiredView(source, R.id.imgPhoto, "field 'imgPhoto'");
    target.imgPhoto = finder.castView(view, R.id.imgPhoto, "field 'imgPhoto'");
    view = finder.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'onBtnSubmitClick'");
    target.btnSubmit = finder.castView(view, R.id.btnSubmit, "field 'btnSubmit'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBtnSubmitClick();
      }
    });
  }

  /**
   * Only the six fields are reset; the listeners set in bind stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.recorderProgress = null;
    target.btnRecord = null;
    target.btnBack = null;
    target.btnDelete = null;
    target.imgPhoto = null;
    target.btnSubmit = null;
  }
}
