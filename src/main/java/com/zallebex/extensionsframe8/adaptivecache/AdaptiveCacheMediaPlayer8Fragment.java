/*
 * Plays media through ExoPlayer, using an adaptive cache delegate that serves as the player holder
 * and also feeds the load control, the data source factory and the MP4 extractors factory. A cache
 * directory under the app's files directory is emptied at init and on release. Loading and
 * stopping first abandon the current data source, then wait asynchronously for its bufferer to
 * stop before resetting the delegate, so results arrive through listener callbacks. State readers
 * (debug info, progress, buffered areas, iteration count) use tryLock on the delegate's lock and
 * give up instead of waiting. The shared list of contiguous cached areas is refilled only while
 * that lock is held.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.zallebex.extensionsframe8.DeviceUtil8;
import com.zallebex.extensionsframe8.DiskUtil8;
import com.zallebex.extensionsframe8.MediaPlayer8Fragment;
import com.zallebex.extensionsframe8.NetSpeedPredictor;
import com.zallebex.extensionsframe8.SimpleExoPlayerHolder;
import com.zallebex.extensionsframe8.Util8;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import rx.functions.Action1;

public class AdaptiveCacheMediaPlayer8Fragment extends MediaPlayer8Fragment {

    private static final String TAG = AdaptiveCacheMediaPlayer8Fragment.class.getName();

    /**
     * Sets the params before returning, so they are in place before the base class uses them.
     */
    public static AdaptiveCacheMediaPlayer8Fragment newInstance(AdaptiveCacheMediaPlayer8Params params) {
        AdaptiveCacheMediaPlayer8Fragment ret = new AdaptiveCacheMediaPlayer8Fragment();
        ret.setParams(params);
        return ret;
    }

    /**
     * Passes the params to the base class and keeps a typed reference, which supplies the cache
     * size factors and the control listener.
     */
    protected void setParams(AdaptiveCacheMediaPlayer8Params params) {
        super.setParams(params);
        mParams = params;
    }

    /**
     * Must run before initPlayerHolder, which reads mCacheDir to size the disk cache.
     */
    @Override protected void initPlayerResources() throws Exception {
        super.initPlayerResources();
        Log.d(TAG, "initPlayerResources");
        mCacheDir = new File(getActivity().getFilesDir(), AdaptiveCacheDataSource.CACHE_SUB_DIR);
        // An existing directory is emptied so each session starts with no cached spans; mkdir
        // creates only the last path level, and a failure aborts init by throwing.
        if(mCacheDir.exists()) {
            DiskUtil8.deleteContents(mCacheDir);
        } else {
            if(!mCacheDir.mkdir())
                throw new UnsupportedOperationException("Cannot create cache dir");
        }
    }

    /**
     * Width of the two debug character lines. Util8.getBufferingDebugInfoChars fills the arrays in
     * place, and the getters return them, so callers see each update without a new array.
     */
    private final int NUM_BUF_DEBUG_CHARS = 106;
    private char[] mBufDebugLine1 = new char[NUM_BUF_DEBUG_CHARS];
    private char[] mBufDebugLine2 = new char[NUM_BUF_DEBUG_CHARS];
    
    private File mCacheDir;
    /**
     * Each inner list is one run of adjacent CacheSpans; its first span gives the area's start and
     * its last span gives the end. The list is written only inside updateCachedAreasAndDo while
     * the delegate lock is held.
     */
    private ArrayList<ArrayList<CacheSpan>> mContiguousAreas = new ArrayList<>(); //reused between updates to avoid re-allocating
    private AdaptiveCacheDelegate mAdaptiveCacheDelegate;
    private AdaptiveCacheMediaPlayer8Params mParams;
    /**
     * The last URI accepted by load, kept so startLoading can restart the same content.
     */
    private String mContentUri;

    /**
     * Disk limit = disk factor × usable space of the cache dir; for example 0.5 × 2 GB gives 1 GB.
     * RAM limit = RAM factor × the memory-class-based free memory estimate. The delegate goes into
     * the load control before the player exists, so setExoPlayer must follow player creation
     * before anything asks the delegate for the player.
     */
    @Override protected SimpleExoPlayerHolder initPlayerHolder() {
        mAdaptiveCacheDelegate = new AdaptiveCacheDelegate(mParams.maxDiskCacheSizeFactorOfFree * mCacheDir.getUsableSpace(), mParams.maxRAMCacheSizeFactorOfAllowed * DeviceUtil8.getFreeMemoryForThisAppBasedOnMemoryClassBytes(getActivity()), mCacheDir);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        // The allocator trims on reset and hands out 64 KiB (0x10000 = 65536 bytes) segments.
        LoadControl loadControl = new AdaptiveCacheLoadControl(new DefaultAllocator(true, 0x10000), mAdaptiveCacheDelegate);
        SimpleExoPlayer exoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl, null, 1);
        mAdaptiveCacheDelegate.setExoPlayer(exoPlayer);
        return mAdaptiveCacheDelegate;
    }

    /**
     * Builds the debug text only when collection is on, and skips the update when the delegate is
     * missing, its lock is held elsewhere, or it is busy, so the caller never waits. The lock
     * taken here stays held through updateCachedAreasAndDo. The nested tryLock there succeeds only
     * if this lock allows re-entry by the thread that holds it.
     */
    @Override protected void updateDebugInfo() {
        super.updateDebugInfo();
        if(!mCollectDebugInfo) {
            return;
        }
        
        //update values only when lock is free
        if(mAdaptiveCacheDelegate == null) {
            return;
        }
        if(!mAdaptiveCacheDelegate.lock.tryLock()) {
            return;
        }
        try {
            //only continue reading values if initialization is finished
            if (mAdaptiveCacheDelegate.isBusy()) {
                return;
            }
            // Kept as a double so the later percentage and MB conversions divide in floating
            // point.
            double contentLength = mAdaptiveCacheDelegate.dataSource.varParams.getContentLength();
            NetSpeedPredictor netSpeedPredictor = mAdaptiveCacheDelegate.dataSource.adaptiveCacheBufferer.netSpeedPredictor;
            double diskCacheSize = DiskUtil8.sizeOfDir(mCacheDir);
            double inMemoryCacheSize = mAdaptiveCacheDelegate.getInMemoryCacheSizeResolved();
            long bytesAhead = mAdaptiveCacheDelegate.getBytesCachedAhead(false, false);
            // Byte position of the sample nearest to the clamped playback position. It is shown as
            // "posMB" and is also the start point for the ideal buffer size.
            long earliestNearest = mAdaptiveCacheDelegate.getPositionOfEarliestNearestSampleFrom(mAdaptiveCacheDelegate.getPositionUsClamped(), false);
            long idealBytesBuffer = mAdaptiveCacheDelegate.getIdealAndAchievableNumberOfBytesToCacheAhead(earliestNearest);
            
            // Buffer level as a fraction of the duration. Seconds are derived below as durationS ×
            // buff01, for example 200 s × 0.25 = 50.0s.
            double buff01 = mAdaptiveCacheDelegate.getBuffer01RelativeToDuration();

            double posS = mAdaptiveCacheDelegate.getExoPlayer().getCurrentPosition() / 1000.0;
            double durationS = mAdaptiveCacheDelegate.getDurationS();
            
            // Five lines of text: position, buffer and health (bytes ahead against the ideal),
            // disk cache against its limit, RAM cache target against its limit, and JVM total
            // memory against its maximum.
            mDebugInfo = new StringBuilder()
              .append("pos ").append(String.format("%.4f/%.4f", posS, durationS)).append("(").append(Util8.toPercent(posS, durationS, 0)).append(")")
              .append(" ; posMB ").append(Util8.toMB(earliestNearest, 2)).append("/").append(Util8.toMB(contentLength, 2))
              .append("\n")
              .append("buff ").append(String.format("%.1fs", durationS*buff01)).append(" (").append(Util8.toPercent(buff01, 1, 0)).append(")")
              .append("; health ").append(Util8.toMB(bytesAhead, 3)).append("/").append(Util8.toMB(idealBytesBuffer, 3)).append("mb (").append(Util8.toPercent(bytesAhead, idealBytesBuffer)).append(")")
              .append("\n")
              .append("DiskCache ").append(Util8.toMB(diskCacheSize, 1)).append("/").append(Util8.toMB(mAdaptiveCacheDelegate.maxDiskCacheSize, 1)).append("mb (").append(Util8.toPercent(diskCacheSize, mAdaptiveCacheDelegate.maxDiskCacheSize)).append(")")
              .append("\n")
              .append("RAMCacheTarg. ").append(Util8.toMB(inMemoryCacheSize, 1)).append("/").append(Util8.toMB(mAdaptiveCacheDelegate.maxRAMCacheSize, 1)).append("mb (").append(Util8.toPercent(inMemoryCacheSize, mAdaptiveCacheDelegate.maxRAMCacheSize)).append(")")
              .append("\n")
              .append("RAMTotal ").append(Util8.toMB(Runtime.getRuntime().totalMemory(), 1)).append("/").append(Util8.toMB(Runtime.getRuntime().maxMemory(), 1)).append("mb (").append(Util8.toPercent(Runtime.getRuntime().totalMemory(), Runtime.getRuntime().maxMemory())).append(")")
            .toString();
            // Estimated download times for fixed sizes, for example 512 * 1024L = 524288 bytes,
            // with the result converted from milliseconds to seconds. Without a predictor each
            // entry is empty, but the newlines stay, so the text keeps its line count.
            StringBuilder sb = new StringBuilder()
              .append("NetSpeedTest iterationsDone=").append(mAdaptiveCacheDelegate.dataSource.adaptiveCacheBufferer.getNumberOfIterationsWithBufferingActivity()).append(":\n")
              .append(netSpeedPredictor==null?"":"512kb in "+(netSpeedPredictor.getEstimatedDownloadTimeMS(512 * 1024L) / 1000.0)+"s")
              .append("\n")
              .append(netSpeedPredictor==null?"":"1MB in "+(netSpeedPredictor.getEstimatedDownloadTimeMS(1 * 1024 * 1024L) / 1000.0)+"s")
              .append("\n")
              .append(netSpeedPredictor==null?"":"5MB in "+(netSpeedPredictor.getEstimatedDownloadTimeMS(5 * 1024 * 1024L) / 1000.0)+"s")
              .append("\n")
              .append(netSpeedPredictor==null?"":"25MB in "+(netSpeedPredictor.getEstimatedDownloadTimeMS(25 * 1024 * 1024L) / 1000.0)+"s")
              .append("\n")
              .append(netSpeedPredictor==null?"":"100MB in "+(netSpeedPredictor.getEstimatedDownloadTimeMS(100 * 1024 * 1024L) / 1000.0)+"s")
              .append("\n")
              .append(netSpeedPredictor==null?"":("avg "+String.format("%.4f", netSpeedPredictor.getAvgBytesPerSecond()/(1024d*1024d))+"mb/s"));
            String bufferObservedSpeedTestInfo = sb.toString();
            // During the speed test phase the block is marked "[Running]". Otherwise its header is
            // renamed to "Buffer", since the figures then come from observed buffering.
            String dispSpeedTestInfo = mAdaptiveCacheDelegate.dataSource.bufParams.isSpeedTestPhase? ("\n[Running] "+bufferObservedSpeedTestInfo) : ("\n"+bufferObservedSpeedTestInfo.replace("NetSpeedTest","Buffer"));
            mDebugInfo += dispSpeedTestInfo;
            
            if (mDisplayDebugInfoInOSD) {
                mDebugInfoTextView.setText(mDebugInfo);
            }

            // Checked again because the text building above gives the delegate time to become
            // busy. The callback below checks once more before drawing.
            if(mAdaptiveCacheDelegate.isBusy()) {
                return;
            }
            // The callback runs with the areas freshly filled. It converts each area into
            // inclusive start and end byte positions for the character bar.
            updateCachedAreasAndDo(new Action1<Double>() {
                @Override public void call(Double contentLength) {
                    int nCAreas = mContiguousAreas.size();
                    long[] sPos = new long[nCAreas];
                    long[] ePos = new long[nCAreas];
                    for(int i=0; i<nCAreas; i++) {
                        ArrayList<CacheSpan> cArea = mContiguousAreas.get(i);
                        CacheSpan s = cArea.get(0);
                        CacheSpan e = cArea.get(cArea.size()-1);
                        sPos[i] = s.position;
                        // The end is inclusive: a last span at 1000 with length 500 ends at 1499.
                        ePos[i] = e.position + e.length -1;
                    }
                    if(mAdaptiveCacheDelegate.isBusy()) {
                        return;
                    }
                    // Writes both debug lines in place from the areas, the data source read
                    // position, the nearest sample position and the playback fraction.
                    Util8.getBufferingDebugInfoChars(contentLength, sPos, ePos, mAdaptiveCacheDelegate.dataSource.getReadPosition(),
                      mAdaptiveCacheDelegate.getPositionOfEarliestNearestSampleFrom(mAdaptiveCacheDelegate.getPositionUsClamped(), false), ((double) mAdaptiveCacheDelegate.getExoPlayer().getCurrentPosition())/mAdaptiveCacheDelegate.getExoPlayer().getDuration(),
                      mBufDebugLine1, mBufDebugLine2
                    );
                }
            });
        } catch(Exception e) {
            // Any failure is only printed, so a debug refresh cannot break playback. The unlock
            // below pairs with the successful tryLock at the top of the try.
            e.printStackTrace();
        } finally {
            mAdaptiveCacheDelegate.lock.unlock();
        }
    }

    /**
     * Reads through a data source factory and an MP4 extractors factory that both share the
     * delegate, with events posted on mMainHandler. Load errors are printed and forwarded to the
     * playback listener, and exceptions thrown by the listener are swallowed.
     */
    @Override protected MediaSource createMediaSource(Uri uri, boolean playWhenReady) throws Exception {
        return new ExtractorMediaSource(uri, new AdaptiveCacheDataSourceFactory(getActivity(), mAdaptiveCacheDelegate), new AdaptiveCacheMp4ExtractorsFactory(mAdaptiveCacheDelegate), mMainHandler, new ExtractorMediaSource.EventListener() {
            @Override public void onLoadError(IOException error) {
                error.printStackTrace();
                if(mPlaybackListener!=null) {
                    try {
                        mPlaybackListener.onInternalLoadError(error);
                    } catch (Exception e1) { }
                }
            }
        });
    }

    /** Updates areas with lock. See {@link #updateCachedAreasAndDo(Action1)}
     * @return whether the areas were updated or not (aborted due to lock being busy or other criteria)
     * */
    private boolean updateCachedAreas() {
        return updateCachedAreasAndDo(null);
    }
    
    /** Updates areas with lock. See {@link #updateCachedAreas()}
     * @param doWithLatestValue run with the content length while the areas are updated and the lock is held
     * @return whether the areas were updated or not (aborted due to lock being busy or other criteria)
     * */
    private boolean updateCachedAreasAndDo(Action1<Double> doWithLatestValue) {
        // A cheap check before taking any monitor or lock.
        if(mAdaptiveCacheDelegate.isBusy()) { //initialized check
            return false;
        }
        
        String key;
        double contentLength;
        // Holding the varParams monitor ensures the key and the content length come from the same
        // state. isBusy is checked again inside, so neither value is read halfway through a
        // change.
        synchronized (mAdaptiveCacheDelegate.dataSource.varParams) {
            if(mAdaptiveCacheDelegate.dataSource.varParams.isBusy()) { //double-checked, to get both values atomically read
                return false;
            }
            key = mAdaptiveCacheDelegate.dataSource.varParams.getKey();
            contentLength = mAdaptiveCacheDelegate.dataSource.varParams.getContentLength();
        }
        // Returns false instead of waiting when another thread holds the lock.
        if(!mAdaptiveCacheDelegate.lock.tryLock()) {
            return false;
        }
        try {
            // Checked again after locking, because the delegate may have become busy between the
            // first check and acquiring the lock.
            if (mAdaptiveCacheDelegate.isBusy()) {
                return false;
            }
            
            //first check if cache can be called at all without problems
            SimpleCache cache = mAdaptiveCacheDelegate.getSimpleCache();
            if(cache == null) {
                return false;
            }
            //get areas
            mContiguousAreas.clear();

            Util8.getContiguousCachedAreas(cache, key, mContiguousAreas);

            // The callback runs while the lock is still held, so mContiguousAreas cannot change
            // under it. The content length it receives was read before the lock was taken.
            if(doWithLatestValue != null ) {
                doWithLatestValue.call(contentLength);
            }
            return true;
        } finally {
            mAdaptiveCacheDelegate.lock.unlock();
        }
    }

    @Override
    public boolean load(String contentUri) {
        // Same as the three-argument load, without per-call listeners.
        return load(contentUri, null, null);
    }

    /** prepares or restarts the track last given to load */
    @Override
    public boolean startLoading() {
        // Returns false when nothing has been loaded yet.
        return mContentUri != null && load(mContentUri);
    }

    /** Be aware: The error callback appears when loading and buffer has not successfully stopped */
    public boolean load(final String contentUri, final Runnable loadStartedEventListener, final Action1<Throwable> loadErrorEventListener) {
        // The base class can refuse the load, in which case nothing here changes.
        if(!super.load(contentUri)) {
            return false;
        }
        // Stored before the setup below, so startLoading can retry the URI even if that setup
        // throws.
        mContentUri = contentUri;
        try {
            final Uri uri = Uri.parse(contentUri);
            final SimpleExoPlayer exoPlayer = getSimpleExoPlayer();
            // The current play state is captured before teardown so the new source resumes the
            // same way.
            final boolean playWhenReady = exoPlayer.getPlayWhenReady();
            // A non-null data source means a previous source is attached. It must be abandoned,
            // and its bufferer confirmed stopped, before the delegate can be reset.
            if(mAdaptiveCacheDelegate.dataSource != null) {
                //stop the previous loading first, then start the new one asynchronously
                mAdaptiveCacheDelegate.dataSource.abandon();
                // Runs asynchronously. The method returns true at once, which means only that the
                // load was requested; the listeners report whether it started or failed.
                mAdaptiveCacheDelegate.dataSource.adaptiveCacheBufferer.assureBufferStoppedASync(new Runnable() {
                    @Override public void run() {
                        try {
                            MediaSource newMediaSource = createMediaSource(uri, playWhenReady);
                            mAdaptiveCacheDelegate.initForNewSource(newMediaSource); //reset things, set new content url
                            // If the activity paused while waiting for the stop, the new source
                            // starts paused instead of restoring the earlier play state.
                            if(mActivityPaused) {
                                exoPlayer.setPlayWhenReady(false);
                            } else {
                                exoPlayer.setPlayWhenReady(playWhenReady);
                            }
                            try {
                                mParams.controlListener.onStartedLoading(contentUri);
                            } catch (Exception e1) { }
                            if(loadStartedEventListener != null) {
                                try {
                                    loadStartedEventListener.run();
                                } catch(Exception e1) {}
                            }
                        } catch(Exception e) {
                            // The wrapped error says the old buffering did stop, which separates
                            // it from the failure callback below. Without a per-call error
                            // listener the error is printed.
                            Exception e2 = new Exception("Error during starting load (though previous loading/buffering stopped successfully, if any)", e);
                            try {
                                mParams.controlListener.onLoadError(e2);
                            } catch (Exception e1) { }
                            if(loadErrorEventListener != null ) {
                                try {
                                    loadErrorEventListener.call(e2);
                                } catch(Exception e1) {}
                            } else {
                                e2.printStackTrace();
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override public void call(Throwable error) {
                        // Reached when the previous buffering could not be stopped. The new source
                        // is not created, and both listeners get the wrapped error.
                        Exception e2 = new Exception("Error during starting load (previous loading/buffering could not be stopped)", error);
                        try {
                            mParams.controlListener.onLoadError(e2);
                        } catch (Exception e1) { }
                        if(loadErrorEventListener != null) {
                            try {
                                loadErrorEventListener.call(e2);
                            } catch (Exception e1) { }
                        } else {
                            e2.printStackTrace();
                        }
                    }
                });
                return true;
            } else {
                // With no previous data source, the source is created and started on this thread,
                // without the paused-activity check used on the async path.
                MediaSource newMediaSource = createMediaSource(uri, playWhenReady);
                mAdaptiveCacheDelegate.initForNewSource(newMediaSource); //reset things, set new content url
                exoPlayer.setPlayWhenReady(playWhenReady);
            }

        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        // Reached only on the synchronous path; the async path notifies from its own callback.
        try {
            mParams.controlListener.onStartedLoading(contentUri);
        } catch (Exception e1) { }
        if(loadStartedEventListener != null) {
            try {
                loadStartedEventListener.run();
            } catch(Exception e1) {}
        }
        return true;
    }

    @Override public boolean stopPlaybackAndLoading() {
        if(!super.stopPlaybackAndLoading()) {
            return false;
        }
        
        try {
            // The base class has already stopped at this point. The false return only means no
            // loading was in progress here.
            if(mAdaptiveCacheDelegate.dataSource == null) {
                return false; //no data source attached, not in loading state
            }

            mAdaptiveCacheDelegate.dataSource.abandon();
            mAdaptiveCacheDelegate.dataSource.adaptiveCacheBufferer.assureBufferStoppedASync(new Runnable() {
                @Override public void run() {
                    boolean success = false;
                    try {
                        // Resets the delegate without a source once the bufferer has stopped.
                        mAdaptiveCacheDelegate.initForNewSource(null); //reset things
                        success = true;
                        mParams.controlListener.onStopLoadingSuccess();
                    } catch(Exception e) {
                        Exception e2 = new Exception("Error during starting load: initForNewSource(null) failed", e);
                        e2.printStackTrace();
                        // The success flag is set before the success listener runs. If that
                        // listener throws, the exception is printed but onStopLoadingError is not
                        // called.
                        if(!success) {
                            try {
                                mParams.controlListener.onStopLoadingError(e2);
                            } catch (Exception e1) { }
                        }
                    }
                }
            }, new Action1<Throwable>() {
                @Override public void call(Throwable error) {
                    Exception e2 = new Exception("Error during starting load (previous loading/buffering could not be stopped)", error);
                    e2.printStackTrace();
                    try {
                        mParams.controlListener.onStopLoadingError(e2);
                    } catch (Exception e1) { }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * The fraction is position over duration in microseconds, for example 30,000,000 / 120,000,000
     * = 0.25. If the lock is held elsewhere, the delegate is busy, or reading throws, the base
     * class value is returned instead.
     */
    @Override public double getProgress01() {
        if(mAdaptiveCacheDelegate.lock.tryLock()) {
            boolean valid = false;
            long pos = 0;
            long dur = 0;
            try {
                if(!mAdaptiveCacheDelegate.isBusy()) {
                    pos = mAdaptiveCacheDelegate.getPositionUsClamped();
                    dur = mAdaptiveCacheDelegate.getDurationUs();
                    valid = true;
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                mAdaptiveCacheDelegate.lock.unlock();
            }
            if(valid) {
                return (double) pos / dur;
            }
        }
        return super.getProgress01();
    }

    @Override
    public boolean requestSeek01(final double progress01) {
        try {
            // The delegate decides whether the seek is accepted. The result is reported to the
            // control listener through these callbacks, and listener exceptions are swallowed.
            return mAdaptiveCacheDelegate.requestSeek01(progress01, new Runnable() {
                @Override public void run() {
                    String msg = "Seek successful at " + String.format("%.4f", progress01);
                    Log.e(TAG, msg);
                    try {
                        mParams.controlListener.onSeekRequestAccepted(progress01);
                    } catch (Exception e1) { }
                }
            }, new Action1<Throwable>() {
                @Override public void call(Throwable error) {
                    String msg = "Seek at " + String.format("%.4f", progress01) + " failed with exception " + error;
                    Log.e(TAG, msg);
                    try {
                        mParams.controlListener.onSeekRequestRejected(msg, error);
                    } catch(Exception e3) {}
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public double getBufferLevel01RelativeToDuration() {
        try {
            // If the delegate throws, the base class value is returned.
            return mAdaptiveCacheDelegate.getBuffer01RelativeToDuration();
        } catch(Exception e) {
            e.printStackTrace();
            return super.getBufferLevel01RelativeToDuration();
        }
    }

    /** Indicator for the state of buffer health, -1 means an exception occurred */
    @Override
    public double getNormalizedBufferHealth() {
        try {
            return mAdaptiveCacheDelegate.getNormalizedBufferHealth();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The cache contents are deleted before the base release. An IOException is only printed, so
     * release still goes ahead.
     */
    @Override public void release() {
        Log.d(TAG, "release");

        try {
            if (mCacheDir != null && mCacheDir.exists()) {
                DiskUtil8.deleteContents(mCacheDir);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        super.release();
    }

    public AdaptiveCacheDelegate getAdaptiveCacheDelegate() {
        return mAdaptiveCacheDelegate;
    }

    /**
     * Returns false before initialization or while any link in the chain is missing. The flag is
     * read without taking the lock.
     */
    public boolean isSpeedTestPhase() {
        if (!mInitialized) {
            return false;
        }
        if(mAdaptiveCacheDelegate==null||mAdaptiveCacheDelegate.dataSource==null||mAdaptiveCacheDelegate.dataSource.bufParams==null) {
            return false;
        }
        return mAdaptiveCacheDelegate.dataSource.bufParams.isSpeedTestPhase;
    }

    public int getBuffererIterationsWithBufferingActivity() {
        if (!mInitialized) {
            return -1;
        }
        // tryLock is the last operand, so the lock is taken only when every null check passes. The
        // finally unlock then always matches a successful acquire.
        if (mAdaptiveCacheDelegate == null || mAdaptiveCacheDelegate.dataSource == null || mAdaptiveCacheDelegate.dataSource.bufParams == null || !mAdaptiveCacheDelegate.lock.tryLock()) {
            return -1;
        }
        try {
            // Returns -1 for any unavailable state, including busy, uninitialized, missing parts
            // or an exception, so callers treat every negative value as unknown.
            if(mAdaptiveCacheDelegate.isBusy()) {
                return -1;
            }
            return mAdaptiveCacheDelegate.dataSource.adaptiveCacheBufferer.getNumberOfIterationsWithBufferingActivity();
        } catch(Exception e) {
            return -1;
        } finally {
            mAdaptiveCacheDelegate.lock.unlock();
        }

    }

    /**
     * A one-element array carries the result out of the anonymous callback. The result holds start
     * and end fractions in pairs; for example, with 10,000,000 bytes, an area from 0 to 4,999,999
     * becomes 0.0 and 0.4999999. Returns null when the update was skipped.
     */
    public double[] getBufferedAreas01() {
        final double[][] startEndPairsResult = new double[1][];
        boolean success = updateCachedAreasAndDo(new Action1<Double>() {
            @Override
            public void call(Double contentLength) {
                final int len = mContiguousAreas.size() * 2;
                double[] startEndPairs = new double[len];
                for(int i=0; i<len; i+=2) {
                    int idxContiguousAreas = i/2;
                    ArrayList<CacheSpan> contAr = mContiguousAreas.get(idxContiguousAreas);
                    CacheSpan s = contAr.get(0);
                    CacheSpan e = contAr.get(contAr.size()-1);
                    long pos1 = s.position;
                    long pos2 = e.position + e.length-1;
                    startEndPairs[i] = pos1/contentLength;
                    startEndPairs[i+1] = pos2/contentLength;
                }
                startEndPairsResult[0] = startEndPairs;
            }
        });
        return success? startEndPairsResult[0] : null;
    }

    /**
     * Returns the live array, which later debug updates overwrite in place.
     */
    public char[] getBufDebugLine1() {
        return mBufDebugLine1;
    }

    public char[] getBufDebugLine2() {
        return mBufDebugLine2;
    }
}
