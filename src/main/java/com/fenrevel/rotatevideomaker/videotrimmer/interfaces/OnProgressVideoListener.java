package com.fenrevel.rotatevideomaker.videotrimmer.interfaces;

// Hears the playing position: time and max in milliseconds, scale in percent of max.
public interface OnProgressVideoListener {

    void updateProgress(int time, int max, float scale);
}
