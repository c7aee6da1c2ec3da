/*
 * Shows a chain of one-time guide dialogs in the order the steps were added. Each step pairs a key
 * in the GUIDE_SETTING preferences with the int handed to GuideDialog. A step is shown while its
 * key is unset or true; dismissing its dialog stores false and moves on, so each guide appears
 * once unless alwaysShow is true.
 */
package com.dravorio.dravorio.util;

import android.content.Context;

import com.dravorio.dravorio.widget.GuideDialog;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手引导顺序队列
 */
public class GuideQueue {
	private Context context;
	/**
	 * Starts false; when true, the stored flags are ignored and every step is shown.
	 */
	boolean alwaysShow;
	private List<Pair<String, Integer>> guides;

	public GuideQueue(Context context) {
		this.context = context;
		alwaysShow = false;
		guides = new ArrayList<Pair<String, Integer>>();
	}

	public GuideQueue addStep(Pair<String, Integer> pair) {
		guides.add(pair);
		return this;
	}

	public void start() {
		showCurrent();
	}

	private void showCurrent() {
		if (!guides.isEmpty()) {
			final Pair<String, Integer> pair = guides.get(0);
			boolean show = alwaysShow ? true : context.getSharedPreferences(
					"GUIDE_SETTING", 0).getBoolean(pair.first, true);
			if (show) {
				GuideDialog dialog = new GuideDialog(context, pair.second,
						new GuideDialog.DismissListener() {

							@Override
							public void onDismiss() {
								context.getSharedPreferences("GUIDE_SETTING", 0)
										.edit().putBoolean(pair.first, false)
										.commit();
								advance();
							}
						});
				dialog.show();
			} else {
				advance();
			}
		}
	}

	private void advance() {
		// Drops the head step before recursing. Skipped steps advance at once; shown ones advance
		// only from the dismiss callback.
		guides.remove(0);
		showCurrent();
	}
}
