/*
 * Shows a guide image in a themed dialog and reports to an optional listener when the user closes
 * it. onCreate loads the layout and pushes the image down by the status bar height from
 * getStatusBarHeight, or by nothing when the build strings match the OS 3 marker. Tapping the
 * image dismisses the dialog and the back key cancels it; both paths call the listener once, and
 * touches outside are ignored. The two version checks read only Build fields and affect only the
 * margin.
 */
package com.dravorio.dravorio.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravorio.dravorio.R;

import java.lang.reflect.Field;

public class GuideDialog extends AlertDialog {

    ImageView guideImage;
    int imageRes;
    Context context;
    DismissListener listener;

    /**
     * The context is kept for resource lookups in getStatusBarHeight, and listener may be null,
     * which every call site checks.
     */
    public GuideDialog(Context context, int imgRes, DismissListener listener) {
        super(context, R.style.GuideDialog);
        this.context = context;
        this.imageRes = imgRes;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_guide);
        guideImage = (ImageView) findViewById(R.id.imgGuide);

        // The cast requires imgGuide's parent in dialog_guide to be a FrameLayout; any other
        // parent throws ClassCastException here.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) guideImage.getLayoutParams();
        layoutParams.topMargin = getStatusBarHeight(context);
        if (isFlymeOs3()) {
            layoutParams.topMargin = 0;
        }
        guideImage.setLayoutParams(layoutParams);

        guideImage.setImageResource(imageRes);
        // dismiss() does not fire the OnCancelListener, so a tap reaches the listener only through
        // this handler, once.
        guideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuideDialog.this.dismiss();
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });

        // Back-key cancel closes the dialog without the click handler, so this is the only way the
        // listener hears of that path.
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Tries four sources in order: the internal dimen class through reflection; on any exception,
     * the top of the visible display frame; if the result is still 0, the public
     * "status_bar_height" dimen in the "android" package; and if that also gives 0, the display
     * frame again.
     */
    public int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimens = dimenClass.newInstance();
            Field field = dimenClass.getField("status_bar_height");
            int id = (Integer) field.get(dimens);
            statusBarHeight = context.getResources().getDimensionPixelSize(id);
        } catch (Exception e) {
            e.printStackTrace();
            Rect rectangle = new Rect();
            Window window = getWindow();
            // rect.top equals the status bar height only once the decor view has been laid out;
            // before that it can be 0.
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            statusBarHeight = rectangle.top;
        }
        if (statusBarHeight == 0) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        if (statusBarHeight == 0) {
            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            statusBarHeight = rectangle.top;
        }
        // When the OS 4 check matches, the height is doubled, for example 25 px becomes 50 px.
        if(isFlymeOs4()){
            statusBarHeight *= 2;
        }
        return statusBarHeight;
    }

    /**
     * True only when RELEASE is exactly "4.4.4" and the marker appears in INCREMENTAL, or in
     * DISPLAY when INCREMENTAL is empty.
     */
    private boolean isFlymeOs4() {
        boolean flag = false;
        String verName = Build.VERSION.RELEASE;
        if ("4.4.4".equals(verName)) {
            String flyme = Build.VERSION.INCREMENTAL;
            String flymeDisplay = Build.DISPLAY;
            if (!TextUtils.isEmpty(flyme)) {
                flag = flyme.contains("Flyme_OS_4");
            } else
                flag = flymeDisplay.contains("Flyme OS 4");
        }
        return flag;
    }

    /**
     * No release check here: INCREMENTAL is tested first, and DISPLAY is tested whenever
     * INCREMENTAL is empty or lacks the marker.
     */
    private boolean isFlymeOs3() {
        String flyme = Build.VERSION.INCREMENTAL;
        String flymeDisplay = Build.DISPLAY;
        boolean flag = false;
        if (!TextUtils.isEmpty(flyme)) {
            flag = flyme.contains("Flyme_OS_3");
        }
        if (!flag) {
            flag = flymeDisplay.contains("Flyme OS 3");
        }
        return flag;
    }

    /**
     * Called after the dialog is closed by an image tap or a cancel.
     */
    public interface DismissListener {
        void onDismiss();
    }
}
