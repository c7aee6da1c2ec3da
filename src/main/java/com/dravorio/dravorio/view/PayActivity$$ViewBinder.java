/*
 * Binds the pay screen's views to the fields of a PayActivity and wires its click handlers. bind
 * fills seven fields from the inflated layout and attaches click listeners to the submit button
 * and the two payment-way areas. unbind clears those fields again but leaves the listeners on the
 * views.
 */
package com.dravorio.dravorio.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dravorio.dravorio.R;

public class PayActivity$$ViewBinder<T extends PayActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup goes through findRequiredView, which in ButterKnife fails with the given
   * description when the id is absent, so a layout without one of these ids stops binding at that
   * view.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imgPaywayWeixinSel, "field 'imgPaywayWeixinSel'");
    target.imgPaywayWeixinSel = finder.castView(view, R.id.imgPaywayWeixinSel, "field 'imgPaywayWeixinSel'");
    view = finder.findRequiredView(source, R.id.textPayPrice, "field 'textPayPrice'");
    target.textPayPrice = finder.castView(view, R.id.textPayPrice, "field 'textPayPrice'");
    view = finder.findRequiredView(source, R.id.textPaywayAlipay, "field 'textPaywayAlipay'");
    target.textPaywayAlipay = finder.castView(view, R.id.textPaywayAlipay, "field 'textPaywayAlipay'");
    view = finder.findRequiredView(source, R.id.imgPaywayAlipaySel, "field 'imgPaywayAlipaySel'");
    target.imgPaywayAlipaySel = finder.castView(view, R.id.imgPaywayAlipaySel, "field 'imgPaywayAlipaySel'");
    view = finder.findRequiredView(source, R.id.textPayTitle, "field 'textPayTitle'");
    target.textPayTitle = finder.castView(view, R.id.textPayTitle, "field 'textPayTitle'");
    view = finder.findRequiredView(source, R.id.imageViewIcon, "field 'imageViewIcon'");
    target.imageViewIcon = finder.castView(view, R.id.imageViewIcon, "field 'imageViewIcon'");
    // The submit button is both stored in a field and given a click handler, so one lookup serves
    // both.
    view = finder.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'onSubmitClick'");
    target.btnSubmit = finder.castView(view, R.id.btnSubmit, "field 'btnSubmit'");
    // DebouncingOnClickListener drops clicks that arrive in the same frame as one it already
    // handled, so a double tap starts only one submit.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View view) {
        target.onSubmitClick();
      }
    });
    // Both payment areas call the same handler with the clicked view, and the activity tells them
    // apart by id.
    view = finder.findRequiredView(source, R.id.areaPaywayAlipay, "method 'onAreaPaywayClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View view) {
        target.onAreaPaywayClick(view);
      }
    });
    view = finder.findRequiredView(source, R.id.areaPaywayWeixin, "method 'onAreaPaywayClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View view) {
        target.onAreaPaywayClick(view);
      }
    });
  }

  /**
   * Only the field references are cleared; the click listeners set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.imgPaywayWeixinSel = null;
    target.textPayPrice = null;
    target.textPaywayAlipay = null;
    target.imgPaywayAlipaySel = null;
    target.textPayTitle = null;
    target.imageViewIcon = null;
    target.btnSubmit = null;
  }
}
