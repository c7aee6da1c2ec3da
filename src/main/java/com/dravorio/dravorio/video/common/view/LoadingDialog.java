package com.dravorio.dravorio.video.common.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.dravorio.dravorio.R;

/**
 * A spinner over the dimmed screen while media work runs; touches outside do not close it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
        setContentView(new ProgressBar(context));
        setCanceledOnTouchOutside(false);
    }

    public LoadingDialog(Context context, float dimAmount) {
        this(context);
        getWindow().setDimAmount(dimAmount);
    }
}
