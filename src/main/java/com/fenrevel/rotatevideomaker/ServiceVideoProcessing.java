/*
 * Exports a trimmed and rotated copy of a video as an MPEG-4 file from a foreground IntentService,
 * with the range's original sound, an external music track, or no sound. onHandleIntent runs on
 * the worker thread: it probes the first frame for its size, opens the music grabber before
 * prepareRecorder because that method reads its channel count, then starts a VideoFrameGrabber
 * thread. That thread decodes, scales and turns frames by the metadata rotation, and passes them
 * through the bounded videoFrameBuffer to the loop that applies the user's rotation and encodes
 * them. Audio is appended after the video, then resources are released and a final notification is
 * posted. Progress and cancellation are shared through AppFlags fields, and setting
 * isVideoDeleteConversionProgress stops every loop and deletes the output.
 */
package com.fenrevel.rotatevideomaker;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.rotatevideomaker.mycreations.ActivityMyCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

import static org.bytedeco.javacpp.opencv_core.cvFlip;
import static org.bytedeco.javacpp.opencv_core.cvTranspose;
import static org.bytedeco.javacpp.opencv_imgproc.cvResize;

// Processes the video with FFmpeg

public class ServiceVideoProcessing extends IntentService {

    /**
     * Paths come from the "videoUri" and "audioUri" extras; a null inputAudioFile means there is
     * no music track, and every music step checks for that.
     */
    String inputVideoFile, outputVideoFile, inputAudioFile;
    /**
     * Written by the encode loop and by both audio phases; its timestamp, in microseconds, gives
     * the recorded video length that sizes the audio copy.
     */
    public FFmpegFrameRecorder mVideoRecorder;
    /**
     * mVideoFrameGrabber belongs to the decoder thread, which opens it in prepareImageGrabber and
     * releases it at the end of run; mSoundFrameGrabber reads the music track and is reopened for
     * each replay pass.
     */
    public FFmpegFrameGrabber mVideoFrameGrabber, mSoundFrameGrabber;
    /**
     * Shared by the decoder thread, which puts frames, and onHandleIntent, which takes them.
     */
    videoFrameBuffer mVideoFrameBuffer;
    Thread grabberThread;
    /**
     * Start offset in the music track, compared as musicPosition * 1000 against grabber timestamps
     * in microseconds, so the extra is in milliseconds.
     */
    int musicPosition = 0;
    /**
     * videoFrameWidth and videoFrameHeight are the decoded size after scaling, set in
     * prepareRecorder; orientation is the metadata rotation in degrees and stays 0 when it cannot
     * be read.
     */
    int videoFrameWidth, videoFrameHeight, orientation;
    File dir;
    boolean flag = false;
    String fname;
    /**
     * oldW and oldH are the source frame size from the probe, newW and newH the scaled size; equal
     * pairs mean no resize, and all four stay 0 if the probe finds no video frame.
     */
    int oldH = 0;
    int oldW = 0;
    int newH = 0;
    int newW = 0;
    /**
     * When true, the original audio of the trimmed range is copied after the video.
     */
    boolean isOrignalSound = false;
    /**
     * progressTemp counts encode-loop entries up to 50; prevProgress is the highest percent
     * published, so AppFlags.progressVal does not go down.
     */
    int progressTemp = 0;
    int prevProgress = 0;
    /**
     * User rotation from the "rotation" extra, applied in the encode loop; the cases handled are
     * 0, 90, 180 and 270.
     */
    int rotationDeg = 0;
    /**
     * Timestamp in microseconds of the last written frame relative to min; it is the numerator of
     * the progress percent.
     */
    public long mProcessingFrame = 0;
    /**
     * totalVideoTime ends up as max - min, the denominator of the progress percent.
     */
    long totalVideoTime = 0, totalTime = 0;
    /**
     * Progress percent as an int; it also decides when the encode loop requests garbage
     * collection.
     */
    int inc = 0;
    PowerManager.WakeLock wakeLock;

    /**
     * Trim bounds; the extras are in milliseconds and are multiplied by 1000 into microseconds to
     * match grabber timestamps.
     */
    long max, min;


    public ServiceVideoProcessing() {

        // The name given to super names the IntentService worker thread.
        super("ServiceVideoProcessing");

        // Phase 0 marks video encoding; the original-sound copy later sets it to 1.
        AppFlags.vidProcess = 0;
    }


