package com.dravorio.dravorio.video.common.view;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast at a time: a new one replaces the last.
 */
public class ToastUtil {

    private static Toast toast;

    public static void show(Context context, int resId) {
        cancel();
        toast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
