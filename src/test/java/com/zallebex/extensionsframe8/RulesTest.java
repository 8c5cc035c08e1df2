/*
 * Robolectric tests that pin the expected numbers of the plug-in's helpers: the download-time
 * predictor, FarthestCacheEvictor on a disk cache and on a cache whose every call fails, the
 * cached-area and debug-bar helpers, and the folder and device utilities. Disk caches come from
 * cacheOfMaxSize in the per-test temporary folder and are filled through writeSpan, so every span
 * sits under key "k".
 */
package com.zallebex.extensionsframe8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long MiB = 1024 * 1024;

    /**
     * A fresh folder per test, so caches from different tests never share span files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void netSpeedPredictorInterpolatesSmoothsAndKeepsDurationsRising() {
        NetSpeedPredictor p = new NetSpeedPredictor();
        assertEquals(-1, p.getEstimatedDownloadTimeMS(1000));

        p.registerDataSampleManually(307200, 1500); // bucket 3, up to 409600 bytes
        // 375 = 1500 × 102400 / 409600: the sample's time is scaled by its bucket's upper bound,
        // not by the 307200 bytes actually sampled, which would give 500.
        assertEquals(375, p.getEstimatedDownloadTimeMS(102400)); // only a larger sample: scaled down
        p.registerDataSampleManually(102400, 500); // bucket 1, up to 204800 bytes
        // 500 + 1000 × (256000 − 204800) / 204800 = 750, on the line between the two buckets'
        // upper bounds; 19200 below is 1500 × 5242880 / 409600.
        assertEquals(750, p.getEstimatedDownloadTimeMS(256000)); // between the two
        assertEquals(19200, p.getEstimatedDownloadTimeMS(5 * MiB)); // beyond: scaled up from the largest

        p.registerDataSampleManually(307200, 1000); // 0.8 new + 0.2 old
        // 0.8 × 1000 + 0.2 × 1500 = 1100, returned as is for a size inside that bucket.
        assertEquals(1100, p.getEstimatedDownloadTimeMS(307200));
        p.registerDataSampleManually(102400, 2000); // 1700, and the larger bucket is raised to it
        // Bucket 1 becomes 0.8 × 2000 + 0.2 × 500 = 1700, above bucket 3's 1100, so bucket 3 is
        // lifted to 1700 and a larger size does not estimate faster than a smaller one.
        assertEquals(1700, p.getEstimatedDownloadTimeMS(307200));
        p.registerDataSampleManually(Integer.MAX_VALUE, 60000); // past the last bucket: dropped
        assertEquals(1700, p.getEstimatedDownloadTimeMS(307200));

        p.startSampling();
        // Nothing is asserted about what this same-millisecond sample records; the calls below
        // check only that start and stop must alternate.
        p.registerSample(1000); // within the same millisecond
        assertThrows(IllegalStateException.class, p::startSampling);
        p.stopSampling();
        assertThrows(IllegalStateException.class, p::stopSampling);
        assertThrows(IllegalArgumentException.class, () -> p.registerDataSampleManually(0, 10));
    }

    @Test
    public void farthestCacheEvictorEvictsFarthestSpansFirstAndKeepsTheOneAtTheOrigin() throws Exception {
        SimpleCache cache = cacheOfMaxSize(30 * MiB + 1);
        // With room for three 10 MiB spans, the fourth and fifth writes each bring the total to 40
        // MiB and force an eviction.
        for (long position : new long[]{0, 10 * MiB, 20 * MiB, 40 * MiB, 50 * MiB}) {
            writeSpan(cache, position, 10 * MiB);
        }
        // The result matches removing, at each overflow, the span farthest from byte 0 other than
        // the one just written: 20 MiB after the fourth write, 40 MiB after the fifth.
        assertEquals("[[0, 10485760], [10485760, 10485760], [52428800, 10485760]]", cache.getCachedSpans("k").toString());
        // Evicted spans must also leave the disk, as only the three remaining spans' bytes may be
        // in the folder.
        assertEquals(30 * MiB, DiskUtil8.sizeOfDir(tmp.getRoot()));
    }

    @Test
    public void farthestCacheEvictorStopsEvictingWhenASpanCannotBeRemoved() {
        int[] removals = new int[1];
        // Every call on this cache counts, not just removals: the first throws CacheException and
        // any later one an AssertionError.
        Cache cache = (Cache) Proxy.newProxyInstance(Cache.class.getClassLoader(), new Class<?>[]{Cache.class}, (proxy, method, args) -> {
            if (++removals[0] > 1) {
                throw new AssertionError("the span that could not be removed is tried again");
            }
            throw new Cache.CacheException("in use");
        });
        FarthestCacheEvictor evictor = new FarthestCacheEvictor(new AdaptiveCacheDelegate(30 * MiB + 1, 28 * MiB + 1, tmp.getRoot()));
        // Three spans total 30 MiB and fit, so only the fourth should make the evictor call the
        // cache.
        for (long position = 0; position < 40 * MiB; position += 10 * MiB) {
            evictor.onSpanAdded(cache, new CacheSpan("k", position, 10 * MiB, true, null));
        }
        // The count also catches a second attempt whose AssertionError the evictor did not let
        // through.
        assertEquals(1, removals[0]);
    }

    @Test
    public void util8GroupsAndFiltersCachedAreasAndDrawsTheDebugBar() throws Exception {
        SimpleCache cache = cacheOfMaxSize(64 * MiB);
        // The first two spans touch and form one area over bytes 0 to 149; the span at 300 follows
        // a gap.
        writeSpan(cache, 0, 100);
        writeSpan(cache, 100, 50);
        writeSpan(cache, 300, 100);
        ArrayList<ArrayList<CacheSpan>> areas = Util8.getContiguousCachedAreas(cache, "k");
        assertEquals("[[[0, 100], [100, 50]], [[300, 100]]]", areas.toString());
        // A lower bound of 149 drops the area whose last byte is 149, and the -1 upper bound keeps
        // the one at 300.
        assertEquals(1, Util8.filterContiguousCachedAreasRange(149, -1, areas));
        assertEquals("[[[300, 100]]]", areas.toString());
        areas = new ArrayList<>();
        // The upper bound 299 drops the area starting at 300; the list passed in ends up holding
        // the filtered areas.
        assertEquals(1, Util8.getContiguousCachedAreasRange(cache, "k", -1, 299, areas));
        assertEquals("[[[0, 100], [100, 50]]]", areas.toString());
        assertThrows(IllegalArgumentException.class, () -> Util8.filterContiguousCachedAreasRange(150, 100, new ArrayList<>()));

        char[] bar = new char[11];
        char[] cursors = new char[11];
        // With 11 chars each cell is value × 10 / 1000 rounded down: areas 0–249 and 500–749 fill
        // cells 0–2 and 5–7, cursor values 600 and 749 land on 6 and 7, and 0.0 on 0.
        Util8.getBufferingDebugInfoChars(1000, new long[]{0, 500}, new long[]{249, 749}, 600, 749, 0.0, bar, cursors);
        assertEquals("[.]..[.]...", new String(bar));
        assertEquals("*.....,'...", new String(cursors));
        assertEquals("http..", Util8.getShortSourceString(Uri.parse("http://127.0.0.1:8080")));
    }

    @Test
    public void diskUtil8EmptiesCreatesAndMeasuresFolders() throws Exception {
        File dir = tmp.newFolder("d");
        assertTrue(new File(dir, "sub").mkdir());
        new RandomAccessFile(new File(dir, "sub/a"), "rw").setLength(300);
        new RandomAccessFile(new File(dir, "b"), "rw").setLength(200);
        assertEquals(500, DiskUtil8.sizeOfDir(dir));
        DiskUtil8.deleteContents(dir);
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        assertThrows(IOException.class, () -> DiskUtil8.deleteContents(new File(dir, "missing")));
        assertEquals(-1, DiskUtil8.sizeOfDir(new File(dir, "missing")));
        File created = new File(dir, "new");
        DiskUtil8.cleanOrCreateDirectory(created);
        assertTrue(created.isDirectory());
        assertThrows(UnsupportedOperationException.class, () -> DiskUtil8.cleanOrCreateDirectory(new File(dir, "no/such")));
    }

    @Test
    public void deviceUtil8MapsRotationAndOrientationToScreenOrientation() {
        int landscape = Configuration.ORIENTATION_LANDSCAPE;
        int portrait = Configuration.ORIENTATION_PORTRAIT;
        // Expected values pair by index with the calls: in landscape, rotations 0 and 90 give
        // landscape and 180 and 270 reverse landscape; in portrait, 0 and 270 give portrait and 90
        // and 180 reverse portrait; undefined gives portrait.
        assertArrayEquals(new int[]{
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}, new int[]{
                DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_0, landscape),
                DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_90, landscape),
                DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_180, landscape),
                DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_270, landscape),
                DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_0, portrait),
                DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_90, portrait),
                DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_180, portrait),
                DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_270, portrait),
                DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_0, Configuration.ORIENTATION_UNDEFINED)});
    }

    @Test
    public void deviceUtil8UsesTheLargeMemoryClassForALargeHeapApp() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setMemoryClass(48);
        assertEquals(48 * MiB, DeviceUtil8.getMemoryClassBytes(context));
        // The flag goes on the ApplicationInfo the context hands out, which the helper reads on
        // its next call.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_LARGE_HEAP;
        assertEquals(activityManager.getLargeMemoryClass() * MiB, DeviceUtil8.getMemoryClassBytes(context));
    }

    /** A cache whose evictor's delegate has no source yet, so the origin stays at byte 0. */
    private SimpleCache cacheOfMaxSize(long maxDiskCacheSize) {
        File dir = tmp.getRoot();
        return new SimpleCache(dir, new FarthestCacheEvictor(new AdaptiveCacheDelegate(maxDiskCacheSize, 28 * MiB + 1, dir)));
    }

    private static void writeSpan(SimpleCache cache, long position, long length) throws Exception {
        File file = cache.startFile("k", position, length);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        cache.commitFile(file);
    }
}
