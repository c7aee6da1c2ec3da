/*
 * Lets the user pick a report reason from a list of text labels and hands the chosen label's text
 * to a listener. Every direct TextView child of the cause layout becomes an option that reports
 * and then dismisses. A separate cancel button dismisses without reporting.
 */
package com.dravorio.dravorio.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravorio.dravorio.R;

public class ReportDialog {

	private Dialog dialog;

	public interface OnReportListener {
		void onReportSelected(String reason);
	}

	public ReportDialog(Context context, final OnReportListener listener) {
		View popupView = LayoutInflater.from(context).inflate(
				R.layout.dialog_report, null);

		// 举报原因
		LinearLayout causeLayout = (LinearLayout) popupView.findViewById(R.id.ll_cause_layout);
		// Only direct children are scanned, so a label nested inside another layout gets no
		// listener.
		for (int i = 0; i < causeLayout.getChildCount(); i++) {
			View view = causeLayout.getChildAt(i);
			if (view instanceof TextView) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						TextView causeTV = (TextView) view;
						listener.onReportSelected(causeTV.getText().toString());
						dialog.dismiss();
					}
				});
			}
		}
		popupView.findViewById(R.id.btn_cancel_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The dialog can be created after the listeners are wired because the handlers read this
		// field only when clicked, after the constructor has assigned it.
		dialog = new Dialog(context, R.style.dialog_common);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(popupView);
	}
	public void show() {
		dialog.show();
	}
}
