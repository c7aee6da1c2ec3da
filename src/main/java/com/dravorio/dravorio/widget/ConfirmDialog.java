/*
 * Wraps a Dialog that shows a message with cancel and confirm buttons. The constructor builds
 * everything, and show() only displays it. Cancel just dismisses; confirm calls the listener first
 * and then dismisses.
 */
package com.dravorio.dravorio.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravorio.dravorio.R;

public class ConfirmDialog {

	private Dialog dialog;

	public ConfirmDialog(Context context, String content,
			final OnConfirmListener listener) {

		dialog = new Dialog(context, R.style.dialog_common);

		// The back key closes the dialog, but touches outside it do not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		View popupView = LayoutInflater.from(context).inflate(
				R.layout.dialog_confirm, null);
		TextView contentTV = (TextView) popupView
				.findViewById(R.id.tv_content);
		// A null message is shown as empty text.
		contentTV.setText(content == null ? "" : content);

		Button cancel = (Button) popupView.findViewById(R.id.btn_cancel);

		Button confirm = (Button) popupView.findViewById(R.id.btn_confirm);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// listener must be non-null, or this click throws a NullPointerException before
				// the dismiss.
				listener.onConfirm();
				dialog.dismiss();
			}
		});
		dialog.setContentView(popupView);
	}

	public void show() {
		dialog.show();
	}

	public interface OnConfirmListener {
		void onConfirm();
	}
}