    /**
     * The service goes into the foreground before super.onStartCommand queues the intent for
     * onHandleIntent on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            // Below Android 8.0 no channel exists, so the plain builder is used; tapping the
            // notification opens ActivityProgressShow.
            Intent notificationIntent = new Intent(ServiceVideoProcessing.this, ActivityProgressShow.class);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            final Notification.Builder notificationBuilder = new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Rotate Video")
                    .setContentText("Exporting Video...");

            Notification notification1 = notificationBuilder.getNotification();


            // The same ID is used by startMyOwnForeground and is cancelled at the end of
            // onHandleIntent.
            startForeground(51016 /*ID of notification*/, notification1);

        }
        return super.onStartCommand(intent, flags, startId);
    }

    //  decode video and audio frames at particular scale, apply trim and rotation, and encode them
    @Override
    protected void onHandleIntent(Intent intent) {

        // The wake lock keeps the device awake through a long encode and is released in
        // releaseResource.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                "app:RotateVideo");

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // The cancel flag is cleared so a cancel left from an earlier run does not stop this one
        // at once.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;

        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");

        musicPosition = intent.getIntExtra("musicPosition", 0);

        rotationDeg = intent.getIntExtra("rotation", 0);

        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);
        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;


        // Example: min 2000 and max 12000 ms become 2,000,000 and 12,000,000 µs, giving
        // totalVideoTime 10,000,000.
        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);

        min = 1000 * min;
        max = 1000 * max;


        FFmpegFrameGrabber grabber;
        // The probe opens the source only to read the first video frame's size and closes it;
        // decoding proper uses another grabber on the decoder thread.
        try {
            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();
            Frame frame = grabber.grab();
            opencv_core.IplImage videoFrame = converter.convert(frame);
            // Audio frames convert to null, so grabbing goes on until the first image frame, which
            // gives the source size, or until the stream ends (a null frame).
            while (videoFrame == null && frame != null) {
                try {
                    videoFrame = converter.convert(frame = grabber.grab());
                } catch (Exception ex) {

                }
            }

            // Without a video frame oldH and oldW stay 0, and prepareRecorder then fails on the
            // null frame.
            if (videoFrame != null) {
                oldH = videoFrame.height();
                oldW = videoFrame.width();

            }
            try {
                grabber.stop();
                grabber.release();
                grabber=null;
            } catch (FrameGrabber.Exception e) {

                e.printStackTrace();
            }
            garbageCollectMethod();

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }

        garbageCollectMethod();

        // Frames whose shorter side is at least 720 get that side set to 640 and the other scaled
        // to keep the ratio; e.g. 1080x1920 becomes 640x1137 (1920 * 640 / 1080, truncated).
        // Square and smaller frames keep their size.
        newH = oldH;
        newW = oldW;

        if (oldH > oldW && oldW >= 720) {
            newW = 640;
            newH = (oldH * newW) / oldW;
        } else if (oldW > oldH && oldH >= 720) {

            newH = 640;
            newW = (oldW * newH) / oldH;
        }

        // Must come before prepareRecorder, which reads the music grabber's channel count to build
        // the recorder.
        if (inputAudioFile != null)
            prepareSoundGrabber();

        prepareRecorder();

        // totalTime starts at 0, so both become max - min; with max equal to min the encode loop
        // does not run.
        totalTime += max - min;
        totalVideoTime = totalTime;

        try {

            // A missing rotation key makes parseShort throw; the catch then leaves orientation at
            // its current value.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(inputVideoFile);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            orientation = Short.parseShort(rotation);

        } catch (Exception e) {
        }


        // The decoder runs on its own thread; the short sleep gives it a head start before the
        // first take.
        mVideoFrameBuffer = new videoFrameBuffer();
        grabberThread = new Thread(new VideoFrameGrabber(mVideoFrameBuffer));
        grabberThread.start();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }

        // The decoder puts an empty entry for each missing frame and stops after 10 in a row, so
        // 10 empty entries in a row here end encoding too.
        int missingFrames = 0;
        IplImageWithInfo iplImageWithInfo = null;

        // i is not advanced in the header; it takes each entry's incCounter, the decoder's
        // absolute source position, so the loop ends once the decoder reaches max.
        for (long i = min, l = max; i < l; ) {


            if (AppFlags.isVideoDeleteConversionProgress) {
                break;
            }

            // A 20 ms pause before each take slows the loop.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            try {
                // take blocks until the decoder puts an entry; on cancel the decoder offers an
                // empty one so this wait ends.
                iplImageWithInfo = mVideoFrameBuffer.get();
                if (iplImageWithInfo.iplImages == null) {
                    missingFrames++;
                    i = iplImageWithInfo.incCounter;
                    if (missingFrames >= 10) {
                        break;
                    }
                }
                else {
                    missingFrames = 0;
                    i = iplImageWithInfo.incCounter;

                    // The output timestamp is relative to min, so the output starts at 0; e.g. a
                    // frame at 7,000,000 with min 2,000,000 is written at 5,000,000.
                    mVideoRecorder.setTimestamp(iplImageWithInfo.timeStamp);
                    opencv_core.IplImage rotatedImage = null;
                    if(rotationDeg==0){
                        rotatedImage = iplImageWithInfo.iplImages;
                    } else if(rotationDeg==90){
                        // 90: transposing into an image with swapped sides and mirroring across
                        // the vertical axis turns the frame 90° clockwise; 640x1137 becomes
                        // 1137x640.
                        rotatedImage = opencv_core.IplImage.create(iplImageWithInfo.iplImages.height(),
                                iplImageWithInfo.iplImages.width(), iplImageWithInfo.iplImages.depth(), iplImageWithInfo.iplImages.nChannels());
                        cvTranspose(iplImageWithInfo.iplImages, rotatedImage);
                        cvFlip(rotatedImage, rotatedImage, 1);
                    } else if(rotationDeg==180){
                        // 180: mirroring in place across both axes turns the frame half round and
                        // keeps its size.
                        rotatedImage = iplImageWithInfo.iplImages;

                        cvFlip(rotatedImage, rotatedImage, 1);
                        cvFlip(rotatedImage, rotatedImage, 0);
                    } else if(rotationDeg==270){
                        // 270: transposing and mirroring across the horizontal axis turns the
                        // frame 90° counterclockwise.
                        rotatedImage = opencv_core.IplImage.create(iplImageWithInfo.iplImages.height(),
                                iplImageWithInfo.iplImages.width(), iplImageWithInfo.iplImages.depth(), iplImageWithInfo.iplImages.nChannels());

                        cvTranspose(iplImageWithInfo.iplImages, rotatedImage);
                        cvFlip(rotatedImage, rotatedImage, 0);
                    }
                    mVideoRecorder.record(converter.convert(rotatedImage));

                    // The images hold native buffers, so they are released right after recording
                    // instead of waiting for garbage collection.
                    iplImageWithInfo.iplImages.release();
                    iplImageWithInfo.iplImages = null;
                    rotatedImage.release();
                    rotatedImage = null;
                    mProcessingFrame = iplImageWithInfo.timeStamp;

                }

                // Example: 5,000,000 µs written of 10,000,000 gives 50.0 percent.
                double vidTime = mProcessingFrame * 100.0 / totalVideoTime;
                double vidtotalTemp = 0;


                // String.format uses the default locale; where the decimal mark is a comma,
                // parseDouble throws and the value is truncated to an int instead.
                try {
                    vidtotalTemp = Double.parseDouble(String.format("%.1f", vidTime));
                } catch (Exception ex) {
                    vidtotalTemp = (int) vidTime;
                }

                AppFlags.vidProcess = 0;
                inc = (int) vidtotalTemp;
                // Only rising values are published, so the shown progress does not go down.
                if (prevProgress <= inc) {
                    AppFlags.progressVal = inc;
                    prevProgress = inc;
                }

                // Every 50 entries, while both values are under 8, prevProgress steps up by one,
                // and later real values below it are not published.
                progressTemp++;
                if (progressTemp == 50) {
                    if (prevProgress < 8 && inc < 8) {
                        prevProgress = prevProgress + 1;
                        inc = prevProgress;
                    }
                    progressTemp = 0;
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                garbageCollectMethod();

            } catch (FrameRecorder.Exception e) {
                // A frame the recorder rejects is released and the loop goes on with the next
                // entry.
                if (iplImageWithInfo.iplImages != null) {
                    iplImageWithInfo.iplImages.release();
                    iplImageWithInfo.iplImages = null;
                }
                e.printStackTrace();
                garbageCollectMethod();

            } finally {
                // Garbage collection is requested whenever the percent is a multiple of 8,
                // including each entry while it is still 0.
                if (inc % 8 == 0) {
                    garbageCollectMethod();
                }

            }


        }//while


        garbageCollectMethod();

        //  copy the original sound of the trimmed range into the output


        FFmpegFrameGrabber grabber2;
        // All times here are in microseconds; they are shared by the original-sound and music
        // phases.
        long writtenSoundTime = 0, soundStartTime = 0, soundTime = 0, soundEndTime = 0, videoEndTime = 0, soundCopyEnd = 0, sourceLength = 0;
        int fc = 0;
        boolean isFirstTime = true;
        try {

            // Skipped for a cancelled export; then the music phase and cleanup follow.
            if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {


                grabber2 = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    grabber2.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                // Seeks to the trim start so the copied sound lines up with the first encoded
                // frame.
                if (min > 0)
                    grabber2.setTimestamp(min);

                // The recorder timestamp is relative to min and the grabber's is absolute, so the
                // sum is the absolute end; e.g. 3,000,000 written after a seek to 5,000,000 copies
                // up to 8,000,000.
                soundCopyEnd = mVideoRecorder.getTimestamp() + grabber2.getTimestamp();
                sourceLength = grabber2.getLengthInTime();


                // The percent restarts from 0 for the sound phase, which vidProcess 1 marks.
                prevProgress = 0;

                // Ends at soundCopyEnd, at the source end, on cancel, or on any exception; a null
                // frame at the stream end throws on frame.image and ends the loop.
                while (grabber2.getTimestamp() <= soundCopyEnd && grabber2.getTimestamp() < sourceLength) {
                    try {
                        if (!AppFlags.isVideoDeleteConversionProgress) {

                            Frame frame = grabber2.grabFrame();

                            // Only audio frames, those without an image, are written; the source's
                            // video frames are skipped.
                            if ((frame.image == null)) {
                                mVideoRecorder.record(frame);

                                AppFlags.vidProcess = 1;
                                // Progress uses the position past min over the same total as the
                                // video phase.
                                mProcessingFrame = grabber2.getTimestamp() - min;
                                double vidTime = mProcessingFrame * 100.0 / totalVideoTime;
                                double vidtotalTemp = 0;

                                try {
                                    vidtotalTemp = Double.parseDouble(String.format("%.1f", vidTime));
                                } catch (Exception ex) {
                                    vidtotalTemp = (int) vidTime;
                                }
                                inc = (int) vidtotalTemp;

                                if (prevProgress <= inc) {
                                    AppFlags.progressVal = inc;
                                    prevProgress = inc;
                                }
                            }


                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }

                try {
                    grabber2.stop();
                    grabber2.release();
                    grabber2=null;
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {

        }

        if (inputAudioFile != null) {
            try {
                // The music track is reopened and replayed each pass until the audio written
                // covers the whole recorded video, or until the export is cancelled.
                while (!AppFlags.isVideoDeleteConversionProgress) {


                    // Each pass closes the previous grabber and reopens the track so it plays
                    // again from its start.
                    if (inputAudioFile != null) {
                        if (mSoundFrameGrabber != null) {
                            try {
                                mSoundFrameGrabber.stop();
                                mSoundFrameGrabber.release();
                                mSoundFrameGrabber = null;
                                garbageCollectMethod();
                            } catch (FrameGrabber.Exception e) {

                            }
                        }
                        prepareSoundGrabber();

                    }

                    // Frames are read until the timestamp passes musicPosition * 1000 µs; e.g.
                    // musicPosition 3000 skips the first 3,000,000 µs. More than 10 null frames in
                    // a row end the skip.
                    if (musicPosition > 0) {
                        fc = 0;
                        soundTime = 0;
                        while ((musicPosition * 1000) > soundTime) {
                            Frame frame = mSoundFrameGrabber.grabFrame();
                            soundTime = mSoundFrameGrabber.getTimestamp();
                            if ((frame == null)) {

                                fc++;
                                if (fc > 10) {
                                    break;
                                }
                            } else {
                                fc = 0;

                            }
                        }
                        // Where copying starts in the track on each pass; it stays 0 when there is
                        // no offset.
                        soundStartTime = soundTime;
                    }

                    // Track length and recorded video length are read once, on the first pass.
                    if (isFirstTime) {

                        soundEndTime = mSoundFrameGrabber.getLengthInTime();

                        videoEndTime = mVideoRecorder.getTimestamp();
                        isFirstTime = false;
                    }

                    fc = 0;
                    // Copies while the audio written so far plus this pass's progress stays within
                    // the video length, the track has not ended and no cancel is set.
                    while (((mSoundFrameGrabber.getTimestamp() + writtenSoundTime) - soundStartTime) <= videoEndTime &&

                            mSoundFrameGrabber.getTimestamp() < soundEndTime &&
                            (!AppFlags.isVideoDeleteConversionProgress)
                    ) {
                        try {

                            Frame frame = mSoundFrameGrabber.grabFrame();
                            // Only audio frames are written, as in the original-sound phase.
                            if ((frame.image == null)) {
                                mVideoRecorder.record(frame);

                            }
                        } catch (FrameRecorder.Exception e) {
                            // A recorder or grabber failure releases every resource and ends the
                            // pass.
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception ex) {

                            // Other errors, such as the null frame at the track's end, are
                            // counted; the third ends the pass.
                            fc++;
                            if (fc > 2) {
                                break;
                            }
                        }
                    }

                    // writtenSoundTime adds up the audio written so far; once it passes the video
                    // length, or a pass writes nothing (a start at or past the track's end),
                    // replaying stops.
                    writtenSoundTime += mSoundFrameGrabber.getTimestamp() - soundStartTime;

                    // Example: a 30 s video with a 12 s track and no offset writes about 12 s,
                    // then 24 s, then stops the third pass near 30 s, where the total passes
                    // videoEndTime.
                    if (writtenSoundTime > videoEndTime || mSoundFrameGrabber.getTimestamp() <= soundStartTime) {
                        break;
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

        }

        try {
            if (AppFlags.isVideoDeleteConversionProgress) {

                // AppFlags.strname holds the output path set in prepareRecorder.
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception ex) {
        }

        if (AppFlags.isVideoDeleteConversionProgress) {
            if (mVideoFrameBuffer != null) {
                // Frames left in the queue after a cancel are released.
                mVideoFrameBuffer.releaseQueue();
            }
        }

        AppFlags.isVideoConversionProgress = false;

        try {
            scanMediaCard();
        } catch (Exception ex) {
        }

        NotificationCompat.Builder mBuilder;
        String message = "";

        // The channel ID matches the one used for the foreground notification; creating a channel
        // with an existing ID adds no second channel.
        String channelId="my_channel_01";
        String channelName=getString(R.string.app_name);
        int importance=NotificationManager.IMPORTANCE_HIGH;

        mBuilder =
                new NotificationCompat.Builder(ServiceVideoProcessing.this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Rotate Video and Trimmer")
                        .setContentText(message);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel= new NotificationChannel(channelId, channelName, importance);

            notificationManager.createNotificationChannel(channel);

        }

        // The cancel flag is read before releaseResource, which clears it; running that call first
        // would report every export as successful.
        message = "Export Successful";
        if (AppFlags.isVideoDeleteConversionProgress) {
            message = "Exporting video Cancel";
        }

        // setProgress(0, 0, false) shows no progress bar on the final notification.
        mBuilder.setContentText(message)

                .setProgress(0, 0, false);

        mBuilder.setAutoCancel(true);

        Intent resultIntent = new Intent(ServiceVideoProcessing.this, ActivityMyCreations.class);

// The stack builder object will contain an artificial back stack for the
// started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ServiceVideoProcessing.this);

// Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(ActivityMainLauncher.class);

// Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent;
        // Android 12 and later require a PendingIntent to state its mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        mBuilder.setContentIntent(resultPendingIntent);

        // The foreground notification (ID 51016) is removed; the final one has an ID of its own,
        // so it stays after the service stops.
        notificationManager.cancel(51016);
        notificationManager.notify(51017, mBuilder.build());
        // Stopping the recorder in releaseResource finishes the output file; it also releases the
        // wake lock and resets the shared flags.
        releaseResource();

        try {
            // This scan runs after the recorder has stopped, so the media index sees the finished
            // file.
            scanMediaCard();
        } catch (Exception ex) {
        }


    }


    //prepare recorder to encode video
    private void prepareRecorder() {

        // Above Android 10 the output goes to a folder under the public Movies directory,
        // otherwise under the external storage root.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES).getAbsolutePath()
                    + "/CE_VidRotateMaker");
        } else {
            dir = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/CE_VidRotateMaker");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The millisecond clock makes each name distinct; the path is kept in AppFlags.strname so
        // a cancel can delete it.
        outputVideoFile = dir.getAbsolutePath() + "/MyVideo_"
                + System.currentTimeMillis() + ".mp4";
        AppFlags.strname = outputVideoFile;


        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(inputVideoFile);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            orientation = Short.parseShort(rotation);

        } catch (Exception e) {
        }


        // A second probe gives the exact size, after scaling, of the frames the decoder will
        // produce.
        opencv_core.IplImage resizedIplImage;
        opencv_core.IplImage videoFrame = null;
        FFmpegFrameGrabber grabber = null;
        try {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            grabber= new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();
            Frame frame = grabber.grab();
            videoFrame = converter.convert(frame);
            while (videoFrame == null && frame != null) {
                videoFrame = converter.convert(frame = grabber.grab());
            }

            if (videoFrame != null && (oldH != newH || oldW != newW)) {
                resizedIplImage = opencv_core.IplImage.create(newW, newH, videoFrame.depth(), videoFrame.nChannels());
                cvResize(videoFrame, resizedIplImage);

                videoFrame = resizedIplImage;
            }

            videoFrameWidth = videoFrame.width();
            videoFrameHeight = videoFrame.height();

            // The decoder keeps the frame's sides for orientation 0 or 180 and swaps them for 90
            // or 270, and the encode loop swaps them again for a 90 or 270 rotation; the recorder
            // size follows both. Example: a 1137x640 decoded frame with orientation 90 and
            // rotation 0 gives a 640x1137 recorder.
            if (orientation == 180 || orientation == 0) {

                // Audio channels come from the music grabber when there is a track, from the
                // source when its sound is kept; otherwise the recorder has video only.
                if (inputAudioFile == null) {
                    if (rotationDeg != 0 && rotationDeg != 180)
                        if (isOrignalSound)
                            mVideoRecorder = new FFmpegFrameRecorder(
                                    outputVideoFile, videoFrameHeight, videoFrameWidth, grabber.getAudioChannels());
                        else
                            mVideoRecorder = new FFmpegFrameRecorder(
                                    outputVideoFile, videoFrameHeight, videoFrameWidth);
                    else {
                        if (isOrignalSound)
                            mVideoRecorder = new FFmpegFrameRecorder(
                                    outputVideoFile, videoFrameWidth, videoFrameHeight, grabber.getAudioChannels());
                        else
                            mVideoRecorder = new FFmpegFrameRecorder(
                                    outputVideoFile, videoFrameWidth, videoFrameHeight);
                    }
                } else {

                    if (rotationDeg != 0 && rotationDeg != 180)
                        mVideoRecorder = new FFmpegFrameRecorder(
                                outputVideoFile, videoFrameHeight, videoFrameWidth, mSoundFrameGrabber.getAudioChannels());
                    else
                        mVideoRecorder = new FFmpegFrameRecorder(
                                outputVideoFile, videoFrameWidth, videoFrameHeight, mSoundFrameGrabber.getAudioChannels());
                }
            } else {
                if (inputAudioFile == null) {
                    if (rotationDeg != 0 && rotationDeg != 180)
                        if (isOrignalSound)
                            mVideoRecorder = new FFmpegFrameRecorder(
                                    outputVideoFile, videoFrameWidth, videoFrameHeight, grabber.getAudioChannels());
                        else
                            mVideoRecorder = new FFmpegFrameRecorder(
                                    outputVideoFile, videoFrameWidth, videoFrameHeight);
                    else {

                        if (isOrignalSound)
                            mVideoRecorder = new FFmpegFrameRecorder(
                                    outputVideoFile, videoFrameHeight, videoFrameWidth, grabber.getAudioChannels());
                        else
                            mVideoRecorder = new FFmpegFrameRecorder(
                                    outputVideoFile, videoFrameHeight, videoFrameWidth);
                    }
                } else {

                    if (rotationDeg != 0 && rotationDeg != 180)
                        mVideoRecorder = new FFmpegFrameRecorder(
                                outputVideoFile, videoFrameWidth, videoFrameHeight, mSoundFrameGrabber.getAudioChannels());
                    else
                        mVideoRecorder = new FFmpegFrameRecorder(
                                outputVideoFile, videoFrameHeight, videoFrameWidth, mSoundFrameGrabber.getAudioChannels());
                }
            }

            // Encoding uses the MPEG-4 video codec in an mp4 container at 3.5 Mbit/s, with the
            // frame rate from AppFlags.frameValue truncated to an int.
            FFmpegLogCallback.set();
            mVideoRecorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            mVideoRecorder.setFormat("mp4");

            mVideoRecorder.setVideoBitrate(3500000);
            mVideoRecorder.setFrameRate((int) AppFlags.frameValue);

            mVideoRecorder.start();
        } catch (FrameRecorder.Exception e) {
            // An encoder that cannot start (or a source with no video frame) ends the export as a
            // cancel does: every loop stops and the partial output is deleted.
            AppFlags.isVideoDeleteConversionProgress = true;
            e.printStackTrace();
        } catch (Exception ex) {
            AppFlags.isVideoDeleteConversionProgress = true;
            ex.printStackTrace();
        } finally {
            // The probe grabber is closed whether or not the recorder started.
            try {
                grabber.stop();
                grabber.release();
                grabber=null;
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    //prepare video frame grabber to decode frame
    private void prepareImageGrabber() {
        // Called from the decoder thread; a failure to open is only printed.
        try {

            mVideoFrameGrabber = new FFmpegFrameGrabber(inputVideoFile);
            mVideoFrameGrabber.start();

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }

    }

    //release media resources
    private void releaseResource() {
        try {

            // The wake lock is released first, then the music grabber, then the recorder, whose
            // stop completes the output file.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            if (inputAudioFile != null && mSoundFrameGrabber != null) {
                mSoundFrameGrabber.stop();
                mSoundFrameGrabber.release();

            }
            garbageCollectMethod();

            try {
                if (mVideoRecorder != null) {

                    mVideoRecorder.stop();
                    mVideoRecorder.release();
                }
            } catch (FrameRecorder.Exception e) {
            }


        } catch (FrameGrabber.Exception e) {
        }


        // The flags return to their idle values, and the frame rate returns to 24 for the next
        // export.
        AppFlags.isVideoConversionProgress = false;

        AppFlags.isVideoDeleteConversionProgress = false;

        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;

    }

    // method to scan media card files
    private void scanMediaCard() {
        try {
            // Adds the output to the media index; the completion callback clears the in-progress
            // flag again.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                            AppFlags.isVideoConversionProgress = false;

                        }
                    });

        } catch (Exception e) {
        }

    }

    //initialised sound frame grabber
    private void prepareSoundGrabber() {
        try {
            // Opens the music track; on failure the field keeps the grabber that did not start.
            mSoundFrameGrabber = new FFmpegFrameGrabber(inputAudioFile);
            mSoundFrameGrabber.start();

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }

    }

    // delete video file
    private void deleteFileFromSDCard(String filePath) {
        // Removes the index row whose data path equals filePath, deletes the file, then rescans
        // the path on another thread so the index drops it.
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?"
                , new String[]{filePath});

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        new Thread(new Runnable() {
            public void run() {
                MediaScannerConnection.scanFile(ServiceVideoProcessing.this.getApplicationContext(), new String[]{filePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }
        }).start();
    }

    //frame buffer passing decoded frames from the grabber thread to the encoder
    private class videoFrameBuffer {
        /**
         * Holds at most 9 entries; put blocks when full, so the decoder cannot run more than 9
         * frames ahead of the encoder.
         */
        private static final int BUFFER_SIZE = 9;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo byteBufferWithInfo) throws InterruptedException {


            queue.put(byteBufferWithInfo);

        }

        public IplImageWithInfo get() throws InterruptedException {

            return queue.take();
        }

        public void releaseQueue() {

            // Drains as many entries as the queue holds when called, releasing each native image.
            for (int i = 0, size = queue.size(); i < size; i++) {
                try {

                    IplImageWithInfo buffer = queue.take();
                    if (buffer.iplImages != null) {
                        buffer.iplImages.release();
                        buffer.iplImages = null;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    //decode video frame from framegrabber and store it to video frame buffer
    private class VideoFrameGrabber implements Runnable {
        videoFrameBuffer mVideoFrameBuffer;

        public VideoFrameGrabber(videoFrameBuffer videoFrameBuffer) {
            this.mVideoFrameBuffer = videoFrameBuffer;
        }

        @Override

        public void run() {
            // Decodes from min to max, turns each frame by the metadata orientation, and queues it
            // with its relative timestamp and absolute position.
            opencv_core.IplImage videoFrame = null;
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            opencv_core.IplImage resizedIplImage = null;
            prepareImageGrabber();
            Frame videoFrameGrab = null;
            try {
                // A 40 ms pause after opening, before the seek to min.
                Thread.sleep(40);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {

                if (min > 0)
                    mVideoFrameGrabber.setTimestamp(min);
            } catch (Exception ex) {

            }

            // counts consecutive missing frames
            int missingFrames = 0;
            // The local max copies the field; i is updated only from the grabber timestamp of a
            // decoded frame.
            for (long i = min, max = ServiceVideoProcessing.this.max; i < max; ) {
                if (AppFlags.isVideoDeleteConversionProgress) {
                    // An empty entry wakes the encoder if it waits for a frame; it then sees the flag.
                    mVideoFrameBuffer.queue.offer(new IplImageWithInfo(null, 0, i));
                    break;
                }
                try {

                    // A failed grab is retried once; a second failure goes to the outer handler,
                    // which ends the export as a cancel does and stops the thread.
                    try {
                        videoFrameGrab = mVideoFrameGrabber.grab();
                    } catch (FrameGrabber.Exception ex) {
                        videoFrameGrab = mVideoFrameGrabber.grab();
                    }
                    // A null grab queues an empty entry with i unchanged, so the encoder counts it
                    // as missing; 10 in a row end decoding.
                    if (videoFrameGrab == null) {
                        missingFrames++;
                        mVideoFrameBuffer.put(new IplImageWithInfo(null, 0, i));
                        if (missingFrames >= 10) {
                            break;
                        }
                        continue;
                    }
                    // audio frames are skipped
                    if (videoFrameGrab.audioChannels >= 1)
                        continue;

                    videoFrame = converter.convert(videoFrameGrab);

                    if (videoFrame != null && (oldH != newH || oldW != newW)) {
                        resizedIplImage = opencv_core.IplImage.create(newW, newH, videoFrame.depth(), videoFrame.nChannels());
                        cvResize(videoFrame, resizedIplImage);

                        videoFrame = resizedIplImage;
                    }
                    // i is the absolute position that drives both loops; t is the time relative to
                    // min, clamped to 0 for a frame decoded before min.
                    i = mVideoFrameGrabber.getTimestamp();
                    long t = i - min;
                    if (t < 0)
                        t = 0;

                    if (videoFrame == null) {
                        missingFrames++;
                        mVideoFrameBuffer.put(new IplImageWithInfo(null, 0, i));
                        if (missingFrames >= 10) {
                            break;
                        }
                        continue;
                    }
                    missingFrames = 0;

                    opencv_core.IplImage rotatedImg = null;
                    try {
                        // After an out-of-memory error, garbage collection is requested and the
                        // allocation is tried once more.
                        rotatedImg = opencv_core.IplImage.create(videoFrame.height(), videoFrame.width(), videoFrame.depth(), videoFrame.nChannels());
                    } catch (OutOfMemoryError ex) {
                        garbageCollectMethod();
                        rotatedImg = opencv_core.IplImage.create(videoFrame.height(), videoFrame.width(), videoFrame.depth(), videoFrame.nChannels());
                    }
                    // Transposing and mirroring across the vertical axis turn the frame 90°
                    // clockwise; orientation 270 mirrors across the horizontal axis instead,
                    // turning it 90° counterclockwise.
                    cvTranspose(videoFrame, rotatedImg);
                    if (orientation == 270)
                        cvFlip(rotatedImg, rotatedImg, 0);
                    else
                        cvFlip(rotatedImg, rotatedImg, 1);
                    // For 0 and 180 a second transpose follows: with a horizontal-axis mirror it
                    // turns the frame back, a net 0°, and for 180 a vertical-axis mirror turns it
                    // clockwise again, a net 180°.
                    if (orientation == 0 || orientation == 180) {
                        opencv_core.IplImage rotatedImg2 = opencv_core.IplImage.create(rotatedImg.height(), rotatedImg.width(), rotatedImg.depth(), rotatedImg.nChannels());
                        cvTranspose(rotatedImg, rotatedImg2);
                        if (orientation == 180)
                            cvFlip(rotatedImg2, rotatedImg2, 1);
                        else
                            cvFlip(rotatedImg2, rotatedImg2, 0);

                        mVideoFrameBuffer.put(new IplImageWithInfo(rotatedImg2, t, i));
                        // Only the final image is queued; the intermediate one is released here.
                        rotatedImg.release();
                        rotatedImg = null;

                    } else {

                        mVideoFrameBuffer.put(new IplImageWithInfo(rotatedImg, t, i));
                    }

                    // The scaled image is released after the transposed copy has been made from
                    // it.
                    if (resizedIplImage != null) {
                        try {
                            resizedIplImage.release();
                        } catch (Exception ex) {
                        }
                    }

                } catch (InterruptedException e) {

                    // An interrupt during put is printed and decoding continues.
                    e.printStackTrace();

                } catch (FrameGrabber.Exception ex) {

                    // A grab failure ends decoding and the export as a cancel does. The empty entry
                    // wakes the encoder, which then releases the recorder and the other resources.
                    AppFlags.isVideoDeleteConversionProgress = true;
                    mVideoFrameBuffer.queue.offer(new IplImageWithInfo(null, 0, i));
                    ex.printStackTrace();
                    break;
                }
            }

            try {
                mVideoFrameGrabber.stop();
                mVideoFrameGrabber.release();
                mVideoFrameGrabber=null;
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            garbageCollectMethod();
        }
    }

    /**
     * Requests garbage collection, falling back to System.gc if the Runtime call throws; both
     * threads call it often to limit memory held by decoded frames.
     */
    public void garbageCollectMethod() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Runtime.getRuntime().gc();
                } catch (Exception ex) {
                    System.gc();
                }
            } else {
                System.gc();
            }
        } catch (Exception ex) {
            System.gc();
        }
    }

    /**
     * A queue entry: a null iplImages marks a missing frame, timeStamp is the time relative to min
     * and incCounter the absolute source position, both in microseconds.
     */
    private class IplImageWithInfo {
        public IplImageWithInfo(opencv_core.IplImage iplImages, long timeStamp, long incCounter) {
            this.iplImages = iplImages;
            this.timeStamp = timeStamp;
            this.incCounter = incCounter;
        }

        opencv_core.IplImage iplImages;
        long timeStamp;
        long incCounter;
    }

    /**
     * Builds the foreground notification for Android 8.0 and later, which needs a channel before
     * the service can go into the foreground.
     */
    private void startMyOwnForeground() {
        String channelId="my_channel_01";
        String channelName=getString(R.string.app_name);
        int importance=NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel chan = new NotificationChannel(channelId, channelName, importance);
        chan.setLightColor(Color.BLUE);
        // On the lock screen the notification hides its content.
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);


        Intent notificationIntent = new Intent(ServiceVideoProcessing.this, ActivityProgressShow.class);
        PendingIntent pendingIntent;
        // Android 12 and later require a PendingIntent to state its mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification notification = new Notification.Builder(this, channelId)
                .setContentIntent(pendingIntent)
                .setContentTitle("Rotate Video")
                .setContentText("Exporting Video...")
                .setOngoing(true)

                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        // Android 14 and later get a foreground service type passed with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(51016, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(51016, notification);
        }
    }


}
