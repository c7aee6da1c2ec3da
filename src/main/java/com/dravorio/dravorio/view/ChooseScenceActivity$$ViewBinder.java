/*
 * Connects a ChooseScenceActivity to its layout. bind looks up four required views by id and
 * stores them in the target's fields. It gives the submit and back views debouncing click
 * listeners that call the target's handlers. unbind clears the same four fields.
 */
package com.dravorio.dravorio.view;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dravorio.dravorio.R;

public class ChooseScenceActivity$$ViewBinder<T extends ChooseScenceActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the id is absent, and its message names this field and method.
    view = finder.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'onBtnSubmitClick'");
    target.btnSubmit = finder.castView(view, R.id.btnSubmit, "field 'btnSubmit'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnSubmitClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_back, "field 'btnBack' and method 'onBackClick'");
    // The field is named btnBack but is bound to R.id.tv_back.
    target.btnBack = finder.castView(view, R.id.tv_back, "field 'btnBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.listPrivateAnchor, "field 'listPrivateAnchor'");
    target.listPrivateAnchor = finder.castView(view, R.id.listPrivateAnchor, "field 'listPrivateAnchor'");
    view = finder.findRequiredView(source, R.id.listPublicAnchor, "field 'listPublicAnchor'");
    target.listPublicAnchor = finder.castView(view, R.id.listPublicAnchor, "field 'listPublicAnchor'");
  }

  @Override
  public void unbind(T target) {
    // Clears every field that bind set; the click listeners stay attached to the views.
    target.btnSubmit = null;
    target.btnBack = null;
    target.listPrivateAnchor = null;
    target.listPublicAnchor = null;
  }
}
