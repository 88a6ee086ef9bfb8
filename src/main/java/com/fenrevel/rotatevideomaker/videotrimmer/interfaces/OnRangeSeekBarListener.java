package com.fenrevel.rotatevideomaker.videotrimmer.interfaces;

import com.fenrevel.rotatevideomaker.videotrimmer.view.RangeSeekBarView;

// Hears the range thumbs: index 0 is the start thumb, 1 the end thumb, values in percent.
public interface OnRangeSeekBarListener {

    void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value);
}
