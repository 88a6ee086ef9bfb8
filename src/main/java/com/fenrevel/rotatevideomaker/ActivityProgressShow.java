/*
 * Polls the shared export state in AppFlags on the main thread every 500 ms while visible. It
 * shows the percentage and, once the running flag drops, opens My Creations and closes itself.
 * Cancel only raises the delete flag and closes.
 */
package com.fenrevel.rotatevideomaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenrevel.rotatevideomaker.mycreations.ActivityMyCreations;

// Shows the running export's progress and lets the user cancel it.
public class ActivityProgressShow extends Activity {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mTextProgress;

    /**
     * Re-posts itself while the export runs. The first false reading ends the loop without
     * re-posting.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            if (AppFlags.isVideoConversionProgress) {
                mTextProgress.setText(AppFlags.progressVal + "%");
                mHandler.postDelayed(this, 500);
            } else {
                startActivity(new Intent(ActivityProgressShow.this, ActivityMyCreations.class));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_show);
        mTextProgress = (TextView) findViewById(R.id.txtProgress);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ServiceVideoProcessing polls this flag, stops and deletes the partial file.
                AppFlags.isVideoDeleteConversionProgress = true;
                // Finishing also pauses the screen, which removes the pending refresh, so it
                // cannot open My Creations after a cancel.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling starts at once on resume and is removed on pause, so an export that ends while
        // the screen is hidden is only noticed after the screen returns.
        mHandler.post(mRefresh);
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(mRefresh);
        super.onPause();
    }
}
