/*
 * Connects an ExhibitionActivity to its inflated views for ButterKnife. bind finds each view by id
 * and casts it into the matching field of the target. It also attaches debounced click listeners
 * that call onSubmitClick and onBackClick. unbind nulls the five view fields so the activity no
 * longer references those views.
 */
package com.dravorio.dravorio.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dravorio.dravorio.R;

public class ExhibitionActivity$$ViewBinder<T extends ExhibitionActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error built from the description string if the id is absent,
    // so every view here must exist in the layout.
    view = finder.findRequiredView(source, R.id.txtProductName, "field 'txtProductName'");
    target.txtProductName = finder.castView(view, R.id.txtProductName, "field 'txtProductName'");
    view = finder.findRequiredView(source, R.id.imgProduct, "field 'imgProduct'");
    target.imgProduct = finder.castView(view, R.id.imgProduct, "field 'imgProduct'");
    view = finder.findRequiredView(source, R.id.tv_activity_name, "field 'titleName'");
    target.titleName = finder.castView(view, R.id.tv_activity_name, "field 'titleName'");
    view = finder.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'onSubmitClick'");
    target.btnSubmit = finder.castView(view, R.id.btnSubmit, "field 'btnSubmit'");
    // The submit view gets both the field and a listener; DebouncingOnClickListener ignores a
    // second tap that arrives before the first has been handled, so rapid taps do not start two
    // payments.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onSubmitClick();
      }
    });
    view = finder.findRequiredView(source, R.id.imgProductTag, "field 'imgProductTag'");
    target.imgProductTag = finder.castView(view, R.id.imgProductTag, "field 'imgProductTag'");
    // tv_back is bound only for its click, so it has no field and unbind has nothing to clear for
    // it.
    view = finder.findRequiredView(source, R.id.tv_back, "method 'onBackClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBackClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.txtProductName = null;
    target.imgProduct = null;
    target.titleName = null;
    target.btnSubmit = null;
    target.imgProductTag = null;
  }
}
