/*
 * Connects SceneChartAnswerActivity's four view fields and its two button handlers to the inflated
 * layout, and clears the fields on unbind. bind looks up each required view by resource id and
 * casts it into the target's field. For the two buttons it also attaches a
 * DebouncingOnClickListener that calls onReceptClick or onRejectClick on the target.
 */
package com.dravorio.dravorio.view;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dravorio.dravorio.R;

public class SceneChartAnswerActivity$$ViewBinder<T extends com.dravorio.dravorio.view.SceneChartAnswerActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The last string passed to each finder call names the field, and the method where there is one,
   * for the error reported when a required view is absent from source.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.mainContent, "field 'mainContent'");
    target.mainContent = finder.castView(view, R.id.mainContent, "field 'mainContent'");
    view = finder.findRequiredView(source, R.id.txtCallContent, "field 'txtCallContent'");
    target.txtCallContent = finder.castView(view, R.id.txtCallContent, "field 'txtCallContent'");
    view = finder.findRequiredView(source, R.id.btnRecept, "field 'btnRecept' and method 'onReceptClick'");
    target.btnRecept = finder.castView(view, R.id.btnRecept, "field 'btnRecept'");
    // The listener goes on the view that was just cast, so a tap on btnRecept reaches
    // target.onReceptClick. The debouncing base class ignores rapid repeat taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onReceptClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnReject, "field 'btnReject' and method 'onRejectClick'");
    target.btnReject = finder.castView(view, R.id.btnReject, "field 'btnReject'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onRejectClick();
      }
    });
  }

  /**
   * Only the fields are nulled; the click listeners set in bind stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.mainContent = null;
    target.txtCallContent = null;
    target.btnRecept = null;
    target.btnReject = null;
  }
}
