/*
 * Builds a plain list of exported video names. It scans the export folder for files named
 * MyVideo_*.mp4 and orders them by modification time, newest first. The list only shows names, and
 * nothing handles taps.
 */
package com.fenrevel.rotatevideomaker.mycreations;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenrevel.rotatevideomaker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Lists the exported videos, newest first.
public class ActivityMyCreations extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creations);

        // The folder that ServiceVideoProcessing.prepareRecorder writes to.
        File dir;
        // Above Android 10 the folder lies under the public Movies directory, otherwise at the
        // storage root.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "CE_VidRotateMaker");
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), "CE_VidRotateMaker");
        }
        List<File> videos = new ArrayList<File>();
        // listFiles returns null when the folder does not exist or cannot be read, which leaves an
        // empty list.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("MyVideo_") && file.getName().endsWith(".mp4")) {
                    videos.add(file);
                }
            }
        }
        Collections.sort(videos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are swapped for descending order: a file modified at 200 ms sorts
                // before one modified at 100 ms.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> names = new ArrayList<String>();
        for (File video : videos) {
            names.add(video.getName());
        }
        ((ListView) findViewById(R.id.listCreations)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }
}
