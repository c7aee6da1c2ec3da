package com.dravorio.dravorio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorded length as a bar: segments already recorded, and the one being recorded growing
 * with the clock. While recording, the listener gets the total length about every 100 ms.
 */
public class VideoProgressView extends View {

    public enum RecordState {
        START, PAUSE, DELETE
    }

    public interface TimeUpdateListener {
        void onTimeUpdate(long time);
    }

    private final Paint donePaint = new Paint();
    private final Paint recordingPaint = new Paint();
    private final List<Long> segmentEnds = new ArrayList<Long>();
    private long maxTime = 300 * 1000;
    private long baseTime;
    private long startTime;
    private RecordState state = RecordState.PAUSE;
    private TimeUpdateListener listener;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (state == RecordState.START) {
                invalidate();
                if (listener != null) {
                    listener.onTimeUpdate(getTime());
                }
                postDelayed(this, 100);
            }
        }
    };

    public VideoProgressView(Context context) {
        this(context, null);
    }

    public VideoProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        donePaint.setColor(0xFF43A047);
        recordingPaint.setColor(0xFFE53935);
    }

    public void setTimeUpdateListener(TimeUpdateListener listener) {
        this.listener = listener;
    }

    /** The length that fills the bar, in ms. */
    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    /** The recorded length, in ms, including the segment being recorded. */
    public long getTime() {
        return state == RecordState.START ? baseTime + System.currentTimeMillis() - startTime : baseTime;
    }

    /** START begins a segment, PAUSE ends it, DELETE drops the last finished one. */
    public void setCurrentState(RecordState newState) {
        switch (newState) {
            case START:
                startTime = System.currentTimeMillis();
                state = RecordState.START;
                removeCallbacks(ticker);
                post(ticker);
                break;
            case PAUSE:
                if (state == RecordState.START) {
                    baseTime = getTime();
                    segmentEnds.add(baseTime);
                }
                state = RecordState.PAUSE;
                break;
            case DELETE:
                if (!segmentEnds.isEmpty()) {
                    segmentEnds.remove(segmentEnds.size() - 1);
                }
                baseTime = segmentEnds.isEmpty() ? 0 : segmentEnds.get(segmentEnds.size() - 1);
                state = RecordState.PAUSE;
                break;
        }
        invalidate();
    }

    /** Sets the length of what has been recorded so far (ms), ending the last segment there. */
    public void setProgressTime(int time) {
        baseTime = time;
        if (!segmentEnds.isEmpty()) {
            segmentEnds.set(segmentEnds.size() - 1, (long) time);
        } else {
            segmentEnds.add((long) time);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float perMs = getWidth() / (float) maxTime;
        canvas.drawRect(0, 0, Math.min(getWidth(), baseTime * perMs), getHeight(), donePaint);
        if (state == RecordState.START) {
            canvas.drawRect(baseTime * perMs, 0, Math.min(getWidth(), getTime() * perMs), getHeight(), recordingPaint);
        }
    }
}
