/*
 * Drives two player-fragment kinds and then ExoPlayerForUnity the way Unity would, against a local
 * HTTP host that serves a bundled sample MP4. It reads the MP4's duration from its mvhd box and
 * gives duration and bitrate to Robolectric's MediaMetadataRetriever shadow, sets a memory class
 * and creates a UnityMain thread. For each params type it initialises through UnityBridge on
 * UnityMain, waits for the Printer listener to deliver the fragment, then loads, plays, seeks,
 * stops and releases it, printing figures between steps. Printer writes fragment and lastEvent
 * from whichever thread delivers events, and the test thread polls them through waitFor, which is
 * why both fields are volatile.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zallebex.exoplayerforunity.ExoPlayerForUnity;
import com.zallebex.exoplayerforunity.UnityBridge;
import com.zallebex.extensionsframe8.ControlListener;
import com.zallebex.extensionsframe8.DiskUtil8;
import com.zallebex.extensionsframe8.MediaPlayer8Fragment;
import com.zallebex.extensionsframe8.MediaPlayer8Params;
import com.zallebex.extensionsframe8.SimpleMediaPlayer8Params;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheMediaPlayer8Fragment;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheMediaPlayer8Params;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import videohost.VideoHost;

/**
 * Does Unity's part for the video plug-in, under Robolectric (Android's host here): an Activity as
 * UnityPlayer.currentActivity, a "UnityMain" thread with a Looper, the device values Robolectric
 * must be told, then the plug-in's entry points as Unity calls them, printing what comes back.
 * UnityBridge and ExoPlayerForUnity are called on UnityMain, the fragment's controls on the UI
 * thread (the fragment manager removes a released fragment only there).
 * Run: mvn -B -q test -Dtest=VideoPluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPluginExample {
    /**
     * Handler on the UnityMain thread; onUnityMain posts to it, so it must be assigned before the
     * first onUnityMain call.
     */
    private Handler unityMain;
    /**
     * Set by Printer.onInitialized and cleared before each init, so the wait sees the new fragment
     * rather than the one from the previous round.
     */
    private volatile MediaPlayer8Fragment fragment;
    /**
     * Only the newest event name is kept, so each wait matches against whatever arrived last.
     */
    private volatile String lastEvent = "";

    @Test
    public void run() throws Exception {
        // The resource must resolve to a plain file, because its parent folder is what the host
        // serves.
        File video = new File(VideoPluginExample.class.getResource("/video/sample.mp4").toURI());
        VideoHost host = VideoHost.start(video.getParentFile());
        String url = host.url("sample.mp4");
        byte[] mp4 = Files.readAllBytes(video.toPath());
        long durationMs = mvhdDurationMs(mp4);
        // Bits per second: bytes times 8 times 1000 divided by milliseconds. For example,
        // 1,000,000 bytes over 10,000 ms gives 8,000,000,000 / 10,000 = 800,000 bit/s. The long
        // literal keeps the product from overflowing int, and a zero duration would throw
        // ArithmeticException.
        long bitrate = mp4.length * 8000L / durationMs;
        // The shadow returns these values for this exact url string, which is the same string
        // passed to load below.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_BITRATE, "" + bitrate);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The current heap total in MB plus 256; >> 20 divides by 1,048,576, so a 64 MB total
        // gives a memory class of 320 MB.
        int memoryClassMb = (int) (Runtime.getRuntime().totalMemory() >> 20) + 256;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(memoryClassMb);
        UnityPlayer.currentActivity = activity;
        // The same folder name that printFigures measures; list() returns null when the folder is
        // absent, so the leftover count below needs the adaptive player to have created it.
        File cacheDir = new File(activity.getFilesDir(), "exo123adaptch");
        HandlerThread unityThread = new HandlerThread("UnityMain");
        // The thread must be started before getLooper, which gives the Handler its Looper.
        unityThread.start();
        unityMain = new Handler(unityThread.getLooper());
        System.out.println("video " + url + ": " + mp4.length + " bytes, " + durationMs + " ms, " + bitrate
                + " bit/s (told to MediaMetadataRetriever); memory class " + memoryClassMb + " MB");

        // Runs once with the simple params, then once with the adaptive params, passing null for
        // both constructor arguments each time.
        for (MediaPlayer8Params params : new MediaPlayer8Params[]{
                new SimpleMediaPlayer8Params(null, null), new AdaptiveCacheMediaPlayer8Params(null, null)}) {
            String name = params.getClass().getSimpleName();
            System.out.println("\n== UnityBridge.initOrReinit(" + name + ")");
            fragment = null;
            onUnityMain(() -> {
                // The listener is built on UnityMain using the handler UnityBridge reports there;
                // the thread names that Printer prints show where each event actually lands.
                params.controlListener = new ControlListener.CallWrapper(UnityBridge.getUnityHandler(), new Printer());
                UnityBridge.initOrReinit(params);
                return null;
            });
            // Completes once Printer.onInitialized has stored the new fragment.
            waitFor(() -> fragment != null);
            MediaPlayer8Fragment player = fragment;
            // Turned on so that the debug info polled for below has something to return.
            player.setCollectDebugInfo(true);
            System.out.println("load -> " + player.load(url));
            // Playback is requested only after loading has been reported as started.
            waitFor(() -> lastEvent.equals("onStartedLoading"));
            System.out.println("setPlayWhenReady(true) -> " + player.setPlayWhenReady(true));
            waitFor(() -> player.getProgressSeconds() >= 1.5);
            printFigures(player);
            // Seeks to half the duration; on a 10 s clip that lands at 5 s, which already passes
            // the 4.5 s wait below, while a shorter clip has to actually play up to it.
            System.out.println("requestSeek01(0.5) -> " + player.requestSeek01(0.5));
            waitFor(() -> player.getProgressSeconds() >= 4.5);
            printFigures(player);
            if (player instanceof AdaptiveCacheMediaPlayer8Fragment) {
                AdaptiveCacheMediaPlayer8Fragment adaptive = (AdaptiveCacheMediaPlayer8Fragment) player;
                waitFor(() -> player.getDebugInfo() != null);
                System.out.println("debug info:\n  " + player.getDebugInfo().replace("\n", "\n  "));
                System.out.println("buffer bar |" + new String(adaptive.getBufDebugLine1()) + "|\n           |" + new String(adaptive.getBufDebugLine2()) + "|");
            }
            System.out.println("stopPlaybackAndLoading -> " + player.stopPlaybackAndLoading());
            if (player instanceof AdaptiveCacheMediaPlayer8Fragment) {
                // Only the adaptive player is waited on for a stop-loading confirmation before
                // release.
                waitFor(() -> lastEvent.equals("onStopLoadingSuccess"));
            }
            System.out.println("release");
            player.release();
            // Waiting for onDestroyView keeps the next round from starting while this fragment is
            // still being torn down.
            waitFor(() -> lastEvent.equals("onDestroyView"));
            if (player instanceof AdaptiveCacheMediaPlayer8Fragment) {
                System.out.println("files left in the cache folder: " + cacheDir.list().length);
            }
        }

        System.out.println("\n== ExoPlayerForUnity.init(textureId 1, url) on UnityMain");
        onUnityMain(() -> {
            // Texture id 1 is the same id passed to update below.
            ExoPlayerForUnity.init(1, url);
            return null;
        });
        waitFor(() -> ExoPlayerForUnity.inited);
        System.out.println("inited=" + ExoPlayerForUnity.inited + ", video size " + ExoPlayerForUnity.width + "x" + ExoPlayerForUnity.height);
        onUnityMain(() -> {
            ExoPlayerForUnity.update(1);
            return null;
        });
        // Reads the player from the test thread after update has returned on UnityMain.
        System.out.println("update(1) done; position " + ExoPlayerForUnity.player.getCurrentPosition() + " ms of "
                + ExoPlayerForUnity.player.getDuration() + " ms, buffered " + ExoPlayerForUnity.player.getBufferedPercentage() + "%");
        ExoPlayerForUnity.player.release();
        unityThread.quit();
        host.stop();
    }

    /**
     * Prints one line of progress, buffer and play-state figures; for the adaptive player it adds
     * buffered areas, speed-test phase, bufferer iterations and cache size.
     */
    private static void printFigures(MediaPlayer8Fragment player) {
        System.out.printf("progress %.3f (%.2f s of %.2f s), buffer level %.3f, buffer health %.3f, playing %b%n",
                player.getProgress01(), player.getProgressSeconds(), player.getDurationSeconds(),
                player.getBufferLevel01RelativeToDuration(), player.getNormalizedBufferHealth(), player.getPlayWhenReady());
        if (player instanceof AdaptiveCacheMediaPlayer8Fragment) {
            AdaptiveCacheMediaPlayer8Fragment adaptive = (AdaptiveCacheMediaPlayer8Fragment) player;
            System.out.println("buffered areas " + Arrays.toString(adaptive.getBufferedAreas01()) + ", speed test phase "
                    + adaptive.isSpeedTestPhase() + ", bufferer iterations " + adaptive.getBuffererIterationsWithBufferingActivity()
                    + ", cache folder " + DiskUtil8.sizeOfDir(new File(player.getActivity().getFilesDir(), "exo123adaptch")) + " bytes");
        }
    }

    /**
     * Runs the call on UnityMain and blocks the test thread until it is done, idling the main
     * Looper meanwhile so that work posted back to the main thread can finish. get() rethrows a
     * failure of the call wrapped in ExecutionException, and waitFor's 30 s limit bounds the wait.
     */
    private <T> T onUnityMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        unityMain.post(task);
        waitFor(task::isDone);
        return task.get();
    }

    /** Lets the main Looper (Robolectric's PAUSED mode) run while the player's threads work. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 30 s wall-clock deadline; passing it throws AssertionError.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Advances the main Looper's clock by 20 ms and runs what falls due, then sleeps 20 ms
            // of real time so the player's own threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The duration in the movie header (mvhd) of an MP4, in ms. */
    private static long mvhdDurationMs(byte[] mp4) {
        // ISO_8859_1 maps each byte to one char, so the string index equals the byte offset of the
        // box type. The MP4 must contain "mvhd", since a missing box gives -1 here.
        int i = new String(mp4, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        // The byte right after the four-letter type is the box version.
        boolean version1 = mp4[i + 4] == 1;
        ByteBuffer b = ByteBuffer.wrap(mp4);
        // Skips version and flags (4 bytes) plus the creation and modification times (2 × 8 bytes
        // in version 1, 2 × 4 in version 0) to reach the timescale: 4 + 4 + 16 = 24 or 4 + 4 + 8 =
        // 16.
        b.position(i + (version1 ? 24 : 16));
        long timescale = b.getInt() & 0xffffffffL;
        // Version 1 stores the duration in 8 bytes, version 0 in 4 read as unsigned; ByteBuffer's
        // default big-endian order matches the MP4 layout.
        long duration = version1 ? b.getLong() : b.getInt() & 0xffffffffL;
        // Converts ticks to ms: a timescale of 600 and a duration of 6,000 give 6,000 × 1000 / 600
        // = 10,000 ms.
        return duration * 1000 / timescale;
    }

    /**
     * Records each listener event as lastEvent and prints it with the current thread's name;
     * onInitialized also hands over the fragment.
     */
    private class Printer implements ControlListener {
        private void print(String event, String detail) {
            lastEvent = event;
            System.out.println("  ControlListener." + event + detail + " (on " + Thread.currentThread().getName() + ")");
        }

        /**
         * fragment is assigned before print, so a wait on fragment can finish as soon as the event
         * is recorded.
         */
        @Override public void onInitialized(MediaPlayer8Fragment f) { fragment = f; print("onInitialized", ": " + f.getClass().getSimpleName()); }
        @Override public void onInitializationError(Throwable t) { print("onInitializationError", ": " + t); }
        @Override public void onStartedLoading(String uriString) { print("onStartedLoading", ": " + uriString); }
        @Override public void onLoadError(Throwable t) { print("onLoadError", ": " + t); }
        @Override public void onSeekRequestAccepted(double position01) { print("onSeekRequestAccepted", ": " + position01); }
        /**
         * Only the reason is printed; the throwable is dropped.
         */
        @Override public void onSeekRequestRejected(String reason, Throwable t) { print("onSeekRequestRejected", ": " + reason); }
        @Override public void onStopLoadingError(Throwable t) { print("onStopLoadingError", ": " + t); }
        @Override public void onStopLoadingSuccess() { print("onStopLoadingSuccess", ""); }
        @Override public void onDestroyView() { print("onDestroyView", ""); }
        @Override public void onRelease() { print("onRelease", ""); }
    }
}
