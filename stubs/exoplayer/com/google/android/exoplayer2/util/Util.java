// Stands in for ExoPlayer's Util: the helpers the plug-in calls.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class Util {
    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = "?";
        }
        // The string ends at the Android release here; ExoPlayer's Util.getUserAgent also appends
        // the library version after it.
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    public static int inferContentType(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (name.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (name.endsWith(".ism") || name.endsWith(".isml") || name.endsWith(".ism/manifest") || name.endsWith(".isml/manifest")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }

    public static int getDefaultBufferSize(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_DEFAULT:
                return 16 * 1024 * 1024;
            case C.TRACK_TYPE_AUDIO:
                return 54 * 64 * 1024;
            case C.TRACK_TYPE_VIDEO:
                return 200 * 64 * 1024;
            case C.TRACK_TYPE_TEXT:
            case C.TRACK_TYPE_METADATA:
                return 2 * 64 * 1024;
            default:
                throw new IllegalStateException("Unknown track type " + trackType);
        }
    }
}
