/*
 * Looks up the activity's two RecyclerViews, submit button and back TextView by layout id and
 * stores them in its package-visible fields. Debounced click listeners on the button and the back
 * view call onBtnSubmitClick and onBackClick, and unbind clears the same four fields.
 */
package com.dravorio.dravorio.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dravorio.dravorio.R;

// Generated code from Butter Knife. Do not modify!
public class ChooseAnchorActivity$$ViewBinder<T extends ChooseAnchorActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup uses findRequiredView, so a layout missing any of these ids fails here instead of
   * leaving a null field. The description string only labels that failure.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listPublicAnchor, "field 'listPublicAnchor'");
    target.listPublicAnchor = finder.castView(view, R.id.listPublicAnchor, "field 'listPublicAnchor'");
    view = finder.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'onBtnSubmitClick'");
    target.btnSubmit = finder.castView(view, R.id.btnSubmit, "field 'btnSubmit'");
    // DebouncingOnClickListener drops clicks that arrive in quick succession before calling the
    // handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBtnSubmitClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_back, "field 'btnBack' and method 'onBackClick'");
    target.btnBack = finder.castView(view, R.id.tv_back, "field 'btnBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.listPrivateAnchor, "field 'listPrivateAnchor'");
    target.listPrivateAnchor = finder.castView(view, R.id.listPrivateAnchor, "field 'listPrivateAnchor'");
  }

  /**
   * Only the fields are cleared; the click listeners stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.listPublicAnchor = null;
    target.btnSubmit = null;
    target.btnBack = null;
    target.listPrivateAnchor = null;
  }
}
