/*
 * Builds a title bar by inflating a layout into this LinearLayout and wiring its left button,
 * centre title and right button to one click handler that passes a position index to a registered
 * listener. Each constructor stores the context and then calls initView, which must run before any
 * setter because every setter uses the three views it looks up. The side-button setters change
 * text, icon or colour and also make that button visible. The title setters only change the text.
 */
package com.dravorio.dravorio.video.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravorio.dravorio.R;

public class CommonTitleView extends LinearLayout implements View.OnClickListener {
    /**
     * Receives clicks on the title bar: 0 for the left button, 1 for the right button, 2 for the title.
     */
    public interface OnTitleClickListener {
        void onTitleButtonClick(int index);
    }

    /**
     * Kept from the constructor because initView needs it to inflate the layout and the colour
     * setters need it to resolve colour resources.
     */
    private Context context;

    private TextView leftButton;

    private TextView titleView;

    private TextView rightButton;

    /**
     * Stays null until setTitleClickListener is called, and onClick checks for null, so clicks
     * before registration are ignored.
     */
    private OnTitleClickListener clickListener;

    public CommonTitleView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public CommonTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    @SuppressLint("NewApi")
    public CommonTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    private void initView() {
        // The layout is inflated with no parent, so its root layout attributes are not applied;
        // addView therefore supplies explicit params: full width and a fixed height from the
        // px_to_dip_72 dimension.
        View content = LayoutInflater.from(context).inflate(R.layout.common_view_common_title, null);
        addView(content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources()
                .getDimensionPixelSize(R.dimen.px_to_dip_72)));

        // The casts require these IDs to be TextViews in the inflated layout. All three views send
        // clicks to this object, so onClick can tell them apart by ID.
        leftButton = (TextView) content.findViewById(R.id.common_title_left_btn);
        titleView = (TextView) content.findViewById(R.id.common_title_name);
        rightButton = (TextView) content.findViewById(R.id.common_title_right_btn);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
    }

    public void setTitleName(int resId) {
        titleView.setText(resId);
    }

    public void setTitleName(CharSequence text) {
        titleView.setText(text);
    }

    public void setTitleLeftImage(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        // setCompoundDrawables does not size the drawable, so its bounds are set to its intrinsic
        // size here; the first argument puts it on the left.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        leftButton.setCompoundDrawables(drawable, null, null, null);
        leftButton.setVisibility(VISIBLE);
    }

    public void setTitleLeftImage(Drawable drawable) {
        // A null drawable leaves any current icon in place but still makes the button visible.
        if (null != drawable) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            leftButton.setCompoundDrawables(drawable, null, null, null);
        }
        leftButton.setVisibility(VISIBLE);
    }

    public void setTitleLeftText(int resId) {
        leftButton.setText(resId);
        leftButton.setVisibility(VISIBLE);
    }

    public void setTitleLeftText(CharSequence text) {
        leftButton.setText(text);
        leftButton.setVisibility(VISIBLE);
    }

    public void setTitleRightImage(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The drawable is passed as the third argument, which places it on the right side of the
        // text.
        rightButton.setCompoundDrawables(null, null, drawable, null);
        rightButton.setVisibility(VISIBLE);
    }

    public void setTitleRightImage(Drawable drawable) {
        if (null != drawable) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            rightButton.setCompoundDrawables(null, null, drawable, null);
        }
        rightButton.setVisibility(VISIBLE);
    }

    public void setTitleRightText(int resId) {
        rightButton.setText(resId);
        rightButton.setVisibility(VISIBLE);
    }

    public void setTitleRightText(CharSequence text) {
        rightButton.setText(text);
        rightButton.setVisibility(VISIBLE);
    }

    /**
     * The argument is a colour resource ID, not a colour value; it is resolved through the stored
     * context before it is applied.
     */
    public void setTitleRightTextColor(int resId) {
        int textColor = context.getResources().getColor(resId);
        rightButton.setTextColor(textColor);
        rightButton.setVisibility(VISIBLE);
    }

    public void setTitleLeftTextColor(int resId) {
        int textColor = context.getResources().getColor(resId);
        leftButton.setTextColor(textColor);
        leftButton.setVisibility(VISIBLE);
    }

    public void setTitleClickListener(OnTitleClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Maps the clicked view's ID to the index reported to the listener: for example, a tap on
        // the right button calls onTitleButtonClick(1). Any other ID is ignored.
        switch (v.getId()) {
            case R.id.common_title_left_btn:
                if (null != clickListener) {
                    clickListener.onTitleButtonClick(0);
                }
                break;

            case R.id.common_title_right_btn:
                if (null != clickListener) {
                    clickListener.onTitleButtonClick(1);
                }
                break;

            case R.id.common_title_name:
                if (null != clickListener) {
                    clickListener.onTitleButtonClick(2);
                }
                break;

            default:
                break;
        }
    }

}
