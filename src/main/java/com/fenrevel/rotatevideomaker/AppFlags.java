package com.fenrevel.rotatevideomaker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// State shared by the editor, the export service and the progress screen.
public class AppFlags {

    // 0 while the video is encoded, 1 while the original sound is copied.
    public static int vidProcess = 0;
    // Export progress in percent.
    public static int progressVal = 0;
    public static boolean isVideoConversionProgress = false;
    // The cancel signal that every loop of the export polls.
    public static boolean isVideoDeleteConversionProgress = false;
    // The source video and the output file of the current export.
    public static String strVidPath, strname;
    // Frame rate of the export: measured by the editor, 24 by default.
    public static double frameValue = 24;
    // Frame rate that the video's container declares.
    public static int originalframeValue = 0;

    // 65000 ms gives "01:05", or "1:05" when the minutes are not padded.
    public static String getTimeForTrackFormat(int timeInMs, boolean padMinutes) {
        int minutes = timeInMs / 60000;
        int seconds = (timeInMs % 60000) / 1000;
        return String.format(padMinutes ? "%02d:%02d" : "%d:%02d", minutes, seconds);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
