/*
 * Drives the trimmer editor under Robolectric. openEditor supplies the media data the shadows
 * need, builds the activity, hands it a surface, joins GetFrameTh and idles the main looper, so
 * each test starts from a loaded editor. Tests then tap, drag and read texts. Saving goes btSave,
 * then the sound dialog's OK, which starts ServiceVideoProcessing; pressOk returns that Intent so
 * its extras can be checked. AppFlags.frameValue is static and is set to 24 before each open, so a
 * measured 25 shows that measuring took place.
 */
package com.fenrevel.rotatevideomaker.videotrimmer.myslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrevel.rotatevideomaker.AppFlags;
import com.fenrevel.rotatevideomaker.R;
import com.fenrevel.rotatevideomaker.ServiceVideoProcessing;
import com.fenrevel.rotatevideomaker.TestMedia;
import com.fenrevel.rotatevideomaker.audiogallery.ActivitySelectAudio;
import com.fenrevel.rotatevideomaker.videotrimmer.view.RangeSeekBarView;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrimmerEditorNewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path;
    private ActivityTrimmerEditorNew editor;

    // Opens the editor on a 4 s, 25 fps video, doing the host's part: media info for the player,
    // a frame for the timeline, the preview's surface. Where FFmpeg is missing, only the frame
    // rate goes unmeasured, so the file stays empty.
    @Before
    public void openEditor() throws Exception {
        // 24 differs from the recorded 25 fps, so a measured rate is told apart from one left
        // unmeasured.
        AppFlags.frameValue = 24;
        path = tmp.newFile("clip.mp4").getPath();
        if (TestMedia.hasFfmpeg()) {
            TestMedia.record(new File(path), 320, 240, 4, 2);
        }
        editor = open(path, 4000).get();
        // The frame thread must end and its posted work must run before any view is read.
        editor.GetFrameTh.join();
        idle();
    }

    private static ActivityController<ActivityTrimmerEditorNew> open(String path, int durationMs) {
        // The shadow player fails to prepare a source without MediaInfo. This gives it the length
        // in ms and a 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // The retriever returns metadata as strings, so the length is given as text.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // A red frame at time 0, so the timeline can be checked by drawing it and reading a pixel.
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);

        ActivityController<ActivityTrimmerEditorNew> opened = Robolectric.buildActivity(ActivityTrimmerEditorNew.class,
                new Intent().putExtra("videouripath", path)).setup();
        // No real surface is made here, so the listener is called by hand to let the player
        // attach.
        opened.get().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        idle();
        return opened;
    }

    private static void idle() {
        // Runs the tasks posted to the main thread, such as UI updates from background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // A touch at x, halfway down the view, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    private static void drag(View view, float from, float to) {
        // Down, one move and up, then idle so that handlers posted by the drag have run.
        touch(view, MotionEvent.ACTION_DOWN, from);
        touch(view, MotionEvent.ACTION_MOVE, to);
        touch(view, MotionEvent.ACTION_UP, to);
        idle();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Dialog openSoundDialog() {
        editor.findViewById(R.id.btSave).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private Intent pressOk(Dialog dialog) {
        dialog.findViewById(R.id.btn_ok).performClick();
        // Pressing OK starts the export, and the Intent that the shadow recorded is returned.
        return shadowOf(editor).getNextStartedService();
    }

    @Test
    public void previewTimelineTrimAndSave() throws Exception {
        View play = editor.findViewById(R.id.icon_video_play);
        // A tap starts playback and hides the play icon. A second tap pauses and shows it again.
        editor.findViewById(R.id.playback_video).performClick();
        assertEquals(View.GONE, play.getVisibility());
        editor.findViewById(R.id.playback_video).performClick();
        assertEquals(View.VISIBLE, play.getVisibility());

        View timeline = editor.findViewById(R.id.timeLineView);
        Bitmap drawn = Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888);
        // The timeline fills in on a background thread, so it is redrawn every 20 ms up to 100
        // times until pixel (2, 2) turns red.
        for (int i = 0; i < 100 && drawn.getPixel(2, 2) != Color.RED; i++) {
            Thread.sleep(20);
            idle();
            timeline.draw(new Canvas(drawn));
        }
        assertEquals(Color.RED, drawn.getPixel(2, 2));

        assertEquals("00:04 sec", text(editor, R.id.textTimeSelectionEnd));
        RangeSeekBarView range = editor.findViewById(R.id.timeLineBar);
        // Drags the right thumb from its left edge, at width minus thumb width, to the middle.
        // That halves the 4 s range, so the end becomes 2 s.
        drag(range, range.getWidth() - range.getThumbs().get(1).getWidthBitmap(), range.getWidth() / 2f);
        assertEquals("00:00 sec", text(editor, R.id.textTimeSelectionStart));
        assertEquals("00:02 sec", text(editor, R.id.textTimeSelectionEnd));

        // The top bar cannot be dragged past the end of the range.
        SeekBar top = editor.findViewById(R.id.handlerTop);
        // Dragging to the far right stops at the range end. 2000 ms of 4000 on a 0 to 1000 scale
        // is progress 500, since the full length reads 1000 in topBarSeeksWithinLongVideo.
        drag(top, top.getWidth() / 2f, top.getWidth() - top.getPaddingRight());
        assertEquals(500, top.getProgress());

        // Set high so the reset to 0 on export shows.
        AppFlags.progressVal = 98;
        Intent export = pressOk(openSoundDialog());
        assertEquals(0, AppFlags.progressVal);
        assertEquals(ServiceVideoProcessing.class.getName(), export.getComponent().getClassName());
        // The trimmed range in ms: start 0 and end 2000.
        assertEquals(0, export.getLongExtra("min", -1));
        assertEquals(2000, export.getLongExtra("max", -1));
        assertEquals(0, export.getIntExtra("rotation", -1));
        assertTrue(export.getBooleanExtra("isOrignalSound", false));
        assertNull(export.getStringExtra("audioUri"));
        assertEquals(path, export.getStringExtra("videoUri"));
        // After starting the export, the editor returns RESULT_OK and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void loadsBannerForUnpaidUsersOnly() {
        FrameLayout banner = editor.findViewById(R.id.ad_banner_container);
        // With no purchase flag, the banner container holds an AdView.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // commit writes at once, so the second editor sees the purchase when it builds.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("purchase", true).commit();
        Activity paid = Robolectric.buildActivity(ActivityTrimmerEditorNew.class,
                new Intent().putExtra("videouripath", path)).setup().get();
        // With purchase true, no banner is added.
        assertEquals(0, ((FrameLayout) paid.findViewById(R.id.ad_banner_container)).getChildCount());
    }

    @Test
    public void rangeThumbsCannotCross() {
        RangeSeekBarView range = editor.findViewById(R.id.timeLineBar);
        // Thumb width in px. The track between the thumbs spans the width minus two thumbs.
        int thumb = range.getThumbs().get(0).getWidthBitmap();
        // Moves the left thumb to 75% of the track, which is 3 s of 4.
        drag(range, thumb, thumb + (range.getWidth() - 2 * thumb) * 0.75f);
        assertEquals("00:03 sec", text(editor, R.id.textTimeSelectionStart));
        // Drags the right thumb to x 0, but it stops at the left thumb, so the end also reads 3 s.
        drag(range, range.getWidth() - thumb, 0);
        assertEquals("00:03 sec", text(editor, R.id.textTimeSelectionEnd));
    }

    @Test
    public void measuresFrameRateOnFirstPrepare() throws Exception {
        // Without FFmpeg the clip file is empty and no rate can be measured.
        TestMedia.assumeFfmpeg();
        // The recorded 25 fps replaced the preset 24.
        assertEquals(25, AppFlags.frameValue, 0);
        assertEquals(25, AppFlags.originalframeValue);
        assertNull(editor.prgDialog);

        // A video shorter than the counting window keeps its declared rate.
        AppFlags.frameValue = 24;
        // 0.6 s at 25 fps is 15 frames with no sound.
        String shortClip = TestMedia.record(tmp.newFile("short.mp4"), 320, 240, 0.6, 0).getPath();
        ActivityTrimmerEditorNew opened = open(shortClip, 600).get();
        // The join is bounded, and isAlive shows the thread ended rather than the wait timing out.
        opened.GetFrameTh.join(10000);
        assertFalse(opened.GetFrameTh.isAlive());
        // The frame value falls back to the declared rate, which is held in originalframeValue.
        assertEquals(AppFlags.originalframeValue, AppFlags.frameValue, 0);
    }

    @Test
    public void topBarSeeksWithinLongVideo() throws Exception {
        MediaPlayer[] player = new MediaPlayer[1];
        // Keeps the MediaPlayer the editor creates, so its position can be read.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        // A 2,400,000 ms (40 min) length is given only to the shadows; the file itself is empty.
        ActivityTrimmerEditorNew opened = open(tmp.newFile("long.mp4").getPath(), 2400000).get();
        opened.GetFrameTh.join();
        idle();
        SeekBar top = opened.findViewById(R.id.handlerTop);
        drag(top, top.getWidth() / 2f, top.getWidth() - top.getPaddingRight());
        // The far right is progress 1000, the top of the scale.
        assertEquals(1000, top.getProgress());
        // The seek reaches the full 2,400,000 ms. 1000 × 2,400,000 is 2.4 billion, above
        // Integer.MAX_VALUE, so the position is checked at that size.
        assertEquals(2400000, player[0].getCurrentPosition());
    }

    @Test
    public void leavingWhileLoadingBuildsNoPlayer() throws Exception {
        ActivityController<ActivityTrimmerEditorNew> left = open(path, 4000);
        left.get().GetFrameTh.join();
        // The activity is gone before idle runs the work it posted while loading.
        left.pause().stop().destroy();
        int[] created = {0};
        // Counts only players created after leaving.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0]++);
        // Runs the posted work, which must not build a player for a destroyed activity.
        idle();
        assertEquals(0, created[0]);
    }

    // A player left unprepared would throw on these calls, as a device's does.
    @Test
    public void videoThePlayerCannotOpenIgnoresTapsAndSeeks() throws Exception {
        String broken = tmp.newFile("broken.mp4").getPath();
        // Setting this source on the player throws IOException, so the player never gets prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("cannot open"));
        // ASSERT makes a call in a wrong player state throw, as it would on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
        ActivityTrimmerEditorNew opened = open(broken, 4000).get();
        // The test passes if none of the tap and drags below throws.
        opened.findViewById(R.id.playback_video).performClick();
        SeekBar top = opened.findViewById(R.id.handlerTop);
        drag(top, top.getWidth() / 2f, top.getWidth() / 4f);
        RangeSeekBarView range = opened.findViewById(R.id.timeLineBar);
        drag(range, range.getThumbs().get(0).getWidthBitmap(), range.getWidth() / 2f);
    }

    @Test
    public void rotatesPreviewAndSavesWithoutSound() {
        // btnAddAudio opens the rotation dialog.
        editor.findViewById(R.id.btnAddAudio).performClick();
        Dialog rotation = ShadowDialog.getLatestDialog();
        rotation.findViewById(R.id.rotation90).performClick();
        rotation.findViewById(R.id.rotation_done).performClick();
        idle();
        assertEquals("Rotation=90", text(editor, R.id.txtRotationDegree));
        // The preview view itself is rotated by 90 degrees.
        assertEquals(90, editor.findViewById(R.id.playback_video).getRotation(), 0);

        Dialog sound = openSoundDialog();
        // Mute gives isOrignalSound false and no audioUri.
        sound.findViewById(R.id.radio_mute).performClick();
        Intent export = pressOk(sound);
        assertEquals(90, export.getIntExtra("rotation", -1));
        assertFalse(export.getBooleanExtra("isOrignalSound", true));
        assertNull(export.getStringExtra("audioUri"));
    }

    @Test
    public void songFromPickerOrOriginalSoundWhenCancelled() {
        Dialog sound = openSoundDialog();
        View songInfo = sound.findViewById(R.id.musicSeekLayout);
        sound.findViewById(R.id.radio_custom).performClick();
        // Choosing custom sound starts ActivitySelectAudio for a result.
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivitySelectAudio.class.getName(), pick.getComponent().getClassName());
        // A cancelled pick goes back to the original sound and hides the song info.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(((RadioButton) sound.findViewById(R.id.radio_original)).isChecked());
        assertEquals(View.GONE, songInfo.getVisibility());

        sound.findViewById(R.id.radio_custom).performClick();
        String song = "/sdcard/Music/a_rather_long_song_file_name.mp3";
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("path", song).putExtra("minTime", 5000));
        assertEquals(View.VISIBLE, songInfo.getVisibility());
        // The name is cut to its first 18 characters and last 7 around an ellipsis.
        assertEquals("Song Name=a_rather_long_song...ame.mp3", ((TextView) sound.findViewById(R.id.musicName)).getText().toString());
        assertEquals("Start Position= 00:05", ((TextView) sound.findViewById(R.id.musicPos)).getText().toString());

        Intent export = pressOk(sound);
        assertEquals(song, export.getStringExtra("audioUri"));
        // The picker's minTime of 5000 is passed on as musicPosition.
        assertEquals(5000, export.getIntExtra("musicPosition", -1));
        assertFalse(export.getBooleanExtra("isOrignalSound", true));
    }
}
