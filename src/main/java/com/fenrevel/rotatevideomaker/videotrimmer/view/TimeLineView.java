/*
 * Draws a row of square thumbnails cut from the video. Frames are decoded on a background task
 * once both a video and a non-zero size are known. The finished array is handed back to the UI
 * thread, where onDraw reads it. Either setVideo or a size change can start the load, so the order
 * of these calls does not matter.
 */
package com.fenrevel.rotatevideomaker.videotrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.fenrevel.rotatevideomaker.videotrimmer.utils.BackgroundExecutor;
import com.fenrevel.rotatevideomaker.videotrimmer.utils.UiThreadExecutor;

// A strip of the video's frames across the view's width.
public class TimeLineView extends View {

    private Uri mVideoUri;
    /**
     * Empty until the first load finishes, so onDraw draws nothing before then.
     */
    private Bitmap[] mFrames = new Bitmap[0];

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideo(Uri data) {
        mVideoUri = data;
        loadFrames(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loadFrames(w, h);
    }

    private void loadFrames(final int width, final int height) {
        if (mVideoUri == null || width == 0 || height == 0) {
            return;
        }
        // The URI's path is given to the retriever as a file path.
        final String path = mVideoUri.getPath();
        BackgroundExecutor.execute(new BackgroundExecutor.Task("") {
            @Override
            public void execute() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    // Square frames as high as the view, as many as fill its width, taken at
                    // even steps through the video.
                    final Bitmap[] frames = new Bitmap[(width + height - 1) / height];
                    // The duration metadata is in milliseconds, while getFrameAtTime takes
                    // microseconds: 9000 ms gives 9,000,000 / 9 = 1,000,000 µs between frames.
                    long step = Long.parseLong(retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000 / frames.length;
                    for (int i = 0; i < frames.length; i++) {
                        // OPTION_CLOSEST_SYNC returns the nearest key frame, so a frame may not
                        // sit exactly at i * step. A null result leaves a gap in the strip.
                        Bitmap frame = retriever.getFrameAtTime(i * step, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame != null) {
                            frames[i] = Bitmap.createScaledBitmap(frame, height, height, false);
                        }
                    }
                    // mFrames is replaced only on the UI thread, where onDraw also runs.
                    UiThreadExecutor.runTask("", new Runnable() {
                        @Override
                        public void run() {
                            mFrames = frames;
                            invalidate();
                        }
                    });
                } catch (RuntimeException e) {
                    // A source that cannot be read, or a missing duration that makes parseLong
                    // throw, ends the load and leaves the strip as it was.
                    e.printStackTrace();
                } finally {
                    try {
                        // The retriever is released on every path, and errors from release are
                        // ignored.
                        retriever.release();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < mFrames.length; i++) {
            if (mFrames[i] != null) {
                // Frame i starts at i times the height, since each frame is as wide as the view is
                // high.
                canvas.drawBitmap(mFrames[i], i * getHeight(), 0, null);
            }
        }
    }
}
