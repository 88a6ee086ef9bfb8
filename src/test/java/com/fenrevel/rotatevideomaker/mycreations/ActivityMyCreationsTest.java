/*
 * Lists the app's export folder under Movies. The test fills that folder with two exported-video
 * names and a text file, each with its own modified time, then checks that the list shows only the
 * two videos, the later-modified one first.
 */
package com.fenrevel.rotatevideomaker.mycreations;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.ListView;

import com.fenrevel.rotatevideomaker.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMyCreationsTest {

    @Test
    public void listsExportedVideosNewestFirst() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "CE_VidRotateMaker");
        dir.mkdirs();
        String[] names = {"MyVideo_1000.mp4", "MyVideo_2000.mp4", "notes.txt"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            file.createNewFile();
            // Modified times are 1,000,000, 2,000,000 and 3,000,000 ms. notes.txt is the newest,
            // so it would be first if it were listed.
            file.setLastModified(1000000L * (i + 1));
        }

        ListView list = Robolectric.buildActivity(ActivityMyCreations.class).setup().get().findViewById(R.id.listCreations);
        // Only the two MyVideo files are listed, out of three.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("MyVideo_2000.mp4", list.getAdapter().getItem(0));
        assertEquals("MyVideo_1000.mp4", list.getAdapter().getItem(1));
    }
}
