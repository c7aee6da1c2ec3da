/*
 * Binds TalkPictureActivity's layout views to its fields and connects their events to its handler
 * methods. bind finds each view by id, casts it into the matching field, and gives btnPlay,
 * tv_back, btnDelete and btnSubmit a DebouncingOnClickListener that calls the named click handler.
 * btnRecord instead gets a touch listener that forwards every event. unbind clears all eight
 * fields, so bind must run before the activity uses them.
 */
package com.dravorio.dravorio.view;

import android.view.MotionEvent;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dravorio.dravorio.R;

public class TalkPictureActivity$$ViewBinder<T extends TalkPictureActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field and handler, and it is used in the error raised when
    // no view with this id exists in the source.
    view = finder.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'onBtnPlayClick'");
    target.btnPlay = finder.castView(view, R.id.btnPlay, "field 'btnPlay'");
    // The debouncing listener drops a click that arrives while an earlier click is still being
    // handled, so a quick double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBtnPlayClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_back, "field 'btnBack' and method 'onBackClick'");
    target.btnBack = finder.castView(view, R.id.tv_back, "field 'btnBack'");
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
    // imgPhoto, btnSave and rv_gallery are only assigned to fields and get no listener here.
    view = finder.findRequiredView(source, R.id.imgPhoto, "field 'imgPhoto'");
    target.imgPhoto = finder.castView(view, R.id.imgPhoto, "field 'imgPhoto'");
    view = finder.findRequiredView(source, R.id.btnSave, "field 'btnSave'");
    target.btnSave = finder.castView(view, R.id.btnSave, "field 'btnSave'");
    view = finder.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'onBtnSubmitClick'");
    target.btnSubmit = finder.castView(view, R.id.btnSubmit, "field 'btnSubmit'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBtnSubmitClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnRecord, "field 'btnRecord' and method 'onBtnRecordTouch'");
    target.btnRecord = finder.castView(view, R.id.btnRecord, "field 'btnRecord'");
    // The touch listener is not debounced, and every MotionEvent reaches the handler. Its return
    // value decides whether the later events of the gesture keep arriving.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        return target.onBtnRecordTouch(v, event);
      }
    });
    view = finder.findRequiredView(source, R.id.rv_gallery, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.rv_gallery, "field 'recyclerView'");
  }

  /**
   * unbind only nulls the fields. Listeners already set on the views stay attached to them.
   */
  @Override public void unbind(T target) {
    target.btnPlay = null;
    target.btnBack = null;
    target.btnDelete = null;
    target.imgPhoto = null;
    target.btnSave = null;
    target.btnSubmit = null;
    target.btnRecord = null;
    target.recyclerView = null;
  }
}
