/*
 * Draws one line of outlined text that scrolls right to left across the view. The caller sets the
 * string with setText(String) and calls startScrolling. onDraw then paints the text at the current
 * offset, moves it left by speed pixels and invalidates, so it redraws every frame until
 * stopScrolling. Each draw paints the text twice, a thick border stroke under a thin fill. The
 * scrolling flag is kept across state save and restore through SavedState.
 */
package com.dravorio.dravorio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SubtitleTextView extends TextView
{
    /**
     * Pixels moved per frame; setSpeed limits it to 5, 2.5 or 1.
     */
    private float speed = 2.5F;
  
    /**
     * Measured lazily in onDraw; 0 means not yet measured.
     */
    private float textWidth = 0.0F;
    private float viewWidth = 0.0F;
    private float restoredOffset = 0.0F;
    private float baseline = 0.0F;
    public boolean scrolling = false;
    private Paint paint = null;
    private String text = "";
    private boolean initPending = true;
    private float scrollOffset = 0.0F;

    // preferences

    private int colorBorder = Color.parseColor("#FFFFFF");
    private int colorText = Color.parseColor("#8B19DC");
    
    public SubtitleTextView (Context context)
    {
        super(context);

        setFocusable(true);

        initPaint();
    }

    public SubtitleTextView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
  
        setFocusable(true);

        initPaint();
    }

    public SubtitleTextView (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
  
        setFocusable(true);
  
        initPaint();
    }

    public void initPaint()
    {
        // This is the TextView's own Paint, so the stroke and color changes made while drawing
        // stay on it.
        paint = getPaint();
    }

    public void setSpeed(float s)
    {
        // Any other value falls back to the default, so setSpeed(3) gives 2.5.
        if (s != 5.0F && s != 2.5F && s != 1.0F)
            s = 2.5F;
        speed = s;
    }

    /**
     * Keeps the string in this class's field, which onDraw paints. It stops scrolling, and the
     * next frame re-measures the text and restarts it from the right edge.
     */
    public void setText(String s)
    {
        stopScrolling();
        initPending = true;
        text = s;
        // the new text has to be measured again
        textWidth = 0.0F;
    }

    public void startScrolling()
    {
        initPending = true;
        scrolling = true;
        invalidate();
    }

    public void stopScrolling()
    {
        scrolling = false;
        invalidate();
    }

    protected void onDraw(Canvas canvas)
    {  
        // A stopped view returns here and draws nothing at all.
        if(!scrolling) return ;

        if(initPending)
        {                        
            initPending = false;
            viewWidth = getWidth();
       
            paint.setStrokeWidth(0);            
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setFakeBoldText(false);

            // The text starts just past the right edge, and the baseline sits one text size below
            // the top padding.
            scrollOffset = viewWidth;
            baseline = getTextSize() + getPaddingTop();
        }

        drawOutlinedText(canvas, paint, text, scrollOffset, baseline);
        scrollOffset -= speed;

        if(textWidth == 0.0F)
            textWidth = paint.measureText(text);

        // The text wraps once its right end has passed the left edge. With width 300, text width
        // 120 and speed 2.5, the offset after frame n is 300 - 2.5n. It first drops below -120 at
        // n = 169 and then resets to 300.
        if(scrollOffset < -textWidth)
            scrollOffset = viewWidth;

        // Requesting the next draw here keeps the animation running for as long as scrolling is
        // true.
        invalidate();
    }

    private void drawOutlinedText(Canvas canvas, Paint paint, String text, float x, float y)
    {        
        // The border pass goes first, so the fill drawn on top leaves only the stroke's outer edge
        // in the border color.
        paint.setColor(colorBorder);
        paint.setStrokeWidth(4.0F);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setFakeBoldText(true);
        canvas.drawText(text, x, y, paint);
  
        paint.setColor(colorText);
        paint.setStrokeWidth(0.0F);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setFakeBoldText(false);
        canvas.drawText(text, x, y, paint);
    }

    public Parcelable onSaveInstanceState()
    {
        Parcelable super_state = super.onSaveInstanceState();
        SavedState state = new SavedState(super_state);

        state.offset = restoredOffset;
        state.scrolling = scrolling;

        return state;
    }

    public void onRestoreInstanceState(Parcelable state)
    {
        if (!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());

        restoredOffset = savedState.offset;
        scrolling = savedState.scrolling;
    }


    public static class SavedState extends View.BaseSavedState
    {
        public boolean scrolling = false;
        public float offset = 0.0F;

        public static final android.os.Parcelable.Creator<SavedState> CREATOR = new android.os.Parcelable.Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel in)
            {
                return createFromParcelImpl(in);
            }

            public SavedState[] newArray(int size)
            {
                return createArray(size);
            }

            private SavedState[] createArray(int size)
            {
                return new SavedState[size];
            }

            private SavedState createFromParcelImpl(Parcel in)
            {
                return new SavedState(in);
            }

        }
        ;

        private SavedState(Parcel in)
        {
            super(in);
            // Fields are read in the same order writeToParcel writes them: a byte for scrolling,
            // then the offset float.
            scrolling = in.readByte() == 1;
            offset = in.readFloat();           
        }

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeByte(scrolling ? (byte)1 : 0);
            out.writeFloat(offset);            
        }
    }
  
    public int getColorBorder()
    {
        return colorBorder;
    }
  
    public void setColorBorder(int colorBorder)
    {
        this.colorBorder = colorBorder;
    }
  
    public int getColorText()
    {
        return colorText;
    }
  
    public void setColorText(int colorText)
    {
        this.colorText = colorText;
    }
  
}
