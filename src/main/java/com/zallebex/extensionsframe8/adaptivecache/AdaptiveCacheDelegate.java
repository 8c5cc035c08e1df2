/*
 * Ties a player, its mp4 extractor and an AdaptiveCacheDataSource to a SimpleCache in a directory
 * that is wiped on every source change. Playback time is turned into a byte offset through the
 * extractor's sample lookup, and how far ahead to cache comes from the data source's net-speed
 * estimate, clamped between the resolved RAM cache size and the disk size less DOWNLOAD_BUFFER. A
 * fair ReentrantLock guards the shared references: public methods take it, and the Internal
 * helpers expect it held. Getters meant for polling use tryLock and return -1 when contended or
 * busy instead of blocking. requestSeek01 sets executingPendingSeek, which the seek task, its
 * error handler or onDataSourceOpened clear.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.util.Log;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.zallebex.extensionsframe8.DiskUtil8;
import com.zallebex.extensionsframe8.FarthestCacheEvictor;
import com.zallebex.extensionsframe8.SimpleExoPlayerHolder;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

import rx.functions.Action1;

/**
 * Delegate that provides the read/write disk cache for a player source and reports its buffering state
 */
public class AdaptiveCacheDelegate implements SimpleExoPlayerHolder {
    static final String TAG = AdaptiveCacheDelegate.class.getSimpleName();

    /**
     * 5 MiB; the constructor requires the disk cache to be strictly larger.
     */
    public final static long DEFAULT_MAX_CACHE_FILE_SIZE = 5242880L;
    public final static int DOWNLOAD_BUFFER = 5242880;
    /**
     * 28 MiB; the constructor requires a larger RAM size, and the resolved in-memory size never
     * drops below this.
     */
    public final static int MIN_IN_MEMORY_CACHE_SIZE = 29360128;
    /**
     * Upper bound on the playback time, in milliseconds, that the RAM cache estimate covers.
     */
    public final static int MIN_MS_TO_CACHE_AHEAD = 5000;

    /**
     * Reentrant, so public methods can call other locking methods, as getNormalizedBufferHealth
     * and requestSeek01 do; fair, so waiting threads acquire it in arrival order.
     */
    public final ReentrantLock lock = new ReentrantLock(true);

    private SimpleCache simpleCache;

    private volatile Mp4Extractor mp4Extractor;              // Cached so we can measure position
    volatile SimpleExoPlayer exoPlayer;                      // Cached so we can measure cachedAhead
    public volatile AdaptiveCacheDataSource dataSource;      // Cached so we can report data if needed
    private volatile boolean renderedFirstFrameForCurrentDataSource;
    private volatile MediaSource videoSource;                // Cached to detect a change of source

    private final File cacheDir;
    public final long maxDiskCacheSize;
    public final long maxRAMCacheSize;

    /**
     * Sizes must satisfy disk > RAM > MIN_IN_MEMORY_CACHE_SIZE and disk >
     * DEFAULT_MAX_CACHE_FILE_SIZE, all strictly; a RAM size of exactly 29360128 is rejected.
     */
    public AdaptiveCacheDelegate(long maxDiskCacheSize, long maxRAMCacheSize, File cacheDir) {
        if(maxDiskCacheSize <= maxRAMCacheSize) {
            throw new IllegalArgumentException("maxDiskCacheSize=" + maxDiskCacheSize + " <= " + "maxRAMCacheSize=" + maxRAMCacheSize);
        } else if(maxDiskCacheSize <= DEFAULT_MAX_CACHE_FILE_SIZE) {
            throw new IllegalArgumentException("maxDiskCacheSize=" + maxDiskCacheSize + " <= " + "DEFAULT_MAX_CACHE_FILE_SIZE");
        } else if(maxRAMCacheSize <= MIN_IN_MEMORY_CACHE_SIZE) {
            throw new IllegalArgumentException("maxRAMCacheSize=" + maxRAMCacheSize + " <= " + "IN_MEMORY_CACHE_SIZE");
        }
        this.maxDiskCacheSize = maxDiskCacheSize;
        this.maxRAMCacheSize = maxRAMCacheSize;
        this.cacheDir = cacheDir;
    }

    /**
     * The casts drop any fractional bytes before the same checks run.
     */
    public AdaptiveCacheDelegate(double maxDiskCacheSize, double maxRAMCacheSize, File cacheDir) {
        this((long) maxDiskCacheSize, (long) maxRAMCacheSize, cacheDir);
    }

