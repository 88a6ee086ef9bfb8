/*
 * Runs the export service under Robolectric on short clips that FFmpeg records, then reads each
 * written file back to check its size, sound, length and which way it was turned. Each test builds
 * an Intent with the editor's extras, starts the service through start, and polls with awaitEnd
 * until the service stops itself. It then finds the output through AppFlags.strname. AppFlags is
 * static state that every test shares, so makeClip resets strname and progressVal and start sets
 * frameValue before each export. A cancel is driven from outside by setting
 * AppFlags.isVideoDeleteConversionProgress while the export runs.
 */
package com.fenrevel.rotatevideomaker;

import static org.bytedeco.javacpp.opencv_core.cvGet2D;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceVideoProcessingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File clip;

    @Before
    public void makeClip() throws Exception {
        // Recording needs JavaCV's natives, so on any other architecture every test here is
        // skipped rather than failed.
        TestMedia.assumeFfmpeg();
        // 320x240, 4 s, stereo tone, with the top-left quarter white, so each test can trim, turn
        // and check sound on the same clip.
        clip = TestMedia.record(tmp.newFile("clip.mp4"), 320, 240, 4, 2);
        // The flags are static and outlive a test in the same JVM, so a stale path or progress
        // from an earlier export would pass the checks falsely.
        AppFlags.strname = null;
        AppFlags.progressVal = 0;
    }

    // The extras that ActivityTrimmerEditorNew.generateCorrectVideoService puts.
    private Intent request(File video, int rotation, long min, long max, boolean originalSound, String song) {
        // isMuteSound is true only when neither the original sound nor a song is asked for.
        // musicPosition defaults to 500, and tests that need another value override it.
        return new Intent(RuntimeEnvironment.getApplication(), ServiceVideoProcessing.class)
                .putExtra("isOrignalSound", originalSound)
                .putExtra("isMuteSound", !originalSound && song == null)
                .putExtra("videoUri", video.getPath())
                .putExtra("audioUri", song)
                .putExtra("min", min)
                .putExtra("max", max)
                .putExtra("musicPosition", 500)
                .putExtra("rotation", rotation);
    }

    // The editor measures the clip's 25 fps before it exports.
    private ServiceVideoProcessing start(Intent intent) {
        // frameValue is a static that the service reads, and the editor is not run here, so it
        // must be set before every build.
        AppFlags.frameValue = 25;
        // Only create runs in the controller, so onStartCommand is called by hand with flags 0 and
        // start id 1, as the system would pass them.
        ServiceVideoProcessing service = Robolectric.buildService(ServiceVideoProcessing.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private static void awaitEnd(ServiceVideoProcessing service) throws InterruptedException {
        // Polls every 20 ms at most 1500 times, so an export gets about 30 s before the assert
        // reports that it hung.
        for (int i = 0; i < 1500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue("export did not end", shadowOf(service).isStoppedBySelf());
    }

    private File export(Intent intent) throws Exception {
        awaitEnd(start(intent));
        // The service names its output through AppFlags.strname, so the path is only read after
        // the export ends.
        return new File(AppFlags.strname);
    }

    // Width, height, audio channels, length in ms, the corner (0 top-left, then clockwise) where
    // the source's white quarter now stands, and where the sound ends in ms.
    private static int[] probe(File file) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
        grabber.start();
        // Only the first frame is sampled for the corner, since every frame of the recorded clip
        // is the same.
        IplImage image = new OpenCVFrameConverter.ToIplImage().convert(grabber.grabImage());
        int w = image.width(), h = image.height(), corner = 0;
        // The centres of the four quarters as (x, y), in clockwise order from top-left, so a
        // corner's index is its position in this array.
        int[][] at = {{w / 4, h / 4}, {3 * w / 4, h / 4}, {3 * w / 4, 3 * h / 4}, {w / 4, 3 * h / 4}};
        for (int i = 1; i < 4; i++) {
            // cvGet2D takes the row first, hence y before x. Channel 1 is green: 255 in the white
            // quarter against 80 in the fill, so the highest green marks the white corner.
            if (cvGet2D(image, at[i][1], at[i][0]).val(1) > cvGet2D(image, at[corner][1], at[corner][0]).val(1)) {
                corner = i;
            }
        }
        // getLengthInTime is in microseconds, hence the division by 1000. result[5] stays 0 when
        // the file has no audio.
        int[] result = {w, h, grabber.getAudioChannels(), (int) (grabber.getLengthInTime() / 1000), corner, 0};
        // Reads the audio to its end and keeps the last sample frame's timestamp, which is where
        // the sound stops.
        while (grabber.grabSamples() != null) {
            result[5] = (int) (grabber.getTimestamp() / 1000);
        }
        grabber.stop();
        grabber.release();
        return result;
    }

    @Test
    public void exportsTrimmedRotatedRangeWithOriginalSound() throws Exception {
        // The export trims 1000 to 3000 ms, which gives 2000 ms, and turns the frame 90 degrees
        // while keeping the clip's own stereo sound.
        ServiceVideoProcessing service = start(request(clip, 90, 1000, 3000, true, null));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Exporting Video...", notification.extras.getString(Notification.EXTRA_TEXT));
        awaitEnd(service);

        File output = new File(AppFlags.strname);
        assertTrue(output.getName().matches("MyVideo_\\d+\\.mp4"));
        assertEquals("CE_VidRotateMaker", output.getParentFile().getName());
        int[] probe = probe(output);
        // Turning 320x240 by 90 degrees swaps the sides to 240x320, and the white corner goes from
        // top-left (0) to top-right (1), a clockwise turn.
        assertEquals(240, probe[0]);
        assertEquals(320, probe[1]);
        assertEquals(2, probe[2]);
        // The trimmed range is 2000 ms, and the 200 ms tolerance covers frame and audio-packet
        // rounding.
        assertEquals(2000, probe[3], 200);
        assertEquals(2000, probe[5], 200);
        assertEquals(1, probe[4]);
        // Progress must have got near the end, and the in-progress flag must be cleared once the
        // service stops.
        assertTrue(AppFlags.progressVal >= 95);
        assertFalse(AppFlags.isVideoConversionProgress);
    }

    @Test
    public void otherRotationsTurnTheFrame() throws Exception {
        // At 180 degrees the width stays 320 and white moves to bottom-right (2). At 270 the width
        // becomes 240 and white moves to bottom-left (3). At 0 white stays top-left.
        int[] half = probe(export(request(clip, 180, 0, 1000, true, null)));
        assertEquals(320, half[0]);
        assertEquals(2, half[4]);
        int[] left = probe(export(request(clip, 270, 0, 1000, true, null)));
        assertEquals(240, left[0]);
        assertEquals(3, left[4]);
        assertEquals(0, probe(export(request(clip, 0, 0, 1000, true, null)))[4]);
    }

    @Test
    public void scalesLargeSourceToShortSide640() throws Exception {
        // A 1280x720 source, 1 s long, with no sound.
        File large = TestMedia.record(tmp.newFile("large.mp4"), 1280, 720, 1, 0);
        int[] probe = probe(export(request(large, 0, 0, 1000, false, null)));
        // 1280 * 640 / 720 is cut to 1137. JavaCV's recorder makes an odd width even and keeps
        // the aspect, which writes 1138x641.
        assertEquals(1137, probe[0], 1);
        // The short side, the 720 height, is brought down to 640.
        assertEquals(640, probe[1], 1);
    }

    @Test
    public void soundIsLoopedSongOrNone() throws Exception {
        // Width 0 records sound only, so this is a 1 s stereo song with no video.
        File song = TestMedia.record(tmp.newFile("song.mp4"), 0, 0, 1, 2);
        // A 4 s export with a 1 s song still has sound until about 4000 ms, so the song must
        // repeat to fill the range.
        int[] withSong = probe(export(request(clip, 0, 0, 4000, false, song.getPath())));
        assertEquals(2, withSong[2]);
        assertEquals(4000, withSong[5], 300);
        // With no original sound and no song, the request is mute and the output has 0 audio
        // channels.
        assertEquals(0, probe(export(request(clip, 0, 0, 4000, false, null)))[2]);
        // A song started at its end adds no sound, and the export still ends.
        export(request(clip, 0, 0, 1000, false, song.getPath()).putExtra("musicPosition", 1000));
    }

    // A source with no video frame, or one FFmpeg cannot open, ends as a cancel does.
    @Test
    public void sourceItCannotEncodeEndsWithoutOutput() throws Exception {
        MediaStoreProvider.serve();
        File text = tmp.newFile("notes.mp4");
        Files.write(text.toPath(), "not a video".getBytes());
        // The first source has sound but no video frame. The second is text with an .mp4 name.
        for (File source : new File[] {TestMedia.record(tmp.newFile("song.mp4"), 0, 0, 1, 2), text}) {
            ServiceVideoProcessing service = start(request(source, 0, 0, 1000, true, null));
            awaitEnd(service);
            // strname still names the planned output, but no file may be left there.
            assertFalse(new File(AppFlags.strname).exists());
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The only notification left is the cancel text, so the first in the list is checked.
            assertEquals("Exporting video Cancel", shadowOf(manager).getAllNotifications().get(0)
                    .extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void cancelEndsExportAndDeletesPartialOutput() throws Exception {
        MediaStoreProvider.serve();
        String song = TestMedia.record(tmp.newFile("song.mp4"), 0, 0, 1, 2).getPath();
        // Cancels once with the original sound (audio null) and once with the song, so both audio
        // paths are covered.
        for (String audio : new String[] {null, song}) {
            AppFlags.progressVal = 0;
            ServiceVideoProcessing service = start(request(clip, 0, 0, 4000, audio == null, audio));
            // Waits up to about 5 s for 10% progress, so the output file has been opened before
            // the cancel.
            for (int i = 0; i < 500 && AppFlags.progressVal < 10; i++) {
                Thread.sleep(10);
            }
            File output = new File(AppFlags.strname);
            // Proves the partial file existed, so the check after the cancel shows it was deleted
            // rather than never made.
            assertTrue(output.exists());
            AppFlags.isVideoDeleteConversionProgress = true;
            awaitEnd(service);
            assertFalse(output.exists());
        }
        // A cancel just as the encoder's loop begins, when it may be waiting for the first frame.
        for (int delay = 30; delay <= 46; delay += 2) {
            ServiceVideoProcessing service = start(request(clip, 0, 0, 4000, true, null));
            // The moment mVideoFrameBuffer is set is the start that each delay is measured from.
            while (service.mVideoFrameBuffer == null) {
                Thread.sleep(1);
            }
            Thread.sleep(delay);
            AppFlags.isVideoDeleteConversionProgress = true;
            awaitEnd(service);
        }
    }
}
