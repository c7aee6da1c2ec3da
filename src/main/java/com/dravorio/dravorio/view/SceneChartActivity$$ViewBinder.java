/*
 * Connects SceneChartActivity's views to its fields and handler methods. bind looks up each
 * required view by id in source, casts it into the matching field of target, and attaches
 * listeners that forward clicks or touches to the target's methods. Some ids, such as the fall,
 * action and back buttons, only get a listener and no field. unbind clears the same twelve fields
 * that bind assigns. It does not remove the listeners, which stay attached to the views.
 */
package com.dravorio.dravorio.view;

import android.view.MotionEvent;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dravorio.dravorio.R;

public class SceneChartActivity$$ViewBinder<T extends SceneChartActivity>
		implements ButterKnife.ViewBinder<T> {

	/**
	 * Must run after the layout is set, because every lookup is required and findRequiredView
	 * fails when the id is absent. The quoted description is only used to name the field or method
	 * in that failure message.
	 */
	@Override
	public void bind(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		// One local view variable is reused for each lookup, so each listener is attached to the
		// view found just before it.
		view = finder.findRequiredView(source, R.id.textSend,
				"field 'textSend' and method 'onSendClick'");

		target.textSend = finder.castView(view, R.id.textSend, "field 'textSend'");

		// DebouncingOnClickListener suppresses further clicks until a posted re-enable runs, so a
		// quick double tap calls onSendClick once.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onSendClick();
			}
		});

		view = finder.findRequiredView(source, R.id.btnInputVoice,
				"field 'btnInputVoice' and method 'btnInputVoiceClick'");

		target.btnInputVoice = finder.castView(view, R.id.btnInputVoice,
				"field 'btnInputVoice'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.btnInputVoiceClick(v);
			}
		});

		view = finder.findRequiredView(source, R.id.frameLayoutChart,
				"field 'frameLayoutChart'");

		target.frameLayoutChart = finder.castView(view, R.id.frameLayoutChart,
				"field 'frameLayoutChart'");

		view = finder.findRequiredView(source, R.id.chartMsgLeft,
				"field 'chartMsgLeft'");

		target.chartMsgLeft = finder.castView(view, R.id.chartMsgLeft,
				"field 'chartMsgLeft'");

		view = finder.findRequiredView(source, R.id.chartMsgRight,
				"field 'chartMsgRight'");

		target.chartMsgRight = finder.castView(view, R.id.chartMsgRight,
				"field 'chartMsgRight'");

		view = finder.findRequiredView(source, R.id.btnRecordVoice,
				"field 'btnRecordVoice' and method 'onBtnRecordTouch'");

		target.btnRecordVoice = finder.castView(view, R.id.btnRecordVoice,
				"field 'btnRecordVoice'");

		// A plain touch listener is used, so the boolean returned by onBtnRecordTouch decides
		// whether the event is consumed and whether ACTION_UP reaches the button.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return target.onBtnRecordTouch(v, event);
			}
		});

		view = finder.findRequiredView(source, R.id.fallView,
				"field 'fallView'");

		target.fallView = finder.castView(view, R.id.fallView, "field 'fallView'");

		view = finder.findRequiredView(source, R.id.more,
				"field 'moreView' and method 'onMoreClick'");

		// The field is declared as a plain View, so it is assigned without castView.
		target.moreView = view;

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onMoreClick();
			}
		});

		view = finder.findRequiredView(source, R.id.editTextInput,
				"field 'editTextInput'");

		target.editTextInput = finder.castView(view, R.id.editTextInput,
				"field 'editTextInput'");

		view = finder.findRequiredView(source, R.id.tv_activity_name,
				"field 'titleName'");

		target.titleName = finder.castView(view, R.id.tv_activity_name,
				"field 'titleName'");

		view = finder.findRequiredView(source, R.id.actionView,
				"field 'actionView'");

		target.actionView = finder.castView(view, R.id.actionView,
				"field 'actionView'");

		view = finder.findRequiredView(source, R.id.btnInputText,
				"field 'btnInputText' and method 'btnInputTextClick'");

		target.btnInputText = finder.castView(view, R.id.btnInputText,
				"field 'btnInputText'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.btnInputTextClick(v);
			}
		});

		// The three fall buttons share onFallBtnClick, which tells them apart by the id of the
		// view passed in.
		view = finder.findRequiredView(source, R.id.btnFall1,
				"method 'onFallBtnClick'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View btn) {
				target.onFallBtnClick(btn);
			}
		});

		view = finder.findRequiredView(source, R.id.btnFall2,
				"method 'onFallBtnClick'");
				
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View btn) {
				target.onFallBtnClick(btn);
			}
		});

		view = finder.findRequiredView(source, R.id.btnFall3,
				"method 'onFallBtnClick'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View btn) {
				target.onFallBtnClick(btn);
			}
		});

		// The five action buttons all route to onActionBtnClick, which maps each id to its action
		// code.
		view = finder.findRequiredView(source, R.id.btnAction11,
				"method 'onActionBtnClick'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View btn) {
				target.onActionBtnClick(btn);
			}
		});

		view = finder.findRequiredView(source, R.id.btnAction12,
				"method 'onActionBtnClick'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View btn) {
				target.onActionBtnClick(btn);
			}
		});

		view = finder.findRequiredView(source, R.id.btnAction13,
				"method 'onActionBtnClick'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View btn) {
				target.onActionBtnClick(btn);
			}
		});

		view = finder.findRequiredView(source, R.id.btnAction14,
				"method 'onActionBtnClick'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View btn) {
				target.onActionBtnClick(btn);
			}
		});

		view = finder.findRequiredView(source, R.id.btnAction15,
				"method 'onActionBtnClick'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View btn) {
				target.onActionBtnClick(btn);
			}
		});

		view = finder.findRequiredView(source, R.id.tv_back,
				"method 'onBackClick'");

		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onBackClick();
			}
		});
	}

	/**
	 * Only fields are cleared here, so the target no longer holds the views after unbind.
	 */
	@Override
	public void unbind(T target) {
		target.textSend = null;
		target.btnInputVoice = null;
		target.frameLayoutChart = null;
		target.chartMsgLeft = null;
		target.chartMsgRight = null;
		target.btnRecordVoice = null;
		target.fallView = null;
		target.moreView = null;
		target.editTextInput = null;
		target.titleName = null;
		target.actionView = null;
		target.btnInputText = null;
	}

}
