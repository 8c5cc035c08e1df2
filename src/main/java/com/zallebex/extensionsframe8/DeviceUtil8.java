package com.zallebex.extensionsframe8;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

/**
 * A collection of device related tools.
 */
public final class DeviceUtil8 {

    /**
     * Only static helpers; no instances.
     */
    private DeviceUtil8() {
    }

    /**
     * Returns whether any network connection is available.
     *
     * @param context for getting system services
     * @return true if a network connection is available
     */
    public static boolean isNetworkAvailable(@Nullable Context context) {
        // A null context yields false here, whereas isPermissionGranted throws on null.
        if (context == null) {
            return false;
        }

        // Without INTERNET no connection is usable, whatever the network state.
        if (!isPermissionGranted(context, Manifest.permission.INTERNET)) {
            return false;
        }

        if (!isPermissionGranted(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            // If we don't have the ACCESS_NETWORK_STATE permission, we can't tell whether there's a
            // connection but we can at least try optimistically.
            return true;
        }

        // getActiveNetworkInfo returns null when there is no active network; the
        // NullPointerException catch turns that into false.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo.isConnected();
        } catch (NullPointerException ex) {
            return false;
        }
    }

    /**
     * Returns this application's memory size in bytes.
     *
     * @param context for getting the ActivityManager
     * @return the memory size in bytes
     */
    public static long getMemoryClassBytes(@NonNull Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        // The memory class is in megabytes; 256 becomes 256 * 1024 * 1024 = 268,435,456 bytes. The
        // long literals keep the product from overflowing int.
        long memoryClassBytes = activityManager.getMemoryClass() * 1024L * 1024L;
        try {
            // Any exception in this block is caught below, leaving memoryClassBytes at the
            // standard memory class.
            Field flagLargeHeapField = ApplicationInfo.class.getDeclaredField("FLAG_LARGE_HEAP");
            int flagLargeHeap = flagLargeHeapField.getInt(null);
            if (Util8.bitMaskContainsFlag(context.getApplicationInfo().flags, flagLargeHeap)) {
                memoryClassBytes = (Integer) new Reflection8.MethodBuilder(activityManager, "getLargeMemoryClass")
                        .execute() * 1024L * 1024L;
            }
        } catch (Exception e) {
            Log.d("DeviceUtil8", "Unable to reflectively determine large heap size on Honeycomb and "
                    + "above.");
        }
        return memoryClassBytes;
    }

    /**
     * Returns the memory class size minus the memory currently allocated by the runtime.
     *
     * @return free memory in bytes for this app based on memory class size and total memory used
     */
    public static long getFreeMemoryForThisAppBasedOnMemoryClassBytes(Context context) {
        // totalMemory is the heap the runtime has reserved so far. Nothing clamps the difference
        // at zero.
        return getMemoryClassBytes(context) - Runtime.getRuntime().totalMemory();
    }


    /**
     * Returns the memory class size minus the memory currently allocated by the runtime;
     * currently computes the same value as {@link #getFreeMemoryForThisAppBasedOnMemoryClassBytes(Context)}.
     *
     * @return free memory in bytes for this app
     */
    public static long getFreeMemoryForThisAppBasedOnRuntimeMaxMemoryBytes(Context context) {
        return getMemoryClassBytes(context) - Runtime.getRuntime().totalMemory();
    }

    /**
     * Returns the current screen orientation as a
     * {@link android.content.pm.ActivityInfo#screenOrientation}.
     *
     * @param activity the activity being oriented
     * @return the orientation
     */
    public static int getScreenOrientation(Activity activity) {
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        int device_rotation = defaultDisplay.getRotation();
        int device_orientation = activity.getResources().getConfiguration().orientation;
        // Rotation is needed in addition to orientation to tell the reverse variants apart.
        return getScreenOrientationFromRotationAndOrientation(device_rotation, device_orientation);
    }

    /**
     * Maps a display rotation and a configuration orientation to an
     * {@link android.content.pm.ActivityInfo} screen orientation, including the reverse variants.
     *
     * @param rotation    the display rotation ({@link Surface} constant)
     * @param orientation the configuration orientation ({@link Configuration} constant)
     * @return the screen orientation
     */
    static int getScreenOrientationFromRotationAndOrientation(int rotation,
                                                              int orientation) {
        switch (orientation) {
            case     Configuration.ORIENTATION_LANDSCAPE:
                // In landscape, rotations of 180 or 270 degrees map to reverse landscape; 0 and 90
                // map to landscape.
                if  ( (rotation == Surface.ROTATION_180) || (rotation == Surface.ROTATION_270) ){
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    return  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }

            case Configuration.ORIENTATION_PORTRAIT:{

                // In portrait, rotations of 90 or 180 degrees map to reverse portrait.
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            }

            // Square and undefined fall through to the default branch.
            case Configuration.ORIENTATION_SQUARE:

            case  Configuration.ORIENTATION_UNDEFINED:

            default:
                Log.d("DeviceUtil8", "Unknown screen orientation. Defaulting to portrait.");
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Returns the dimensions of the device.
     *
     * @param context Context
     * @return the dimensions
     */
    public static Point getDeviceDimensions(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point retVal = new Point();
        // getRealSize reports the full display size, including areas used by system decorations.
        display.getRealSize(retVal);
        Integer x = retVal.x;
        Integer y = retVal.y;
        if (x == null || y == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            x = metrics.widthPixels;
            y = metrics.heightPixels;
        }
        return new Point(x, y);
    }

    /**
     * Checks whether a particular permission has been granted. This is a wrapper of {@link
     * ContextCompat#checkSelfPermission}.
     *
     * @param context    the context
     * @param permission the permission
     * @return whether the permission is granted
     * @throws java.lang.IllegalArgumentException if {@code context} or {@code permission} are null
     * @throws java.lang.IllegalArgumentException if {@code permission} is an empty string
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        // Null or empty arguments throw rather than returning false.
        if (context == null) {
            throw new IllegalArgumentException("context=null");
        } else if (permission == null || permission.length() == 0) {
            throw new IllegalArgumentException("permission=null or empty");
        } else {
            return PackageManager.PERMISSION_GRANTED
                    == ContextCompat.checkSelfPermission(context, permission);
        }
    }
}
