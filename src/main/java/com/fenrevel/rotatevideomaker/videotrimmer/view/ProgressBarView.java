/*
 * Receives thumb values from RangeSeekBarView and the play position from the preview, all in
 * percent. It draws two bars: the grey selected range, and an amber bar from the range's start to
 * the position. Each update stores a value and calls invalidate, and onDraw maps percent to
 * pixels.
 */
package com.fenrevel.rotatevideomaker.videotrimmer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fenrevel.rotatevideomaker.videotrimmer.interfaces.OnProgressVideoListener;
import com.fenrevel.rotatevideomaker.videotrimmer.interfaces.OnRangeSeekBarListener;

// Draws the trimmed range and, inside it, how far the preview has played.
public class ProgressBarView extends View implements OnRangeSeekBarListener, OnProgressVideoListener {

    private final Paint mRangePaint = new Paint();
    private final Paint mProgressPaint = new Paint();
    // Range and playing position in percent of the video.
    private float mStart = 0, mEnd = 100, mPosition = 0;

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRangePaint.setColor(0xFF616161);
        mProgressPaint.setColor(0xFFF59E0B);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Pixels per percent: a 400 px view gives 4, so start 10 and end 60 span 40 to 240 px.
        float width = getWidth() / 100f;
        canvas.drawRect(mStart * width, 0, mEnd * width, getHeight(), mRangePaint);
        // The position is clamped into the range. A position of 80 with end 60 fills the whole
        // range, and a position before the start draws nothing.
        float position = Math.min(Math.max(mPosition, mStart), mEnd);
        canvas.drawRect(mStart * width, 0, position * width, getHeight(), mProgressPaint);
    }

    @Override
    public void updateProgress(int time, int max, float scale) {
        mPosition = scale;
        invalidate();
    }

    @Override
    public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value) {
        // The initial thumb values are handled like a seek, so the range is correct before any
        // touch.
        onSeek(rangeSeekBarView, index, value);
    }

    @Override
    public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
        if (index == 0) {
            mStart = value;
        } else {
            mEnd = value;
        }
        invalidate();
    }

    @Override
    public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
    }

    @Override
    public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
    }
}
