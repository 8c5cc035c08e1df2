/*
 * Drives the plug-in's media player fragments and ExoPlayerForUnity against a local VideoHost that
 * serves a sample MP4, with a HandlerThread named UnityMain acting as Unity's thread. setUp serves
 * the file, registers its duration and bitrate with the shadow MediaMetadataRetriever, builds the
 * activity, raises its memory class and clears UnityBridge's static handler. Tests call the
 * plug-in on UnityMain through onUnityMain or initOrReinit, and Recorder logs each ControlListener
 * callback into events, marking any that arrive off UnityMain. waitFor keeps the main Looper
 * running while it polls, so work the players and fragments post to the main thread gets done.
 */
package com.zallebex.exoplayerforunity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.unity3d.player.UnityPlayer;
import com.zallebex.extensionsframe8.ControlListener;
import com.zallebex.extensionsframe8.DiskUtil8;
import com.zallebex.extensionsframe8.MediaPlayer8Fragment;
import com.zallebex.extensionsframe8.MediaPlayer8Params;
import com.zallebex.extensionsframe8.PlaybackListener;
import com.zallebex.extensionsframe8.SimpleMediaPlayer8Params;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheBufferer;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheDataSource;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheDelegate;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheMediaPlayer8Fragment;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheMediaPlayer8Params;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import videohost.VideoHost;

