/*
 * Binds MusicPhotoActivity's views and click handlers from a view hierarchy. bind looks up each
 * required view by id, stores it in the target's field, and attaches a DebouncingOnClickListener
 * that forwards the click to a target method; unbind clears the stored fields. areaChoosePhoto and
 * imgPhotoChoosed both lead to goChoosePhoto, and areaChooseMusic and areaChooseMusic2 both lead
 * to goChooseMusic. bind must run before the activity reads any of these fields.
 */
package com.dravorio.dravorio.view;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dravorio.dravorio.R;

public class MusicPhotoActivity$$ViewBinder<T extends MusicPhotoActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every id goes through findRequiredView, so a layout missing any of these views makes bind
    // throw; the string names the field or method for that error message.
    view = finder.findRequiredView(source, R.id.imgDiskBg, "field 'imgDiskBg'");
    target.imgDiskBg = finder.castView(view, R.id.imgDiskBg, "field 'imgDiskBg'");
    view = finder.findRequiredView(source, R.id.tv_activity_name, "field 'titleName'");
    target.titleName = finder.castView(view, R.id.tv_activity_name, "field 'titleName'");
    view = finder.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'onBtnSubmitClick'");
    target.btnSubmit = finder.castView(view, R.id.btnSubmit, "field 'btnSubmit'");
    // The debouncing listener filters rapid repeat clicks before doClick reaches the target
    // method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBtnSubmitClick();
      }
    });
    view = finder.findRequiredView(source, R.id.imgPhotoChoosed, "field 'imgPhotoChoosed' and method 'goChoosePhoto'");
    target.imgPhotoChoosed = finder.castView(view, R.id.imgPhotoChoosed, "field 'imgPhotoChoosed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.goChoosePhoto();
      }
    });
    view = finder.findRequiredView(source, R.id.txtHint, "field 'txtHint'");
    target.txtHint = finder.castView(view, R.id.txtHint, "field 'txtHint'");
    view = finder.findRequiredView(source, R.id.areaChoosePhoto, "field 'areaChoosePhoto' and method 'goChoosePhoto'");
    // areaChoosePhoto is declared as a plain View, so it is stored without castView.
    target.areaChoosePhoto = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.goChoosePhoto();
      }
    });
    view = finder.findRequiredView(source, R.id.areaChooseMusic, "field 'areaChooseMusic' and method 'goChooseMusic'");
    target.areaChooseMusic = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.goChooseMusic();
      }
    });
    view = finder.findRequiredView(source, R.id.txtMusicChoosed, "field 'txtMusicChoosed'");
    target.txtMusicChoosed = finder.castView(view, R.id.txtMusicChoosed, "field 'txtMusicChoosed'");
    // areaChooseMusic2 and tv_back only get a listener; the activity keeps no field for either
    // view.
    view = finder.findRequiredView(source, R.id.areaChooseMusic2, "method 'goChooseMusic'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.goChooseMusic();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_back, "method 'onBackClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onBackClick();
      }
    });
  }

  /**
   * Only the eight fields are nulled; the listeners set in bind stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.imgDiskBg = null;
    target.titleName = null;
    target.btnSubmit = null;
    target.imgPhotoChoosed = null;
    target.txtHint = null;
    target.areaChoosePhoto = null;
    target.areaChooseMusic = null;
    target.txtMusicChoosed = null;
  }
}
