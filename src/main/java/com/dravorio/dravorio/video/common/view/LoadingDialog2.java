package com.dravorio.dravorio.video.common.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner with a message that the user cannot close while the work runs.
 */
public class LoadingDialog2 extends ProgressDialog {

    public LoadingDialog2(Context context) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
