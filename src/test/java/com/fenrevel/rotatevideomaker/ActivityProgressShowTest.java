/*
 * Robolectric tests of the progress screen that steer it through the static flags in AppFlags.
 * These flags keep their values between tests, so each test first sets the ones the screen reads.
 */
package com.fenrevel.rotatevideomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.fenrevel.rotatevideomaker.mycreations.ActivityMyCreations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityProgressShowTest {

    @Test
    public void showsProgressAndCancelsExport() {
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.progressVal = 42;
        ActivityProgressShow screen = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
        // setup resumes the screen, and the first refresh has already run by the time of this
        // check.
        assertEquals("42%", ((TextView) screen.findViewById(R.id.txtProgress)).getText().toString());

        screen.findViewById(R.id.btnCancel).performClick();
        assertTrue(AppFlags.isVideoDeleteConversionProgress);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensMyCreationsWhenExportEnds() {
        AppFlags.isVideoConversionProgress = true;
        ActivityProgressShow screen = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
        AppFlags.isVideoConversionProgress = false;
        // Advancing the main looper by one second runs the refresh posted 500 ms after the first.
        // That refresh sees the flag down.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(ActivityMyCreations.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
