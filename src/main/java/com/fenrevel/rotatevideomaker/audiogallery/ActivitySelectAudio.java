/*
 * Reads the title, path and duration of every song in the media store, sorted by title, into a
 * single-choice list. Tapping a song sets the start slider's range to that song's length in
 * milliseconds, and moving the slider keeps mMinTime and the label in step. Done returns whatever
 * is selected at that moment.
 */
package com.fenrevel.rotatevideomaker.audiogallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrevel.rotatevideomaker.AppFlags;
import com.fenrevel.rotatevideomaker.R;

import java.util.ArrayList;
import java.util.List;

// Lists the device's songs. The user picks one and where it starts; Done returns the song's
// path as "path" and the start in milliseconds as "minTime".
public class ActivitySelectAudio extends Activity {

    /**
     * Parallel to the list's titles: position i maps to mPaths[i] and mDurations[i]. This holds
     * because all three lists are filled row by row in one loop.
     */
    private final List<String> mPaths = new ArrayList<String>();
    private final List<Integer> mDurations = new ArrayList<Integer>();
    /**
     * Null until a song is tapped. Done then returns a null path with minTime 0.
     */
    private String mSelectedPath;
    private int mMinTime = 0;
    private TextView mTextStart;
    private SeekBar mSeekStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_audio);
        mTextStart = (TextView) findViewById(R.id.txtStartPosition);
        mSeekStart = (SeekBar) findViewById(R.id.seekStartPosition);

        List<String> titles = new ArrayList<String>();
        // A null cursor leaves all lists empty, and the screen then shows no songs.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION}, null, null, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
                mPaths.add(cursor.getString(1));
                mDurations.add(cursor.getInt(2));
            }
            cursor.close();
        }

        ListView list = (ListView) findViewById(R.id.listSongs);
        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedPath = mPaths.get(position);
                // The slider's units are milliseconds, so its max is the song's duration. Choosing
                // another song resets the start to 0.
                mSeekStart.setMax(mDurations.get(position));
                mSeekStart.setProgress(0);
                // Called directly so that mMinTime and the label also reset for the new song.
                showStart(0);
            }
        });

        mSeekStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showStart(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("path", mSelectedPath);
                result.putExtra("minTime", mMinTime);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Keeps the returned start and the label together; e.g. 65000 ms shows "Start Position=
     * 01:05".
     */
    private void showStart(int timeMs) {
        mMinTime = timeMs;
        mTextStart.setText("Start Position= " + AppFlags.getTimeForTrackFormat(timeMs, true));
    }
}
