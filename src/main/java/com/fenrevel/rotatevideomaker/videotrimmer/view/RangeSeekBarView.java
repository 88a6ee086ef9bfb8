/*
 * Holds the start and end thumb values, shades the areas outside them and turns drags into new
 * values. Every change goes to the registered listeners: onCreate for each thumb on every size
 * change, then onSeekStart, onSeek and onSeekStop during a drag, each with the value already
 * stored. setThumbValue changes a value without telling listeners, so callers that use it must
 * update listeners themselves.
 */
package com.fenrevel.rotatevideomaker.videotrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenrevel.rotatevideomaker.R;
import com.fenrevel.rotatevideomaker.videotrimmer.interfaces.OnRangeSeekBarListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Two thumbs over the timeline, with values in percent of the video. The timeline lies between
 * the thumb widths at both ends: the start thumb is drawn left of its position, the end thumb
 * right of it.
 */
public class RangeSeekBarView extends View {

    private final List<Thumb> mThumbs = new ArrayList<Thumb>();
    private final List<OnRangeSeekBarListener> mListeners = new ArrayList<OnRangeSeekBarListener>();
    private final Paint mShadow = new Paint();
    /**
     * Widest allowed span in percent. The value 100 sets no limit until initMaxWidth is called.
     */
    private float mMaxWidth = 100;
    /**
     * Index of the dragged thumb, or -1 when no drag is under way.
     */
    private int mCurrentThumb = -1;

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.range_thumb);
        mThumbs.add(new Thumb(bitmap, 0));
        mThumbs.add(new Thumb(bitmap, 100));
        mShadow.setColor(0xB1000000);
    }

    public List<Thumb> getThumbs() {
        return mThumbs;
    }

    public void addOnRangeSeekBarListener(OnRangeSeekBarListener listener) {
        mListeners.add(listener);
    }

    public void setThumbValue(int index, float value) {
        mThumbs.get(index).mValue = value;
        invalidate();
    }

    // The span between the thumbs now is the widest that the range may be dragged to.
    public void initMaxWidth() {
        // Call this after both thumbs are placed; e.g. thumbs at 20 and 50 limit every later span
        // to 30.
        mMaxWidth = mThumbs.get(1).mValue - mThumbs.get(0).mValue;
    }

    private float trackWidth() {
        // Both thumbs are built from the same bitmap, so the start thumb's width serves for both
        // ends: a 500 px view with 50 px thumbs leaves a 400 px track.
        return getWidth() - 2 * mThumbs.get(0).getWidthBitmap();
    }

    private float pixelOf(int index) {
        // On that 400 px track, a value of 25 lies at 50 + 25 * 400 / 100 = 150 px.
        return mThumbs.get(0).getWidthBitmap() + mThumbs.get(index).mValue * trackWidth() / 100;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < mThumbs.size(); i++) {
            // Listeners are told the current values on every size change, which is how
            // ProgressBarView learns the initial range.
            for (OnRangeSeekBarListener listener : mListeners) {
                listener.onCreate(this, i, mThumbs.get(i).mValue);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = mThumbs.get(0).getWidthBitmap();
        float start = pixelOf(0), end = pixelOf(1);
        canvas.drawRect(width, 0, start, getHeight(), mShadow);
        canvas.drawRect(end, 0, getWidth() - width, getHeight(), mShadow);
        // The start bitmap ends at its position and the end bitmap begins at its own, so the
        // thumbs sit outside the chosen range.
        canvas.drawBitmap(mThumbs.get(0).mBitmap, start - width, 0, null);
        canvas.drawBitmap(mThumbs.get(1).mBitmap, end, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb nearer to the touch is taken.
                mCurrentThumb = Math.abs(x - pixelOf(0)) <= Math.abs(x - pixelOf(1)) ? 0 : 1;
                // On a tie the start thumb is taken. The chosen thumb's unchanged value is
                // reported as the seek start.
                notifyListeners(0, mCurrentThumb);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves without a preceding down are ignored. So is a track with no width, when
                // the view is narrower than two thumbs, which also keeps the division below from
                // dividing by zero.
                if (mCurrentThumb >= 0 && trackWidth() > 0) {
                    float value = (x - mThumbs.get(0).getWidthBitmap()) * 100 / trackWidth();
                    float other = mThumbs.get(1 - mCurrentThumb).mValue;
                    // A thumb stays in [0, 100], does not pass the other one, and keeps the
                    // span within the widest one allowed.
                    if (mCurrentThumb == 0) {
                        // E.g. end at 60 and widest span 30: a drag to 10 becomes 30, and a drag
                        // to 70 becomes 60.
                        value = Math.max(Math.max(0, other - mMaxWidth), Math.min(value, other));
                    } else {
                        // E.g. start at 20 and widest span 30: a drag to 70 becomes 50, and a drag
                        // to 10 becomes 20.
                        value = Math.min(Math.min(100, other + mMaxWidth), Math.max(value, other));
                    }
                    setThumbValue(mCurrentThumb, value);
                    notifyListeners(1, mCurrentThumb);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up without a preceding down sends no stop event.
                if (mCurrentThumb >= 0) {
                    notifyListeners(2, mCurrentThumb);
                }
                mCurrentThumb = -1;
                return true;
        }
        // Other actions are reported as not handled.
        return false;
    }

    // what: 0 seek start, 1 seek, 2 seek stop
    private void notifyListeners(int what, int index) {
        // Read after setThumbValue, so listeners see the clamped value.
        float value = mThumbs.get(index).mValue;
        for (OnRangeSeekBarListener listener : mListeners) {
            if (what == 0) {
                listener.onSeekStart(this, index, value);
            } else if (what == 1) {
                listener.onSeek(this, index, value);
            } else {
                listener.onSeekStop(this, index, value);
            }
        }
    }

    public static class Thumb {

        private final Bitmap mBitmap;
        private float mValue;

        Thumb(Bitmap bitmap, float value) {
            mBitmap = bitmap;
            mValue = value;
        }

        public int getWidthBitmap() {
            return mBitmap.getWidth();
        }
    }
}
