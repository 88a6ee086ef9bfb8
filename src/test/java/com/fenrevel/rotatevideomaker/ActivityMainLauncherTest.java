/*
 * Robolectric tests of the launcher's flow. The first builds and resumes the activity, prints
 * every visible text in the window, and checks that permissions were requested and that My
 * Creations opens. The second serves a fake media store row and drives the pick and edit results
 * through the shadow activity. It checks that the editor gets the row's path and that a successful
 * edit opens the progress screen.
 */
package com.fenrevel.rotatevideomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrevel.rotatevideomaker.mycreations.ActivityMyCreations;
import com.fenrevel.rotatevideomaker.videotrimmer.myslider.ActivityTrimmerEditorNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainLauncherTest {

    // The README's start: launches the app as its launcher does and prints what the screen shows.
    @Test
    public void startsAndShowsItsScreen() {
        ActivityMainLauncher launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
        StringBuilder screen = new StringBuilder();
        describe(launcher.getWindow().getDecorView(), screen);
        System.out.print(screen);
        // No permission is granted in this test environment, so onCreate must have requested one.
        assertNotNull(shadowOf(launcher).getLastRequestedPermission());

        launcher.findViewById(R.id.btnMyCreations).performClick();
        assertEquals(ActivityMyCreations.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    private static void describe(View view, StringBuilder screen) {
        // Buttons are TextViews too, so their labels are printed. The walk is depth-first in child
        // order.
        if (view instanceof TextView && view.isShown()) {
            screen.append("[").append(((TextView) view).getText()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    @Test
    public void pickedVideoOpensEditorAndStartedExportOpensProgress() {
        // One row answers the DATA column that the launcher queries. The provider ignores the
        // queried URI, so the id used below does not matter.
        MediaStoreProvider.serve(new Object[]{"/sdcard/DCIM/clip.mp4"});
        ActivityMainLauncher launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
        ShadowActivity shadow = shadowOf(launcher);

        launcher.findViewById(R.id.btnSelectVideo).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult replies to the pick intent with its request code, so onActivityResult
        // takes the pick branch.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 7)));

        Intent edit = shadow.getNextStartedActivity();
        assertEquals(ActivityTrimmerEditorNew.class.getName(), edit.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/clip.mp4", edit.getStringExtra("videouripath"));

        // The editor's data may be null, because only the result code and the request code decide
        // the branch.
        shadow.receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(ActivityProgressShow.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
