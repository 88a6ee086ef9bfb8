/*
 * Records the media files that the tests play, trim and probe, all with JavaCV's
 * FFmpegFrameRecorder. Tests call assumeFfmpeg or hasFfmpeg first, because record needs the
 * natives. record writes a fixed image with a white top-left quarter once per frame, and after it
 * a frame's worth of tone when there are channels. It returns the same File it was given.
 */
package com.fenrevel.rotatevideomaker;

import static org.bytedeco.javacpp.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.javacpp.opencv_core.cvPoint;
import static org.bytedeco.javacpp.opencv_core.cvScalar;
import static org.bytedeco.javacpp.opencv_core.cvSet;
import static org.bytedeco.javacpp.opencv_imgproc.CV_FILLED;
import static org.bytedeco.javacpp.opencv_imgproc.cvRectangle;

import java.io.File;
import java.nio.ShortBuffer;

import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.opencv_core.CvScalar;
import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.junit.Assume;

// Writes the test's media with FFmpeg: 25 fps frames of one colour and a 440 Hz tone.
public final class TestMedia {

    /**
     * Only static helpers, so it is never instantiated.
     */
    private TestMedia() {
    }

    // JavaCV 1.4.1 ships FFmpeg for x86_64 only.
    public static boolean hasFfmpeg() {
        // The JVM reports this architecture as amd64 on some systems and x86_64 on others, so both
        // are accepted.
        String arch = System.getProperty("os.arch");
        return arch.equals("amd64") || arch.equals("x86_64");
    }

    public static void assumeFfmpeg() {
        // A failed assumption marks the test as skipped, not failed.
        Assume.assumeTrue("JavaCV 1.4.1 has no natives for " + System.getProperty("os.arch"), hasFfmpeg());
    }

    // A width of 0 writes sound only; 0 channels writes no sound.
    public static File record(File file, int width, int height, double seconds, int channels) throws Exception {
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, channels);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setFrameRate(25);
        recorder.setSampleRate(44100);
        recorder.start();
        // IplImage cannot be 0 pixels wide, so a sound-only file still gets a 1x1 image that is
        // never recorded.
        IplImage image = IplImage.create(Math.max(width, 1), Math.max(height, 1), IPL_DEPTH_8U, 3);
        // The fill is in BGR order, so its green, 80, stays well below the white quarter's 255,
        // which the probe relies on.
        cvSet(image, cvScalar(200, 80, 40, 0));
        // A white top-left quarter shows which way a frame was turned.
        cvRectangle(image, cvPoint(0, 0), cvPoint(width / 2, height / 2), CvScalar.WHITE, CV_FILLED, 8, 0);
        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
        // 44100 / 25 = 1764 samples per channel for each video frame, interleaved, so stereo needs
        // 3528. Math.max keeps the buffer non-empty when there is no sound.
        ShortBuffer tone = ShortBuffer.allocate(1764 * Math.max(channels, 1));
        // 25 frames per second, so 4 s is 100 frames and 0.6 s is 15.
        for (int frame = 0; frame < 25 * seconds; frame++) {
            if (width > 0) {
                recorder.record(converter.convert(image));
            }
            if (channels > 0) {
                for (int i = 0; i < tone.capacity(); i++) {
                    // i / channels gives both channels of a pair the same sample index, and frame
                    // * 1764 keeps the sine's phase running on across chunks.
                    int sample = frame * 1764 + i / channels;
                    // An amplitude of 8000, about a quarter of the short range, so the tone cannot
                    // clip.
                    tone.put(i, (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100)));
                }
                // Puts by index do not move the position, so it is reset to 0 to make the whole
                // chunk readable.
                tone.rewind();
                recorder.recordSamples(44100, channels, tone);
            }
        }
        // stop flushes the encoders and finishes the file, and release frees the native recorder.
        // Both must come before the file is probed.
        recorder.stop();
        recorder.release();
        image.release();
        return file;
    }
}
