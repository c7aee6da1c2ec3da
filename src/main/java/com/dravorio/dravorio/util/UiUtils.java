package com.dravorio.dravorio.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Toasts, the one progress dialog shown at a time, alert dialogs, and small checks shared by the
 * screens.
 */
public class UiUtils {

	private static ProgressDialog progressDialog;

	/**
	 * Hides an input's hint while it has focus and puts it back when the focus leaves.
	 */
	public static View.OnFocusChangeListener focusHintListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText input = (EditText) v;
			if (hasFocus) {
				input.setTag(input.getHint());
				input.setHint("");
			} else if (input.getTag() instanceof CharSequence) {
				input.setHint((CharSequence) input.getTag());
			}
		}
	};

	/** May be called from any thread; a null message shows an empty toast. */
	public static void showToast(final Context context, final String message) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showToast(context, message);
				}
			});
			return;
		}
		Toast.makeText(context, message == null ? "" : message, Toast.LENGTH_SHORT).show();
	}

	public static void showProgressDialog(Context context, String message) {
		showProgress(context, null, message, true);
	}

	public static void showProgressDialogWithTitle(Context context, String title, String message) {
		showProgress(context, title, message, true);
	}

	private static void showProgress(Context context, String title, String message, boolean cancelable) {
		dismissProgressDialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	public static void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the screen that showed it is already gone
			}
		}
		progressDialog = null;
	}

	public static void showAlertDialog(Context context, String message, String title) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	/** True for a non-empty string of the digits 0-9 only. */
	public static boolean isNumeric(String text) {
		return text != null && text.matches("[0-9]+");
	}
}
