/*
 * Makes the layout as tall as it is wide. It records the width the parent allows, then measures
 * its children with that width as an exact size in both directions.
 */
package com.dravorio.dravorio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 宽高一样长的RelativeLayout
 */
public class SquareRelativeLayout extends RelativeLayout {
	public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SquareRelativeLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//设置宽和高
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		// For a 400px width, both specs become EXACTLY 400, so super stores 400 by 400.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		//以宽度作为宽和高调用父类方法
		super.onMeasure(childWidthSpec, childWidthSpec);
	}
}
