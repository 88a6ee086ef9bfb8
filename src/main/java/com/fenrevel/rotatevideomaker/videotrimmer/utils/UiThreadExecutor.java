package com.fenrevel.rotatevideomaker.videotrimmer.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

// Posts work to the UI thread and cancels it by id.
public final class UiThreadExecutor {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private UiThreadExecutor() {
    }

    public static void runTask(String id, Runnable task) {
        HANDLER.postAtTime(task, id, SystemClock.uptimeMillis());
    }

    public static void cancelAll(String id) {
        HANDLER.removeCallbacksAndMessages(id);
    }
}
