/*
 * Starts the edit flow: on creation it asks for the media permissions that the Android version
 * needs, then its two buttons open either the system video picker or the list of exported videos.
 * A picked video's content URI is turned into a file path through the media store and handed to
 * the trimmer editor as the "videouripath" extra. When the editor comes back with RESULT_OK, the
 * progress screen opens. Each step is chained through onActivityResult by the request codes below.
 */
package com.fenrevel.rotatevideomaker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.fenrevel.rotatevideomaker.mycreations.ActivityMyCreations;
import com.fenrevel.rotatevideomaker.videotrimmer.myslider.ActivityTrimmerEditorNew;

// The start screen: pick a video to edit, or open My Creations.
public class ActivityMainLauncher extends Activity {

    /**
     * REQUEST_PICK_VIDEO and REQUEST_EDIT_VIDEO choose the branch in onActivityResult, while
     * REQUEST_PERMISSIONS only tags the permission request.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_PICK_VIDEO = 2;
    private static final int REQUEST_EDIT_VIDEO = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_launcher);

        // From Android 13 storage reads are asked for per media type, so video and audio are
        // requested there, and older versions use the broad storage pair.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Runtime checks exist only from Android 6. The whole set is requested once as soon as any
        // one is missing, and break stops a second request for the next missing one. Nothing waits
        // for the answer, so the buttons are wired either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, REQUEST_PERMISSIONS);
                    break;
                }
            }
        }

        findViewById(R.id.btnSelectVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_VIDEO);
            }
        });
        findViewById(R.id.btnMyCreations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityMainLauncher.this, ActivityMyCreations.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a cancelled edit returns without action, so neither the editor nor
        // the progress screen opens.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PICK_VIDEO && data != null && data.getData() != null) {
            String path = null;
            // The DATA column gives the file path behind the content URI, e.g. .../video/media/7
            // resolves to /sdcard/DCIM/clip.mp4. A null cursor or an empty one leaves path null,
            // and then the editor is not started.
            Cursor cursor = getContentResolver().query(data.getData(),
                    new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
            if (path != null) {
                Intent intent = new Intent(this, ActivityTrimmerEditorNew.class);
                intent.putExtra("videouripath", path);
                startActivityForResult(intent, REQUEST_EDIT_VIDEO);
            }
        } else if (requestCode == REQUEST_EDIT_VIDEO) {
            // The editor returns RESULT_OK once it has started the export.
            startActivity(new Intent(this, ActivityProgressShow.class));
        }
    }
}