    public long getInMemoryCacheSizeResolved() {
        lock.lock();
        try {
            return getInMemoryCacheSizeResolvedInternal();
        } finally {
            lock.unlock();
        }
    }

    public long getDurationUs() {
        try {
            lock.lock();
            return getDurationUsInternal();
        } finally {
            lock.unlock();
        }
    }

    public long getPositionUsClamped() {
        try {
            lock.lock();
            return getPositionUsClampedInternal();
        } finally {
            lock.unlock();
        }
    }

    public long getPositionOfEarliestNearestSampleFrom(long positionUs, boolean seekSmooth) {
        try {
            lock.lock();
            return getPositionOfEarliestNearestSampleFromInternal(positionUs, seekSmooth);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public SimpleExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    /**
     * Takes the clamped playback position, maps it to the earliest nearest sample's byte offset,
     * then counts contiguously cached bytes from there.
     */
    public long getBytesCachedAhead(boolean seekSmooth, boolean withAvailability) {
        try {
            lock.lock();
            return getBytesCachedAhead(getPositionOfEarliestNearestSampleFromInternal(getPositionUsClampedInternal(), seekSmooth),
                    withAvailability);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Needs a known content length; an offset past it throws. Example: content 100,000,000 and
     * offset 90,000,000 leave 10,000,000 bytes, so a clamped ideal of 40,000,000 is cut to
     * 10,000,000.
     */
    public long getIdealAndAchievableNumberOfBytesToCacheAhead(long earliestNearestSamplePos){
        try {
            lock.lock();
            long remBytes = dataSource.varParams.getContentLength() - earliestNearestSamplePos;
            if(remBytes < 0){
                throw new IllegalStateException("remBytes=" + remBytes + "earliestNearestSamplePos=" + earliestNearestSamplePos);
            }
            long inThisSessionSize = getIdealNumberOfBytesToCacheAheadBasedOnNetSpeedClampedForCachesSizes(
                    dataSource.bufParams.getIdealNumberOfBytesToCacheAheadBasedOnNetSpeed(remBytes));
            return Math.min(remBytes, inThisSessionSize);
        } finally {
            lock.unlock();
        }
    }

    public long getCurrentlyEstimatedLastByteToCache(long earliestNearestSamplePos){
        try {
            lock.lock();
            return getCurrentlyEstimatedLastByteToCacheInternal(earliestNearestSamplePos);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Plain volatile read, taken without the lock.
     */
    public boolean isExecutingPendingSeek(){
        return executingPendingSeek;
    }

    /**
     * Note this result needs to be read within a lock, e.g.:
     * lock.lock();
     * try {
     *     if(!isBusy()){
     *         <read needed consistent data here; pass it out AFTER unlocking is better>
     *     }
     * } finally {
     *     lock.unlock();
     * }
     */
    public boolean isBusy(){
        try {
            lock.lock();
            // Busy until both extractor and data source are attached and neither content length
            // nor metadata is still being fetched.
            return mp4Extractor == null || dataSource == null || dataSource.varParams == null || dataSource.varParams.isBusy();
        } finally {
            lock.unlock();
        }
    }

    public SimpleCache getSimpleCache(){
        return simpleCache;
    }

    /**
     * When a source was already set, tears it down first: stops the player, releases the
     * extractor, resets the seek and first-frame flags, wipes the cache directory and drops the
     * cache. Passing null only tears down. A non-null source needs setExoPlayer to have run, since
     * the player is prepared here.
     */
    public void initForNewSource(MediaSource videoSource) throws Exception {
        lock.lock();
        try {
            if (this.videoSource != null){
                // Failures from stop and release are swallowed so teardown still reaches the
                // directory wipe.
                try { exoPlayer.stop(); } catch(Exception ignored){}

                if(mp4Extractor != null) {
                    try {
                        mp4Extractor.release();
                    } catch(Exception ignored) {}
                    mp4Extractor = null;
                }

                executingPendingSeek = false;
                renderedFirstFrameForCurrentDataSource = false;

                // The directory is emptied before a new SimpleCache is opened on it, so no bytes
                // from the previous source are reused.
                DiskUtil8.cleanOrCreateDirectory(cacheDir);
                simpleCache = null;
            }

            this.videoSource = videoSource;

            if(videoSource != null) {
                // The evictor receives this delegate, so eviction decisions can read the same
                // state under the same lock.
                simpleCache = new SimpleCache(cacheDir, new FarthestCacheEvictor(this));
                exoPlayer.prepare(videoSource);
            }

            System.gc();
        } finally {
            lock.unlock();
        }
    }

    public void setDataSource(AdaptiveCacheDataSource dataSource){
        lock.lock();
        this.dataSource = dataSource;
        Log.e(TAG, "setDataSource hash " + dataSource.hashCode());
        lock.unlock();
    }

    public void setMp4Extractor(Mp4Extractor mp4Extractor){
        lock.lock();
        this.mp4Extractor = mp4Extractor;
        lock.unlock();
    }

    @Override
    public void setExoPlayer(SimpleExoPlayer exoPlayer) {
        lock.lock();
        this.exoPlayer = exoPlayer;
        lock.unlock();
    }

    /**
     * @return the duration in seconds, or -1 if it's not known yet
     */
    public double getDurationS(){
        // Returns -1 without waiting when another thread holds the lock. Example: a duration of
        // 93,500,000 us gives 93.5.
        if(!lock.tryLock()){
            return -1;
        }
        double ret = -1;
        try {
            if(!isBusy()){
                ret = getDurationUsInternal() / 1000000.0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
        return ret;
    }

    public double getBuffer01RelativeToDuration(){
        if(!lock.tryLock()){
            return -1;
        }
        try {
            if(isBusy()){
                return -1;
            }
            long contentLength = dataSource.varParams.getContentLength();
            if(contentLength <= 0){
                return -1;
            }

            // The index of the last contiguously cached byte, divided by content length. Example:
            // 49,999,999 of 100,000,000 gives about 0.5; a negative index gives -1.
            long lcb = dataSource.bufParams.lastContiguouslyCachedByte;
            if(lcb < 0){
                return -1;
            }
            return lcb / (double)contentLength;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            lock.unlock();
        }
    }

    /*
        Bytes cached ahead of the current position, relative to how much we want and can cache ahead.
    */
        public double getNormalizedBufferHealth(){
            if(!lock.tryLock()){
                return -1;
            }
            try {
                if(isBusy()){
                    return -1;
                }

                // The three values are computed under one hold of the lock, so they describe the
                // same position and content length.
                long earliestNearestSamplePos = getPositionOfEarliestNearestSampleFromInternal(getPositionUsClampedInternal(), false);
                long idealNumOfBytesToCache = getIdealAndAchievableNumberOfBytesToCacheAhead(earliestNearestSamplePos);
                long bytesCachedAhead = getBytesCachedAhead(earliestNearestSamplePos, false);

                if(bytesCachedAhead < 0 || idealNumOfBytesToCache < 0){
                    return -1;
                }
                // Example: 5,000,000 bytes cached ahead of an ideal 10,000,000 gives 0.5; a result
                // above 1 means more is cached than is currently wanted.
                return bytesCachedAhead / (double)idealNumOfBytesToCache;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            } finally {
                lock.unlock();
            }
        }

    public long getBytesCachedAhead(long earliestNearestSamplePos, boolean withAvailability){
        try {
            lock.lock();
            // withAvailability picks the bufParams field ending in Available instead of the plain
            // one; both use -2 when nothing is counted.
            long lcb = withAvailability ? dataSource.bufParams.lastContiguouslyCachedByteAvailable : dataSource.bufParams.lastContiguouslyCachedByte;
            if(lcb == -2L){
                return 0;
            }

            //We want to know how much is available beyond position, hence subtraction
            return 1 + (lcb - earliestNearestSamplePos);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ideal in-memory cache size from the metadata's bitrate and duration, clamped to the RAM cache bounds.
     */
    private long getInMemoryCacheSizeResolvedInternal() {
        long bitrateFromMetadata, durationMSFromMetadata;
        lock.lock();
        try {
            if(dataSource == null) {
                throw new IllegalStateException("dataSource == null");
            } else if(dataSource.varParams == null) {
                throw new IllegalStateException("dataSource.varParams == null");
            }
            // Locking varParams keeps the busy check and both reads in one step, so onOpenDataSpec
            // can't reset them in between.
            synchronized (dataSource.varParams) {
                if(dataSource.varParams.isBusy()) {
                    throw new IllegalStateException("dataSource.varParams.isBusy()");
                }
                bitrateFromMetadata = dataSource.varParams.getBitrateFromMetadata();
                durationMSFromMetadata = dataSource.varParams.getDurationMSFromMetadata();
            }
        } finally {
            lock.unlock();
        }

        // These checks run on local copies after the lock is released.
        if (bitrateFromMetadata <= 0) {
            throw new IllegalStateException("bitrateFromMetadata=" + bitrateFromMetadata);
        } else if (durationMSFromMetadata <= 0) {
            throw new IllegalStateException("durationMSFromMetadata=" + durationMSFromMetadata);
        }

        //Bytes per second times the seconds to cache ahead (at most MIN_MS_TO_CACHE_AHEAD)
        long idealRAMCacheSize = (long) ((bitrateFromMetadata / 8.0) *
                (Math.min(MIN_MS_TO_CACHE_AHEAD, durationMSFromMetadata) / 1000.0));
        // Records the unclamped value in a public field for other readers.
        cachedField_IdealRAMCacheSize = idealRAMCacheSize;

        if(idealRAMCacheSize > maxRAMCacheSize){
            return maxRAMCacheSize;
        } else {
            return Math.max(MIN_IN_MEMORY_CACHE_SIZE, idealRAMCacheSize);
        }
    }

    public volatile long cachedField_IdealRAMCacheSize = -1;

    /**
     * Returns the byte offset of the earliest sample nearest positionUs. With no extractor, or one
     * whose duration is not yet known, only position 0 is accepted and maps to offset 0; anything
     * else throws, as does a negative offset from the extractor.
     */
    private long getPositionOfEarliestNearestSampleFromInternal(long positionUs, boolean seekSmooth){
        if(mp4Extractor == null){
            if(positionUs != 0) {
                throw new IllegalStateException("getPositionAsBytesOffsetInternal: mp4Extractor is null AND positionUs!=0 (???)");
            }
            return 0;
        } else if(mp4Extractor.getDurationUs() <= 0){
            if(positionUs != 0){
                throw new IllegalStateException("mp4Extractor.getDurationUs() <= 0 AND positionUs!=0 (=" + positionUs + ") (???)");
            }
            return 0;
        }

        long position = mp4Extractor.getPositionOfEarliestSample_NoStateChange(positionUs, seekSmooth);
        if(position < 0){
            throw new IllegalStateException("getPositionAsBytesOffsetInternal: mp4Extractor.getPositionOfEarliestSample_NoStateChange returned "
                    + position + ", but mp4Extractor.getDurationUs()=" + mp4Extractor.getDurationUs() + ", so it's initialized but the seekmap is not (???)");
        }
        return position;
    }

    /**
     * Duration from the extractor if known, otherwise from the downloaded metadata.
     */
    private long getDurationUsInternal(){
        if(mp4Extractor != null && mp4Extractor.getDurationUs() > 0){
            return mp4Extractor.getDurationUs();
        } else {
            long durationMSFromMetadata = dataSource.varParams.getDurationMSFromMetadata();
            if (durationMSFromMetadata <= 0) {
                throw new IllegalStateException("durationMSFromMetadata <= 0 (" + durationMSFromMetadata + ") ???");
            }
            // Converts milliseconds to microseconds: 120,000 ms gives 120,000,000 us. Throws
            // rather than return a non-positive duration.
            return durationMSFromMetadata * 1000L;
        }
    }

    private long getPositionUsClampedInternal(){
        if(exoPlayer == null){
            throw new IllegalStateException("exoPlayer is null");
        }
        // Player milliseconds become microseconds clamped to [0, duration]; e.g. 2,500 ms gives
        // 2,500,000 and -5 ms gives 0. Stays 0 until the extractor knows a duration.
        return mp4Extractor != null && mp4Extractor.getDurationUs() > 0 ?
                Math.min(getDurationUsInternal(), Math.max(0, 1000L * exoPlayer.getCurrentPosition())) :
                0;
    }

    /**
     * The max is applied last, so the resolved RAM size wins even over the disk cap. Example: disk
     * 104,857,600 caps at 99,614,720; an ideal of 200,000,000 becomes 99,614,720, and an ideal of
     * 1,000,000 becomes the RAM size.
     */
    private long getIdealNumberOfBytesToCacheAheadBasedOnNetSpeedClampedForCachesSizes(long idealNumberOfBytes) {
        return Math.max(
                getInMemoryCacheSizeResolvedInternal(),
                Math.min(
                        idealNumberOfBytes,
                        maxDiskCacheSize - DOWNLOAD_BUFFER
                ));
    }

    /**
     * Returns the inclusive index of the last byte to cache ahead; expects the lock held and the
     * content length known.
     */
    private long getCurrentlyEstimatedLastByteToCacheInternal(long
                                                                          earliestNearestSamplePos) {
        long cl = dataSource.varParams.getContentLength();

        long remainingSize = cl - earliestNearestSamplePos;
        if(remainingSize < 0){
            throw new IllegalArgumentException("currentPositionBytes=" + earliestNearestSamplePos + " > contentLength=" + cl);
        }

        long inThisSessionSizeUnclamped = dataSource.bufParams.getIdealNumberOfBytesToCacheAheadBasedOnNetSpeed(remainingSize);
        long inThisSessionSizeForDeltaCheck = getIdealNumberOfBytesToCacheAheadBasedOnNetSpeedClampedForCachesSizes(inThisSessionSizeUnclamped);

        long idealNumOfMBToCacheAheadClampedByRemMB = Math.min(remainingSize, inThisSessionSizeUnclamped);
        // Logs when the cache-size clamp falls short of what net speed and remaining bytes call
        // for, with the shortfall in MiB.
        if(inThisSessionSizeForDeltaCheck < idealNumOfMBToCacheAheadClampedByRemMB){
            Log.e(TAG, "idealNumOfMBToCacheAheadClampedByCachesSize(" +
                    "=" + String.format("%.5f", inThisSessionSizeForDeltaCheck / 1048576.0) +
                    ") < idealNumOfMBToCacheAheadClampedByRemMB=(" + String.format("%.5f", idealNumOfMBToCacheAheadClampedByRemMB / 1048576.0) +
                    "); Expect interruptions. Needed " + String.format("%.5f more MB of free disk", (idealNumOfMBToCacheAheadClampedByRemMB - inThisSessionSizeForDeltaCheck) / 1048576.0));
        }

        // Example: offset 1,000,000 with content length 10,000,000 leaves 9,000,000; a clamped
        // size of 30,000,000 is cut to 9,000,000, so the last byte is 9,999,999, exactly content
        // length minus 1.
        long currentlyEstimatedLastByteToCache = earliestNearestSamplePos +
                Math.min(remainingSize, inThisSessionSizeForDeltaCheck) - 1;

        if(currentlyEstimatedLastByteToCache > cl - 1){
            throw new IllegalStateException(
                    "currentlyEstimatedLastByteToCache(=" + currentlyEstimatedLastByteToCache + ") " +
                            "is > contentLength-1 (ahead with " + (currentlyEstimatedLastByteToCache - (cl - 1)) + "b) even after being clamped (???)");
        } else {
            return currentlyEstimatedLastByteToCache;
        }
    }

    /**
     * position01 is a fraction of the duration. Returns false without seeking when the lock is
     * contended or the source is busy. The pending-seek flag is set before seekTo and cleared after
     * onDone or onError has run.
     */
    public boolean requestSeek01(double position01, Runnable onDone, Action1<Throwable> onError){
        String logPreamble = "requestSeek01 " + String.format("%.5f", position01) + ":";
        if(!lock.tryLock()){
            return false;
        }

        try {
            if(isBusy()){
                Log.e(TAG, logPreamble + "isBusy; executingPendingSeek=" + executingPendingSeek + "; command ignored");
                return false;
            }

            // Set before seeking so other callers see a seek in progress while the lock is held.
            executingPendingSeek = true;

            // getDurationUs re-acquires the lock, which works because it is reentrant. Example:
            // 200,000,000 us at 0.25 gives 50,000 ms.
            long seekPositionMs = (long)((getDurationUs() / 1000d) * position01);
            // The task runs on this thread while the lock is held; the current play-when-ready
            // state decides whether playback resumes.
            new AdaptiveCacheDelegateSeekTask(this, seekPositionMs, exoPlayer.getPlayWhenReady(), onDone).run();

        } catch (Exception ex) {
            executingPendingSeek = false;

            Log.e(TAG, logPreamble + " declined (stacktrace below): " + ex.getMessage());
            ex.printStackTrace();
            new AdaptiveCacheDelegateSeekErrorHandler(this, onError).call(ex);

            // The error handler has already cleared the flag, so this returns false.
            return executingPendingSeek;
        } finally {
            lock.unlock();
        }

        return true;
    }

    /**
     * Set only under the lock, but cleared without it by the seek task, the error handler and
     * onDataSourceOpened.
     */
    volatile boolean executingPendingSeek;

    public boolean didRenderedFirstFrameForCurrentDataSource() {
        return renderedFirstFrameForCurrentDataSource;
    }

    public void setDidRenderedFirstFrameForCurrentDataSource(boolean renderedFirstFrameForCurrentDataSource) {
        this.renderedFirstFrameForCurrentDataSource = renderedFirstFrameForCurrentDataSource;
    }

    /**
     * An open reported by the data source also ends a pending seek.
     */
    public void onDataSourceOpened(){
        if(executingPendingSeek){
            executingPendingSeek = false;
        }
    }
}