/** Unity's part: an activity, a UnityMain thread with a Looper, and the plug-in's entry points. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private VideoHost host;
    private String url;
    private long contentLength;
    private ActivityController<Activity> controller;
    private Activity activity;
    private HandlerThread unityMain;
    private Handler unity;
    /**
     * Written by Recorder from whichever thread calls it and read by the test thread, hence a
     * copy-on-write list; its order is the order the callbacks ran.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Written by Recorder.onInitialized on another thread and read by the test thread, so volatile
     * makes the write visible.
     */
    private volatile MediaPlayer8Fragment initialized;

    @Before
    public void setUp() throws Exception {
        File video = new File(getClass().getResource("/video/sample.mp4").toURI());
        host = VideoHost.start(video.getParentFile());
        url = host.url("sample.mp4");
        byte[] bytes = Files.readAllBytes(video.toPath());
        contentLength = bytes.length;
        // Duration comes from the file's own mvhd box, so the shadow retriever reports the real
        // length for url.
        long durationMs = mvhdDurationMs(bytes);
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        // Bitrate in bits per second is bytes × 8 × 1000 ÷ duration in ms: 800,000 bytes over 8000
        // ms give 800,000 bit/s.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_BITRATE, "" + bytes.length * 8000L / durationMs);

        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Memory class is in megabytes: the JVM's current total heap shifted down by 20 bits, plus
        // 256, so a 512 MiB heap gives 768.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryClass((int) (Runtime.getRuntime().totalMemory() >> 20) + 256);
        // UnityPlayer.currentActivity is set to the test activity, the one the fragments are later
        // added to and looked up in.
        UnityPlayer.currentActivity = activity;
        // Every test starts with no Unity handler in the bridge, even after an earlier test made
        // one.
        ReflectionHelpers.setStaticField(UnityBridge.class, "sUnityHandler", null);
        // UnityMain has its own Looper, so tasks posted to unity run one after another on that
        // thread.
        unityMain = new HandlerThread("UnityMain");
        unityMain.start();
        unity = new Handler(unityMain.getLooper());
    }

    @After
    public void tearDown() {
        // Stops the UnityMain Looper and the video server after each test.
        unityMain.quit();
        host.stop();
    }

    @Test
    public void simpleFragmentLoadsPlaysSeeksPausesWithTheAppStopsAndReleases() throws Exception {
        MediaPlayer8Fragment player = initOrReinit(new SimpleMediaPlayer8Params(null, null));
        int[] size = new int[2];
        // onVideoSizeChanged stores width and height for the 320×240 check made once playback is
        // under way.
        assertTrue(player.setPlaybackListener(new PlaybackListener() {
            @Override public void onInternalLoadError(IOException error) { }
            @Override public void onVideoSizeChanged(int width, int height, int rotation, float ratio) { size[0] = width; size[1] = height; }
        }));
        assertTrue(player.load(url));
        assertTrue(player.setPlayWhenReady(true));
        // Waits until playback has passed 0.3 s; the size, duration and buffer checks after it
        // read state set during playback.
        waitFor("position", () -> player.getProgressSeconds() > 0.3);
        assertArrayEquals(new int[]{320, 240}, size);
        assertEquals(8.0, player.getDurationSeconds(), 0.05);
        assertTrue(player.getBufferLevel01RelativeToDuration() > 0);
        assertTrue(player.getNormalizedBufferHealth() > 0);
        assertTrue(player.setVolume(0.5f));
        assertEquals(0.5f, player.getVolume(), 0);

        // A seek to the middle moves progress to 0.5 at once, within 0.02.
        assertTrue(player.requestSeek01(0.5));
        assertEquals(0.5, player.getProgress01(), 0.02);

        // With both flags set, pausing the activity clears playWhenReady and resuming sets it
        // again.
        player.setPauseOnAppPause(true);
        player.setResumeOnAppResume(true);
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        controller.resume();
        assertTrue(player.getPlayWhenReady());

        // stopPlaybackAndLoading also clears playWhenReady.
        assertTrue(player.stopPlaybackAndLoading());
        assertFalse(player.getPlayWhenReady());
        player.release();
        waitFor("onDestroyView", () -> events.contains("onDestroyView"));
        // After release, progress reads -1 and the fragment is gone from the activity.
        assertEquals(-1.0, player.getProgress01(), 0);
        assertNull(activity.getFragmentManager().findFragmentByTag("SimpleMediaPlayer8Fragment"));
        // The exact log shows these four callbacks in order and no others, all run on UnityMain
        // since none carries the " off UnityMain" suffix.
        assertEquals("[onInitialized, onStartedLoading, onRelease, onDestroyView]", events.toString());
    }

    @Test
    public void adaptiveFragmentCachesTheVideoAheadSeeksStopsReloadsAndReleasesTheCache() throws Exception {
        AdaptiveCacheMediaPlayer8Fragment player =
                (AdaptiveCacheMediaPlayer8Fragment) initOrReinit(new AdaptiveCacheMediaPlayer8Params(null, null));
        // The cache is kept in this folder under the app's files directory; its size and emptiness
        // show what the player cached and released.
        File cacheDir = new File(activity.getFilesDir(), "exo123adaptch");
        player.setCollectDebugInfo(true);
        player.setDisplayDebugInfoInOSD(true);
        assertTrue(player.load(url));
        assertTrue(player.setPlayWhenReady(true));
        // Fully cached reads as (length − 1) / length: a 1000-byte file gives 999 / 1000 = 0.999.
        waitFor("whole video cached", () -> player.getBufferLevel01RelativeToDuration() == (contentLength - 1) / (double) contentLength);
        waitFor("position", () -> player.getProgress01() > 0.05);
        // One buffered area spans from 0 to that same fraction.
        assertArrayEquals(new double[]{0, (contentLength - 1) / (double) contentLength}, player.getBufferedAreas01(), 1e-9);
        assertEquals(1.0, player.getNormalizedBufferHealth(), 1e-9);
        assertTrue(player.isSpeedTestPhase()); // a new source's first buffering loop measures the net speed
        // Debug info is ready once the buffer debug line holds a "[", and its text starts with
        // "pos ".
        waitFor("debug info", () -> player.getDebugInfo() != null && new String(player.getBufDebugLine1()).contains("["));
        assertTrue(player.getDebugInfo(), player.getDebugInfo().startsWith("pos "));
        // The cache folder holds at least the whole file.
        assertTrue(DiskUtil8.sizeOfDir(cacheDir) >= contentLength);

        assertTrue(player.requestSeek01(0.5));
        // The accepted seek is reported to the listener with the fraction 0.5.
        waitFor("seek accepted", () -> events.contains("onSeekRequestAccepted 0.5"));
        assertEquals(0.5, player.getProgress01(), 0.02);
        waitFor("reopened at the seek position", () -> !player.isSpeedTestPhase());

        assertTrue(player.stopPlaybackAndLoading());
        waitFor("stop", () -> events.contains("onStopLoadingSuccess"));
        // Stopping deletes every cached file.
        assertEquals(0, cacheDir.list().length);

        // startLoading reloads the same source: a second onStartedLoading follows and the folder
        // fills again past 0.99.
        assertTrue(player.startLoading());
        waitFor("reload", () -> events.stream().filter("onStartedLoading"::equals).count() == 2);
        waitFor("cached again", () -> player.getBufferLevel01RelativeToDuration() > 0.99);
        assertTrue(cacheDir.list().length > 0);
        player.release();
        waitFor("onRelease", () -> events.contains("onRelease"));
        // Release empties the cache folder and removes the fragment, found by its tag.
        assertEquals(0, cacheDir.list().length);
        assertNull(activity.getFragmentManager().findFragmentByTag("AdaptiveCacheMediaPlayer8Fragment"));
    }

    @Test
    public void adaptiveCacheKeepsALoopStartedAfterAnAsyncStopStoppableAndFailsAnInterruptedOpen() throws Exception {
        AdaptiveCacheMediaPlayer8Fragment player =
                (AdaptiveCacheMediaPlayer8Fragment) initOrReinit(new AdaptiveCacheMediaPlayer8Params(null, null));
        assertTrue(player.load(url));
        waitFor("whole video cached", () -> player.getBufferLevel01RelativeToDuration() == (contentLength - 1) / (double) contentLength);
        // The delegate, its data source and the source's bufferer are reached through public
        // fields so the test can drive the buffer loops directly.
        AdaptiveCacheDelegate delegate = player.getAdaptiveCacheDelegate();
        AdaptiveCacheDataSource source = delegate.dataSource;
        AdaptiveCacheBufferer bufferer = source.adaptiveCacheBufferer;
        // close() sets the last URI only once its own stop has returned
        waitFor("source read and closed", () -> !bufferer.isWorkingOrStopping() && source.varParams.getLastUri() != null);

        delegate.lock.lock(); // both loops wait for it before their first iteration
        try {
            // Start, stop without waiting, start again: the stop must end only the first loop, so
            // a second later the newer loop is still working.
            bufferer.requestStartNewBufferLoop(false, false);
            bufferer.requestStopCurrentBufferLoop(false);
            bufferer.requestStartNewBufferLoop(false, false);
        } finally {
            delegate.lock.unlock();
        }
        Thread.sleep(1000); // the stopped loop ends meanwhile
        assertTrue(bufferer.isWorking());
        // The surviving loop is stopped before the open is tested.
        bufferer.requestStopCurrentBufferLoop(true);

        CacheSpan hole = delegate.getSimpleCache().startReadWrite("other", 0); // the bufferer cannot cache this key
        // The open runs on its own thread and yields true only if it failed with IOException while
        // the thread's interrupt flag was still set; an open that succeeds yields false.
        FutureTask<Boolean> open = new FutureTask<>(() -> {
            try {
                source.open(new DataSpec(Uri.parse(url), 0, 1000, "other", 0));
                return false;
            } catch (IOException e) {
                return Thread.currentThread().isInterrupted();
            }
        });
        Thread opener = new Thread(open);
        opener.start();
        waitFor("open waits for bytes", () -> bufferer.isWorking() && opener.getState() == Thread.State.TIMED_WAITING);
        // Interrupting the opener during its timed wait must make open fail rather than keep
        // waiting.
        opener.interrupt();
        assertTrue(open.get());
        // Closes the source, gives the span taken for "other" back to the cache, and releases the
        // player.
        source.close();
        delegate.getSimpleCache().releaseHoleSpan(hole);
        player.release();
    }

    @Test
    public void initOrReinitReplacesTheFragmentAndReportsInitializationErrors() throws Exception {
        assertNull(UnityBridge.getUnityHandler()); // not on UnityMain: nothing made yet
        MediaPlayer8Fragment first = initOrReinit(new SimpleMediaPlayer8Params(null, null));
        // A second call replaces the first fragment: only the new one is added, and the old one's
        // player has been released.
        MediaPlayer8Fragment second = initOrReinit(new SimpleMediaPlayer8Params(null, null));
        assertTrue(first != second && second.isAdded() && !first.isAdded());
        assertNull(first.getSimpleExoPlayer()); // released with the removed fragment
        assertFalse(second.load("")); // a harmless mistake: nothing to load

        initOrReinit(new AdaptiveCacheMediaPlayer8Params(null, null, 0.5, 0)); // no RAM for the cache
        // The error is logged by exception class name, and initOrReinit returns because that error
        // counts as an outcome; the failed fragment is then removed from the activity.
        assertTrue(events.toString(), events.contains("onInitializationError IllegalArgumentException"));
        waitFor("removal", () -> activity.getFragmentManager().findFragmentByTag("AdaptiveCacheMediaPlayer8Fragment") == null);
    }

    @Test
    public void exoPlayerForUnityRendersIntoTheTextureWithTheVideoSize() throws Exception {
        // init plays url; inited turns true with the first frame, and width and height then hold
        // the video's size.
        onUnityMain(() -> ExoPlayerForUnity.init(7, url));
        waitFor("first frame", () -> ExoPlayerForUnity.inited);
        assertEquals(320, ExoPlayerForUnity.width);
        assertEquals(240, ExoPlayerForUnity.height);
        // After an update on UnityMain the player's position moves past 0.
        onUnityMain(() -> ExoPlayerForUnity.update(7));
        waitFor("playing", () -> ExoPlayerForUnity.player.getCurrentPosition() > 0);
        SimpleExoPlayer first = ExoPlayerForUnity.player;
        Surface firstSurface = ExoPlayerForUnity.surface;
        onUnityMain(() -> ExoPlayerForUnity.init(7, url)); // the next video replaces the first
        // The replaced player no longer reports a duration, and its surface is no longer valid.
        assertEquals(C.TIME_UNSET, first.getDuration());
        assertFalse(firstSurface.isValid());
        ExoPlayerForUnity.player.release();
    }

    @Test
    public void exoPlayerForUnityBuildsItsOwnTextureFromTheTestDrawable() throws Exception {
        // After __init with 0 the first frame still arrives, with width 320 and a valid surface.
        onUnityMain(() -> ExoPlayerForUnity.__init(0, url));
        waitFor("first frame", () -> ExoPlayerForUnity.inited);
        assertEquals(320, ExoPlayerForUnity.width);
        assertTrue(ExoPlayerForUnity.surface.isValid());
        ExoPlayerForUnity.player.release();
    }

    /** Called as Unity does: from UnityMain, with callbacks brought back to UnityMain. */
    private MediaPlayer8Fragment initOrReinit(MediaPlayer8Params params) throws Exception {
        // Clears initialized and counts earlier outcomes so the wait ends on this call's
        // onInitialized or onInitializationError; the result is null when initialisation failed.
        initialized = null;
        long before = initOutcomes();
        onUnityMain(() -> {
            // The CallWrapper gets the handler the bridge gives on UnityMain, and Recorder marks
            // any callback that still arrives on another thread.
            params.controlListener = new ControlListener.CallWrapper(UnityBridge.getUnityHandler(), new Recorder());
            UnityBridge.initOrReinit(params);
        });
        waitFor("initialisation", () -> initOutcomes() > before);
        return initialized;
    }

    private long initOutcomes() {
        // Counts both onInitialized and onInitializationError, which share the "onInitializ"
        // prefix.
        return events.stream().filter(e -> e.startsWith("onInitializ")).count();
    }

    private void onUnityMain(Runnable r) throws Exception {
        // Runs r on UnityMain and waits while pumping the main Looper, so work r hands to the main
        // thread still runs; get rethrows any failure of r wrapped in ExecutionException.
        FutureTask<Void> task = new FutureTask<>(r, null);
        unity.post(task);
        waitFor("UnityMain", task::isDone);
        task.get();
    }

    /** Runs the main Looper (PAUSED mode) while other threads work. */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Fails after 20 s of wall time; each round advances the main Looper by 20 ms, running
        // what is due, then sleeps 20 ms so other threads progress.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static long mvhdDurationMs(byte[] mp4) {
        // ISO-8859-1 maps each byte to one char, so the string index of "mvhd" is its byte offset
        // in the file.
        int i = new String(mp4, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        ByteBuffer b = ByteBuffer.wrap(mp4);
        // After the box type come one version byte, three flag bytes, then creation and
        // modification times of 8 bytes each in version 1 or 4 bytes each otherwise, so timescale
        // starts at i+4+4+16 or i+4+4+8.
        b.position(i + (mp4[i + 4] == 1 ? 24 : 16));
        long timescale = b.getInt() & 0xffffffffL;
        // Both values are unsigned: the mask keeps a 32-bit value with its top bit set from
        // turning negative, and version 1 stores duration in 64 bits.
        long duration = mp4[i + 4] == 1 ? b.getLong() : b.getInt() & 0xffffffffL;
        // Converts timescale units to ms: a duration of 4800 at a timescale of 600 gives 8000.
        return duration * 1000 / timescale;
    }

    private class Recorder implements ControlListener {
        /**
         * Appends " off UnityMain" to any callback not run on the UnityMain thread, so the
         * exact-list checks also prove which thread ran each one.
         */
        private void add(String event) {
            events.add(event + ("UnityMain".equals(Thread.currentThread().getName()) ? "" : " off UnityMain"));
        }

        /**
         * Keeps the fragment for initOrReinit to return, then logs the event.
         */
        @Override public void onInitialized(MediaPlayer8Fragment fragment) { initialized = fragment; add("onInitialized"); }
        @Override public void onInitializationError(Throwable t) { add("onInitializationError " + t.getClass().getSimpleName()); }
        @Override public void onStartedLoading(String uriString) { add("onStartedLoading"); }
        @Override public void onLoadError(Throwable t) { add("onLoadError " + t); }
        @Override public void onSeekRequestAccepted(double timeMs) { add("onSeekRequestAccepted " + timeMs); }
        @Override public void onSeekRequestRejected(String uriString, Throwable t) { add("onSeekRequestRejected " + t); }
        @Override public void onStopLoadingError(Throwable t) { add("onStopLoadingError " + t); }
        @Override public void onStopLoadingSuccess() { add("onStopLoadingSuccess"); }
        @Override public void onDestroyView() { add("onDestroyView"); }
        @Override public void onRelease() { add("onRelease"); }
    }
}
