/*
 * Extends ScrollView to notify a listener when scrolling reaches the top or bottom edge. Each
 * scroll change runs an edge check, and a flag holds back further calls until the view moves away
 * from both edges.
 */
package com.dravorio.dravorio.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class BorderScrollView extends ScrollView {
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        checkBorder();
    }

    public interface BorderListener {
        void onTop();
        void onBottom();
    }

    private BorderListener listener;
    private View scrollChild;
    /**
     * Set after a top or bottom callback fires and cleared only when the position is strictly
     * between the edges, so each arrival at an edge gives at most one callback.
     */
    private boolean borderNotified;

    public void setOnBorderListener(BorderListener listener) {
        this.listener = listener;

        // The content child is taken when the first non-null listener is set, so the child must
        // already be added; otherwise only top detection works.
        if (listener != null && scrollChild == null) {
            scrollChild = this.getChildAt(0);
        }
    }

    private void checkBorder() {
        // Bottom means the child's measured height is at most scroll offset plus visible height;
        // e.g. child 1000, view 400, scrollY 600 gives 1000 <= 1000.
        if (scrollChild != null && scrollChild.getMeasuredHeight() <= getScrollY() + getHeight()) {
            if (listener != null && !borderNotified) {
                listener.onBottom();
                borderNotified = true;
            }
        }
        else {
            if (getScrollY() == 0) {
                if (listener != null && !borderNotified) {
                    listener.onTop();
                    borderNotified = true;
                }
            }
            else {
                borderNotified = false;
            }
        }
    }

    public BorderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
