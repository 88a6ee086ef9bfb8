/*
 * Tests the song picker on two media rows that are served before the activity is built. Choosing a
 * row and a start, then Done, returns that row's path and the start in ms with RESULT_OK. Done
 * with no choice still returns a result intent, but with no path.
 */
package com.fenrevel.rotatevideomaker.audiogallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrevel.rotatevideomaker.MediaStoreProvider;
import com.fenrevel.rotatevideomaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySelectAudioTest {

    private ActivitySelectAudio picker;

    @Before
    public void open() {
        // Served before setup, so the list has both rows when the activity loads.
        MediaStoreProvider.serve(new Object[]{"First", "/sdcard/Music/first.mp3", 60000},
                new Object[]{"Second", "/sdcard/Music/second.mp3", 90000});
        picker = Robolectric.buildActivity(ActivitySelectAudio.class).setup().get();
    }

    @Test
    public void returnsChosenSongAndStart() {
        ListView list = picker.findViewById(R.id.listSongs);
        assertEquals(2, list.getAdapter().getCount());
        // Index 1 picks the second row, so the path returned must be second.mp3.
        shadowOf(list).performItemClick(1);
        ((SeekBar) picker.findViewById(R.id.seekStartPosition)).setProgress(5000);
        // Progress 5000 ms is shown as 00:05.
        assertEquals("Start Position= 00:05", ((TextView) picker.findViewById(R.id.txtStartPosition)).getText().toString());

        picker.findViewById(R.id.btnDone).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("/sdcard/Music/second.mp3", result.getStringExtra("path"));
        // minTime is the seek bar's progress in ms.
        assertEquals(5000, result.getIntExtra("minTime", -1));
    }

    @Test
    public void doneWithoutChoiceReturnsNoPath() {
        picker.findViewById(R.id.btnDone).performClick();
        // A result intent is still set, so getResultIntent is not null, but it has no path.
        assertNull(shadowOf(picker).getResultIntent().getStringExtra("path"));
    }
}
