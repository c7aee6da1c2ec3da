/*
 * These screen helpers keep no state except the one progress dialog held in a static field. Each
 * show call dismisses the earlier dialog before opening a new one, and dismissProgressDialog
 * clears the field. showToast can be called from background threads because it reposts itself to
 * the main looper.
 */
package com.dravorio.dravorio.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dravorio.dravorio.widget.ConfirmDialog;

import java.io.ByteArrayOutputStream;

/**
 * Toasts, the one progress dialog shown at a time, alert and confirm dialogs, and small
 * conversions shared by the screens.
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
				// The hint is parked in the view's tag, replacing any tag set there before. It is
				// restored on focus loss only when the tag still holds text.
				input.setTag(input.getHint());
				input.setHint("");
			} else if (input.getTag() instanceof CharSequence) {
				input.setHint((CharSequence) input.getTag());
			}
		}
	};

	/** May be called from any thread; a null message shows an empty toast. */
	public static void showToast(final Context context, final String message) {
		// Off the main thread, the same call is reposted to the main looper and runs again there.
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

	public static void showUncancelableProgressDialog(Context context, String message) {
		showProgress(context, null, message, false);
	}

	private static void showProgress(Context context, String title, String message, boolean cancelable) {
		// Dismissing first keeps only one progress dialog on screen and in the field.
		dismissProgressDialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		// Even a cancelable dialog closes only with the back key, not with a touch outside it.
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

	public static void showConfirmDialog(Context context, String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton("确定", okListener)
				.setNegativeButton("取消", cancelListener).show();
	}

	public static void showConfirmDialog(Context context, String message,
			ConfirmDialog.OnConfirmListener listener) {
		new ConfirmDialog(context, message, listener).show();
	}

	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int pxToDp(Context context, float px) {
		// The same rounding the other way: 5 px at density 1.5 gives 3.33 + 0.5, cast to 3.
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** True for a non-empty string of the digits 0-9 only. */
	public static boolean isNumeric(String text) {
		return text != null && text.matches("[0-9]+");
	}

	/** Width in single-byte units: ASCII characters count 1, all others (e.g. Chinese) 2. */
	public static int getByteWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			// Counts per UTF-16 char, so "ab中" gives 1 + 1 + 2 = 4; the text must not be null.
			width += text.charAt(i) < 0x80 ? 1 : 2;
		}
		return width;
	}

	public static byte[] compressToJpeg(Bitmap bitmap, boolean recycle, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The bitmap is recycled only after the JPEG bytes are written, and it cannot be drawn
		// afterwards.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		if (recycle) {
			bitmap.recycle();
		}
		return out.toByteArray();
	}
}
