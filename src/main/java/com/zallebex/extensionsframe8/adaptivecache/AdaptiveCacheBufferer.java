package com.zallebex.extensionsframe8.adaptivecache;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.zallebex.extensionsframe8.NetSpeedPredictor;
import com.zallebex.extensionsframe8.Util8;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Owns no lock of its own: the loop thread and its callers meet through the shared param objects,
 * the volatile counters and flags below, and the delegate's lock, which is held for the position
 * update at the end of each iteration.
 */
public class AdaptiveCacheBufferer {

    /**
     * Pause in milliseconds between loop iterations; the playback position and caching targets are
     * re-read after each pause, so this also sets how quickly the loop reacts to seeks.
     */
    private static final int ITERATION_INTERVAL = 500;

    /**
     * Byte cap used in the speed test phase: the ideal cache-ahead fraction is set so that at most
     * this many bytes are cached ahead, e.g. 100 MB remaining gives 25 MB / 100 MB = 0.25, while
     * 10 MB remaining gives 10 MB / 10 MB = 1.0.
     */
    private static final int BYTES_TO_CACHE_AHEAD_IN_FIRST_ITERATION_FOR_NET_SPEED_PREDICTION = 25 * 1024 * 1024;//25 MEGABYTE

    /**
     * Multiplies the estimated download time of the remaining bytes; with a factor above 1 the
     * network is treated as slower than measured, so a larger share is cached ahead.
     */
    private static final float NET_SPEED_SKEPTICISM_FACTOR = 1.58f;

    private static final String TAG = "AdaptiveCacheBufferer";
    /**
     * The four param objects are the very instances held by the delegate's data source, not
     * copies; fields written here, such as bufferHealthy, are read by the delegate and by the
     * blocking wait in requestStartNewBufferLoop.
     */
    private final AdaptiveCacheDataSourceConstantParams constParams;
    private final AdaptiveCacheDataSourceVariableParams varParams;
    private final AdaptiveCacheDataSourceVolatileParams volParams;
    private final AdaptiveCacheDataSourceBufferParams bufParams;
    private final AdaptiveCacheDelegate delegate;
    final boolean log1 = false, log2 = false;
    /**
     * Replaced with a fresh instance whenever a new source is started, sampled once per downloaded
     * area in startAssuringMinBufferProcess, and queried for the per-buffer download time by
     * updatePredictionValues.
     */
    public NetSpeedPredictor netSpeedPredictor;
    /**
     * Assigned in requestStartNewBufferLoop before subscribing; cleared by the loop's own
     * subscriber on completion or error, and by requestStopCurrentBufferLoop.
     */
    private Subscription bufferingObservableSubscription;// non-null while the buffering loop is working or stopping

    /**
     * Needs delegate.dataSource to exist with all four param objects in place, since their
     * references are taken once here and never refreshed.
     */
    public AdaptiveCacheBufferer(AdaptiveCacheDelegate delegate) {
        this.constParams = delegate.dataSource.constParams;
        this.varParams = delegate.dataSource.varParams;
        this.volParams = delegate.dataSource.volParams;
        this.bufParams = delegate.dataSource.bufParams;
        this.delegate = delegate;
    }

    ///<editor-fold desc="synchronization">
    public boolean isWorking() {//if writing to cache
        // Reads the field once so the null check and isUnsubscribed() see the same object even if
        // the loop thread clears the field in between.
        Subscription subscription = bufferingObservableSubscription;
        return subscription != null && !subscription.isUnsubscribed();
    }

    /**
     * True in the window between unsubscribe() and the loop's subscriber clearing the field in
     * onCompleted or onError.
     */
    public boolean isStopping() {//might have died but might also be pending death
        Subscription subscription = bufferingObservableSubscription;
        // Same single read as in isWorking(), for the same reason.
        return subscription != null && subscription.isUnsubscribed();
    }

    public boolean isWorkingOrStopping() {//ie subscription!=null
        return bufferingObservableSubscription != null;
    }
    ///</editor-fold>

    private boolean testing_lastValueOf_ShouldCacheMore;

    /**
     * Counts iterations of the current loop that downloaded something; reset to 0 at each start.
     */
    public int getNumberOfIterationsWithBufferingActivity() {
        return numberOfIterationsWithBufferingActivity;
    }

    /**
     * Volatile because the loop thread writes these while the starting or stopping thread reads
     * them in its wait loops and log lines.
     */
    private volatile int numberOfIterationsWithBufferingActivity;
    private volatile long numberOfIterationsWithORWithoutBufferingActivity;
    /**
     * Set by the loop just before it calls onError, so a blocking requestStartNewBufferLoop stops
     * waiting instead of polling until the loop's subscription is gone.
     */
    private volatile boolean bufferingLoopError;

    /**
     * A loop that has already ended, and so cleared the subscription, leaves nothing to
     * unsubscribe.
     */
    public void requestStopCurrentBufferLoop(boolean synchronously) throws IOException {

        Log.e(TAG, "requestStopCurrentBufferLoop Thread:" + Thread.currentThread().getName() + "; ThreadID=" + Thread.currentThread().getId() + "; will " + (synchronously ? "" : "NOT") + " block until !isWorkingOrStopping");

        // Unsubscribing makes the loop's isUnsubscribed() checks true; the loop then leaves
        // between reads or after its pause, and its subscriber clears the field only if it still
        // holds that subscriber.
        Subscription subscription = bufferingObservableSubscription;
        if (subscription != null) {
            subscription.unsubscribe(); // this will cause onCompleted/onError to be called from the producer thread
        }
        // Marks the buffer unhealthy so the next requestStartNewBufferLoop does not take its
        // already-healthy branch and a blocking start waits for the new loop to fill the cache.
        bufParams.bufferHealthy = false;

        // Polls every 300 ms until the loop has cleared the field. An interrupt while the loop is
        // still active is swallowed and the wait goes on; an interrupt after it has ended just
        // leaves the wait.
        if (synchronously) {
            boolean doubleInterrupted = false;
            long time = System.currentTimeMillis();
            while (isWorkingOrStopping()) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    if (isWorkingOrStopping()) {
                        Log.e(TAG, "assureBufferStoppedSync: interrupted, but isWorkingOrStopping is still true; continuing waiting with Thread.sleep() again w/o throwing exception... TODO see if need to throw interrupted exception instead");
                    } else {
                        doubleInterrupted = true;
                        break;
                    }
                }
            }

            Log.e(TAG, "requestStopCurrentBufferLoop: " + (doubleInterrupted ? "(gracefully interrupted)" : "") + "blocked for " + (System.currentTimeMillis() - time) / 1000f + "s; isWorkingOrStopping=" + isWorkingOrStopping() + "; iterationsWithBufferingActivity=" + numberOfIterationsWithBufferingActivity + "; iterationsWithORWithoutBufferingActivity=" + numberOfIterationsWithORWithoutBufferingActivity);
        }

        // In the non-blocking case this clears the field while the old loop may still be running,
        // which lets a new loop start at once; the old subscriber's identity check then keeps it
        // from clearing the new loop's field.
        bufferingObservableSubscription = null;
    }

    //starts the background buffering loop; if blocking, waits until enough bytes ahead are cached
    public boolean requestStartNewBufferLoop(final boolean blocking, boolean newSource) throws IOException, InterruptedException {

        // Preconditions: with a healthy buffer, only a restart for the same source with no loop
        // present is allowed; with an unhealthy buffer, no loop may be present. Both other cases
        // throw IllegalStateException.
        boolean bufferHealthy = bufParams.bufferHealthy;
        if (bufferHealthy) {
            if (newSource || isWorkingOrStopping()) {
                throw new IllegalStateException("delegate.bufferHealthy== true, but should be false at this stage, because (newSource || isWorkingOrStopping())==true. maybe you didn't call requestStopCurrentBufferLoop()?");
            }
        } else {
            if (isWorkingOrStopping()) {
                throw new IllegalStateException("requestStartNewBufferLoop(): isWorkingOrStopping() (i.e. \"bufferingObservableSubscription != null\") should be false at this point; call requestStopCurrentBufferLoop() before");
            }
        }

        final long contentLength = varParams.getContentLength();

        // Byte position the delegate reports for the sample nearest the clamped playback position,
        // with the flag set as for the sync-sample variant the loop uses; caching ahead is
        // measured from here.
        final long currentPosUs = delegate.getPositionUsClamped();
        final long earliestNearestSamplePos = delegate.getPositionOfEarliestNearestSampleFrom(currentPosUs, true);

        // A healthy buffer without a running loop is accepted only if the last span of the last
        // contiguous area ends exactly at contentLength, e.g. span position 900 and length 100
        // with contentLength 1000; then no loop is started and true is returned.
        if (bufferHealthy) {
            ArrayList<ArrayList<CacheSpan>> cachedAreas = new ArrayList();
            int numContiguousAreas = Util8.getContiguousCachedAreasRange(constParams.cache, varParams.getKey(), -1, earliestNearestSamplePos, cachedAreas);
            if (numContiguousAreas > 0) {
                ArrayList<CacheSpan> lastArea = cachedAreas.get(numContiguousAreas - 1);
                CacheSpan lastHole = lastArea.get(lastArea.size() - 1);
                if ((lastHole.position + lastHole.length) == contentLength) {
                    //all subsequent bytes to end are cached
                    Log.e(TAG, "requestStartNewBufferLoop Thread:" + Thread.currentThread().getName() + "; ThreadID=" + Thread.currentThread().getId() + "; last buffering loop did complete (bufferHealthy=true) and all bytes from earliestNearestSampleSync until end are cached; no need for additional buffering; immediately returning true");
                    return true;
                }
            }
            // Reached when no area is found or the cached run stops short of the end.
            throw new IllegalStateException("delegate.bufferHealthy == true, but !newSource AND !isWorkingOrStopping() AND not all bytes from earliestNearestSampleSync until end are cached (???)");
        }


        // Counters and the error flag belong to one loop, so they are reset before the new one
        // starts and the blocking wait below reads fresh values.
        numberOfIterationsWithBufferingActivity = 0;
        numberOfIterationsWithORWithoutBufferingActivity = 0;
        bufferingLoopError = false;

        Log.e(TAG, "requestStartNewBufferLoop Thread:" + Thread.currentThread().getName() + "; ThreadID=" + Thread.currentThread().getId() + "; newSource=" + newSource + "; " + (blocking ? "; will block until !isWorking or enough bytes will be cached" : ""));

        // Bytes from the sample position to the end of the content, e.g. contentLength 1000 and
        // position 300 give 700.
        final long assumedBytesReadIfSeeked = contentLength - earliestNearestSamplePos;

        boolean isSpeedTestPhase = false;
        // A new source always starts a speed test with a fresh predictor; an existing source tests
        // again only if the ideal fraction still holds the Double.MIN_VALUE marker.
        if (newSource) {
            // init network speed prediction values
            if (netSpeedPredictor != null) {
                netSpeedPredictor = null;
                // Asks the runtime to collect the dropped predictor; the runtime is free to ignore
                // this.
                System.gc();
            }
            netSpeedPredictor = new NetSpeedPredictor();

            isSpeedTestPhase = true;
        } else {
            if (bufParams.idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes == Double.MIN_VALUE/*is unitialized*/) {
                // cur speed unknown; re-calculate it
                isSpeedTestPhase = true;
            }
        }

        if (isSpeedTestPhase) {

            //we shall not until contentLength is reached, but rather until this point; and we will continue caching afterwards
            final long bytesToCacheAheadInFirstIterationForSpeedPrediction = Math.min(assumedBytesReadIfSeeked, BYTES_TO_CACHE_AHEAD_IN_FIRST_ITERATION_FOR_NET_SPEED_PREDICTION);
            // Example: 100 MB left gives min(100, 25) / 100 = 0.25. If no bytes are left, 0.0 / 0
            // yields NaN under double arithmetic.
            bufParams.idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes = ((double) bytesToCacheAheadInFirstIterationForSpeedPrediction /* absolute bytes to cache ahead */) / assumedBytesReadIfSeeked;//relative to remaining bytes factor
        }

        // Published before the loop starts so the delegate knows the first target comes from the
        // speed test cap rather than from measured speed.
        bufParams.isSpeedTestPhase = isSpeedTestPhase;
        // -2 means no byte contiguously cached yet
        bufParams.lastContiguouslyCachedByte = bufParams.lastContiguouslyCachedByteAvailable = -2L;

        // Counted down as the first step of the observable's call(), so the wait below ends only
        // once the loop is running on its io thread.
        final CountDownLatch started = new CountDownLatch(1);
        // Set before subscribing, so a loop that ends at once still clears it; each loop clears
        // only its own subscription, not that of a loop started after an asynchronous stop.
        final Subscriber<ProgressParams> loopSubscriber = new Subscriber<ProgressParams>() {
            @Override
            public void onCompleted() {
                Log.e(TAG, "onCompleted Thread:" + Thread.currentThread().getName() + "; ThreadID=" + Thread.currentThread().getId()
                        + "\nisWorkingOrStopping=" + isWorkingOrStopping() + ""
                        + "\nbufferingObservableSubscription=" + (bufferingObservableSubscription == null ? "null" : "not null")
                        + "\nbufferingObservableSubscription.isUnsub=" + (bufferingObservableSubscription == null ? "n/a" : bufferingObservableSubscription.isUnsubscribed())
                );
                // Clears the field only when it still holds this loop's subscriber, so a newer
                // loop's state survives.
                if (bufferingObservableSubscription == this) {
                    bufferingObservableSubscription = null;
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError Thread:" + Thread.currentThread().getName() + "; ThreadID=" + Thread.currentThread().getId() + "\n");
                e.printStackTrace();
                // Same identity check as in onCompleted; an errored loop counts as stopped once
                // this runs.
                if (bufferingObservableSubscription == this) {
                    bufferingObservableSubscription = null;
                }
            }

            // Progress events carry no data the caller uses; waiters poll bufParams and the
            // counters instead.
            @Override
            public void onNext(ProgressParams progressParams) {
            }
        };
        bufferingObservableSubscription = loopSubscriber;
        // subscribeOn(Schedulers.io()) runs the whole loop on an io thread, so subscribe() returns
        // without waiting for any download.
        getBufferProgressObservable(isSpeedTestPhase, started)
                .subscribeOn(Schedulers.io())
                .subscribe(loopSubscriber);

        // An unsubscribe before the loop has started would cancel it without onCompleted/onError.
        boolean interruptedBeforeStart = false;
        // Waits for the loop to start even across interrupts, because an unsubscribe before then
        // would cancel it silently; the interrupt is remembered and re-raised once the loop runs.
        while (started.getCount() > 0) {
            try {
                started.await();
            } catch (InterruptedException e) {
                interruptedBeforeStart = true;
            }
        }
        if (interruptedBeforeStart) {
            throw new InterruptedException();
        }

        // A non-blocking start reports success as soon as the loop runs, whatever the buffer's
        // state.
        if (!blocking) {
            return true;
        }

        // else, wait until enough data was cached, an error occurred or the loop stopped

        long time = System.currentTimeMillis();
        InterruptedException exc = null;

        // Polls every 200 ms until updateCachingValues marks the buffer healthy, the loop reports
        // an error, or the loop is unsubscribed or has cleared its subscription.
        while (!bufParams.bufferHealthy && !bufferingLoopError && isWorking()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                exc = e;
                break;
            }
        }
        // The result is the health flag at the moment the wait ended, so a loop that stops or
        // fails before filling the buffer yields false.
        bufferHealthy = bufParams.bufferHealthy;

        Log.e(TAG, "requestStartNewBufferLoop: blocked for " + (System.currentTimeMillis() - time) / 1000f + "s; success(=bufferHealthy)=" + bufferHealthy + "; isWorkingOrStopping=" + isWorkingOrStopping() + "; numberOfIterationsWithBufferingActivity=" + numberOfIterationsWithBufferingActivity + "; numberOfIterationsWithORWithoutBufferingActivity=" + numberOfIterationsWithORWithoutBufferingActivity + (bufferingLoopError ? "" : ("; interruptedException=" + (exc == null ? "null" : exc.getMessage()))));

        // The interrupt is re-raised after logging; the loop itself keeps running.
        if (exc != null) {
            throw exc;
        }
        return bufferHealthy;
    }

    /**
     * Each subscription runs call() once as one full buffering loop, which ends only through
     * unsubscription, an error or an exception thrown from within it.
     */
    private Observable<ProgressParams> getBufferProgressObservable(final boolean speedTestPhase, final CountDownLatch started) {

        return Observable.create(
                new Observable.OnSubscribe<ProgressParams>() {
                    @Override
                    public void call(final Subscriber<? super ProgressParams> subscriber) {
                        // Counted down before any check that can throw, so the starting thread's
                        // wait ends even if the loop fails right away.
                        started.countDown();

                        //<editor-fold desc="get required info">

                        synchronized (varParams) {
                            // Checked under the varParams monitor, the same lock used when uri,
                            // key and flags are read for a download.
                            if (varParams.isBusy()) {
                                throw new IllegalStateException("varParams.isBusy()");
                            }
                        }
                        final long contentLength = varParams.getContentLength();
                        // The loop's byte targets and the read-position invariant below are
                        // measured against this length, so an unknown or empty length stops the
                        // loop.
                        if (contentLength <= 0) {
                            throw new IllegalStateException("contentLength=" + contentLength + " (???)");
                        }


                        //</editor-fold>


                        //reuse the same instance of progressParam objects allocated here
                        final ProgressParams progressParams_DoneIteration = new ProgressParams(ProgressLevel.DONE_ITERATION);

                        ///<editor-fold desc="init remBytesAfterEarliestSample & assuredContiguouslyCachedBytes, currentlyContiguouslyCachedBytesAhead">
                        long currentPosUs = delegate.getPositionUsClamped();
                        long durationUs = delegate.getDurationUs();
                        long earliestNearestSyncSamplePos = delegate.getPositionOfEarliestNearestSampleFrom(currentPosUs, true);
                        long earliestNearestSamplePos = delegate.getPositionOfEarliestNearestSampleFrom(currentPosUs, false);
                        // Keeps the plain sample position at or after the sync sample position,
                        // e.g. sync 500 and plain 480 both become 500, so the cache-ahead measures
                        // do not start before the sync point.
                        if (earliestNearestSamplePos < earliestNearestSyncSamplePos) {
                            earliestNearestSamplePos = earliestNearestSyncSamplePos;
                        }

                        ArrayList<ArrayList<CacheSpan>> contiguousCachedAreasArray = new ArrayList();
                        // The first evaluation sets both cached-byte markers and bufferHealthy
                        // before anything is downloaded; the list passed in is scratch storage
                        // that the helpers clear and refill.
                        boolean shouldCacheMore = updateCachingValues(earliestNearestSyncSamplePos, earliestNearestSamplePos, contiguousCachedAreasArray);
                        testing_lastValueOf_ShouldCacheMore = true;
                        Log.e(TAG, "First pre-buffer iteration. remainingMBytesAfterEarliestSample=" + (double) (contentLength - earliestNearestSamplePos) / 1048576.0d + "; remainingMBytesAfterEarliestSampleSync=" + (double) (contentLength - earliestNearestSyncSamplePos) / 1048576.0d);
                        ///</editor-fold>

                        while (!subscriber.isUnsubscribed()) {// check this *first*!

                            boolean bufferingActivity = false;

                            //<editor-fold desc = "if necessary, download as many required bytes as possible ahead">
                            if (shouldCacheMore) {
                                try {

                                    // Both log switches are off here; the result is true when
                                    // unsubscription cut the download short.
                                    boolean unsubscribed = startAssuringMinBufferProcess(subscriber, contiguousCachedAreasArray, earliestNearestSyncSamplePos, earliestNearestSamplePos, false, false);

                                    // After a download both markers must agree;
                                    // startAssuringMinBufferProcess copies one into the other
                                    // after each chunk and after joining a following cached area.
                                    if (bufParams.lastContiguouslyCachedByte != bufParams.lastContiguouslyCachedByteAvailable) {
                                        throw new IllegalStateException("lastContiguouslyCachedByte=" + bufParams.lastContiguouslyCachedByte + " != lastContiguouslyCachedByteAvailable=" + bufParams.lastContiguouslyCachedByteAvailable);
                                    }

                                    if (unsubscribed) {
                                        break;
                                    }

                                    // is seeking?
                                    boolean isSeeking = delegate.getPositionOfEarliestNearestSampleFrom(delegate.getPositionUsClamped(), true) != earliestNearestSyncSamplePos;

                                    if (!isSeeking) {
                                        // After a full download from an unchanged position, the
                                        // bytes cached ahead must reach the delegate's ideal and
                                        // achievable amount, or IllegalStateException is thrown.
                                        final long idealResolved = delegate.getIdealAndAchievableNumberOfBytesToCacheAhead(earliestNearestSyncSamplePos);
                                        final long actual = delegate.getBytesCachedAhead(earliestNearestSyncSamplePos, true);
                                        //sanity check
                                        if (actual < idealResolved) {
                                            throw new IllegalStateException("Problem: actual=" + actual + " < idealResolved=" + idealResolved + ". Details:\n" +
                                                    " lastCh " + bufParams.lastContiguouslyCachedByte + "\n" +
                                                    " earliestNearestSamplePos " + earliestNearestSamplePos + "\n" +
                                                    " earliestNearestSyncSamplePos " + earliestNearestSyncSamplePos + "\n" +
                                                    " contiguousAreasArray 1st start " + (contiguousCachedAreasArray.size() > 0 ? contiguousCachedAreasArray.get(0).get(0).position : "(empty)") + "\n" +
                                                    " contiguousAreasArray 1st end " + (contiguousCachedAreasArray.size() > 0 ? (contiguousCachedAreasArray.get(0).get(0).position + contiguousCachedAreasArray.get(0).get(0).length - 1) : "(empty)") + ""
                                            );
                                        }
                                    }

                                    // Marks this iteration as one with downloads, so its timings
                                    // feed updatePredictionValues below.
                                    subscriber.onNext(progressParams_DoneIteration);
                                    bufferingActivity = true;

                                } catch (IOException e) {
                                    // The flag is set before onError so a blocking start sees it;
                                    // returning here skips onCompleted, and onError clears the
                                    // subscription field.
                                    bufferingLoopError = true;
                                    subscriber.onError(e);
                                    return;
                                }
                            }
                            //</editor-fold>


                            // wait a bit before the next iteration
                            try {
                                // Pause between iterations. An interrupt after unsubscription ends
                                // the loop normally; any other interrupt is reported as an
                                // IOException through onError.
                                Thread.sleep(ITERATION_INTERVAL);
                            } catch (InterruptedException e) {
                                if (subscriber.isUnsubscribed()) {
                                    break;
                                }
                                IOException ioEx = new IOException(e);
                                bufferingLoopError = true;
                                subscriber.onError(ioEx);
                                return;
                            }


                            try {

                                long bRemWhenEndingAssurance, rPosWhenEndingAssurance;
                                // Read position and bytes remaining are read together under the
                                // volParams monitor so they form one consistent pair.
                                synchronized (volParams) {
                                    rPosWhenEndingAssurance = volParams.getReadPosition();
                                    bRemWhenEndingAssurance = volParams.getBytesRemaining();
                                }
                                // Invariant: read position plus bytes remaining equals
                                // contentLength, e.g. 300 + 700 = 1000; any other sum throws.
                                if ((rPosWhenEndingAssurance + bRemWhenEndingAssurance) != contentLength) {
                                    throw new IllegalStateException("rPos " + rPosWhenEndingAssurance + "+ bRem" + bRemWhenEndingAssurance + "=" + (rPosWhenEndingAssurance + bRemWhenEndingAssurance) + "( != contentLength. contentLength is bigger by " + (contentLength - (rPosWhenEndingAssurance + bRemWhenEndingAssurance)));
                                }

                                try {
                                    // The delegate's lock is held while positions are re-read and
                                    // bufParams is updated, so the delegate does not see a
                                    // half-updated state.
                                    delegate.lock.lock();


                                    // the current playing position might point to a different sample by now; update it
                                    currentPosUs = delegate.getPositionUsClamped();
                                    earliestNearestSyncSamplePos = delegate.getPositionOfEarliestNearestSampleFrom(currentPosUs, true);

                                    earliestNearestSamplePos = delegate.getPositionOfEarliestNearestSampleFrom(currentPosUs, false);
                                    if (earliestNearestSamplePos < earliestNearestSyncSamplePos) {
                                        earliestNearestSamplePos = earliestNearestSyncSamplePos;
                                    }


                                    // After an iteration with downloads, the ideal fraction is
                                    // recomputed from measured speed; an iteration without
                                    // downloads ends the speed test phase.
                                    if (!subscriber.isUnsubscribed()) {
                                        if (bufferingActivity) {
                                            updatePredictionValues(durationUs, currentPosUs, earliestNearestSamplePos, contentLength);
                                        } else {
                                            bufParams.isSpeedTestPhase = false;
                                        }
                                    }
                                    if (!subscriber.isUnsubscribed()) {
                                        // Recomputes the markers and bufferHealthy for the
                                        // position just read; the result decides whether the next
                                        // iteration downloads.
                                        shouldCacheMore = updateCachingValues(earliestNearestSyncSamplePos, earliestNearestSamplePos, contiguousCachedAreasArray);
                                    }

                                    // Both counters exist only for the log lines of the start and
                                    // stop methods.
                                    numberOfIterationsWithORWithoutBufferingActivity++;
                                    if (bufferingActivity) {
                                        numberOfIterationsWithBufferingActivity++;
                                    }

                                } finally {
                                    delegate.lock.unlock();
                                }
                            } catch (IOException e) {
                                // updatePredictionValues is declared to throw IOException; this
                                // path ends the loop through onError like the others.
                                bufferingLoopError = true;
                                subscriber.onError(e);
                                return;
                            }
                        }

                        // Reached only after unsubscription; onCompleted then clears the
                        // subscription field.
                        subscriber.onCompleted();


                    }
                }
        );
    }



    /**
     * Sets the fraction of remaining bytes to cache ahead so that, with skepticism added, the
     * download of the remainder can keep up with playback. Example with a 5 MB buffer filled in
     * 2000 ms: 50 MB left is 10 fills, 20000 ms, times 1.58 is 31600 ms; with 20 s of playback
     * left the fraction is 1 - 20000 / 31600 ≈ 0.367, about 18.3 MB.
     */
    private void updatePredictionValues(long totalDurationUs, long currentPosUs, long earliestNearestSamplePos, long contentLength) throws IOException {
        long remainingBytesAfterCurPos = contentLength - earliestNearestSamplePos;
        if (remainingBytesAfterCurPos > 0) {

            //SPEED PREDICTION CALCULATION
            int downloadTimeMillis = netSpeedPredictor.getEstimatedDownloadTimeMS(AdaptiveCacheDelegate.DOWNLOAD_BUFFER);
            // Both 0 and -1 are rejected: a zero estimate would make the later ratio infinite, and
            // -1 is treated as having no speed data yet.
            if (downloadTimeMillis == 0) {
                throw new IllegalStateException("getEstimatedDownloadTimeMS returned 0 for remainingBytesAfterCurPos=" + remainingBytesAfterCurPos);
            } else if (downloadTimeMillis == -1) {
                throw new IllegalStateException("delegate.bufferHealthy shouldn't be set to true before acquiring network speed data");
            }

            // how many 5 MB download buffers the remaining bytes would fill
            double numTimesDownloadBufferWouldBeFilled = (double) remainingBytesAfterCurPos / AdaptiveCacheDelegate.DOWNLOAD_BUFFER;
            // The product is in milliseconds, since downloadTimeMillis is, and the cast to long
            // drops the fraction.
            long remainingBytesAfterCurPosDLTimeS = (long) (numTimesDownloadBufferWouldBeFilled * downloadTimeMillis);
            double remainingBytesAfterCurPosDLTimeSSkepticismIncluded = remainingBytesAfterCurPosDLTimeS * NET_SPEED_SKEPTICISM_FACTOR;

            long remUs = totalDurationUs - currentPosUs;
            // When downloading would be faster than playback, the ratio exceeds 1 and the fraction
            // turns negative, e.g. 1 - 20000 / 10000 = -1; what that means as a byte count is left
            // to the delegate.
            if (remUs != 0) {
                //we're not at the end of the vid
                double downloadAheadPercentDesired = ((double) 1) - ((((double) remUs / 1000) / (remainingBytesAfterCurPosDLTimeSSkepticismIncluded)));
                // relative to remaining bytes
                long mbytesToDownloadAhead = (long) (((double) remainingBytesAfterCurPos) * downloadAheadPercentDesired);


                // The fraction is stored only when it changed, and the log entry is written only
                // then.
                if (downloadAheadPercentDesired != bufParams.idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes) {

                    //update values
                    bufParams.idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes = downloadAheadPercentDesired;
                    // Resolved only for the log line; the delegate derives its byte target from
                    // the fraction stored just above.
                    long resolved = delegate.getIdealAndAchievableNumberOfBytesToCacheAhead(earliestNearestSamplePos);

                    Log.e(TAG,
                            "updated mbytesToDownloadAhead=" + String.format("%.5f", (double) mbytesToDownloadAhead / 1048576) + ((mbytesToDownloadAhead == resolved) ? "" : ("; resolved to " + ((double) resolved / 1048576)))
                                    + ""
                                    + "\n lastCMByte=" + Util8.toMB(bufParams.lastContiguouslyCachedByte, 3) + ""
                                    + "\n lastCMByteAvail=" + Util8.toMB(bufParams.lastContiguouslyCachedByteAvailable, 3) + ""
                                    + "\n earliestNearestSamplePosMB=" + Util8.toMB(earliestNearestSamplePos, 3) + ""
                                    + "\n remainingMBAfterCurPos=" + String.format("%.5f", (double) remainingBytesAfterCurPos / 1048576) + ""
                                    + "\n remainingSAfterCurPos=" + String.format("%.5f", (double) remUs / 1000000) + ""
                                    + "\n dl buffer size=" + String.format("%.5fmb", ((double) 5)) + ""
                                    + "\n timesDownloadBufferWouldBeFilled=" + String.format("%.5f", numTimesDownloadBufferWouldBeFilled) + ""
                                    + "\n timeToFillDownloadBuffer=" + String.format("%.5fs", ((double) downloadTimeMillis) / 1000) + ""
                                    + "\n remainingBytesAfterCurPosDLTimeS=" + String.format("%.5f", ((double) remainingBytesAfterCurPosDLTimeS) / 1000) + ""
                                    + "\n remainingBytesAfterCurPosDLTimeSSkepticismIncluded=" + String.format("%.5f", remainingBytesAfterCurPosDLTimeSSkepticismIncluded / 1000) + ""
                                    + "\n toDownloadAhead01=" + String.format("%.5f", downloadAheadPercentDesired) + ""
                    );
                }

            } else {
                //set to 0, as otherwise would remain to whatever higher it was before
                bufParams.idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes = 0;
                // At the end of the duration nothing more needs caching ahead.
                Log.e(TAG, "remainingUsAfterCurPos=" + remUs + ". No need for pre-buffer.");
            }

        } else {
            Log.e(TAG, "no remainingBytesAfterCurPos(got remainingBytesAfterCurPos=" + remainingBytesAfterCurPos + ")");
        }
    }

    /**
     * Recomputes the end of the contiguous cached run from the sync sample, stores it in both
     * markers, and compares bytes cached ahead with the ideal amount. Example: ideal 20 MB and 12
     * MB cached gives 8 MB unmet, so the result is true and bufferHealthy becomes false; 0 or less
     * unmet makes the buffer healthy.
     */
    private boolean updateCachingValues(long earliestNearestSyncSamplePos, long earliestNearestSamplePos, ArrayList<ArrayList<CacheSpan>> contiguousCachedAreasArray) {

        contiguousCachedAreasArray.clear();
        // Refills the caller's list, which the next startAssuringMinBufferProcess call clears and
        // refills again.
        final int numContiguousAreas = Util8.getContiguousCachedAreasRange(constParams.cache, varParams.getKey(), -1L, earliestNearestSyncSamplePos, contiguousCachedAreasArray);

        // -2 means no byte contiguously cached from earliestNearestSyncSamplePos on
        long lastContiguouslyCachedByte;
        if (numContiguousAreas > 0) {

            ArrayList<CacheSpan> lastContiguousArea = contiguousCachedAreasArray.get(numContiguousAreas - 1);
            CacheSpan lastCachedSubArea = lastContiguousArea.get(lastContiguousArea.size() - 1);
            // Inclusive last byte of the last span, e.g. position 1000 and length 500 give 1499.
            lastContiguouslyCachedByte = lastCachedSubArea.position + lastCachedSubArea.length - 1;
            // A cached run ending before the sync sample does not count, so the marker falls back
            // to -2.
            if (lastContiguouslyCachedByte < earliestNearestSyncSamplePos) {
                lastContiguouslyCachedByte = -2L;
            }

        } else {
            lastContiguouslyCachedByte = -2L;
        }
        // Both markers are set to the same value, which is what the loop checks after each
        // download.
        bufParams.lastContiguouslyCachedByteAvailable = bufParams.lastContiguouslyCachedByte = lastContiguouslyCachedByte;

        long unmetMax = delegate.getIdealAndAchievableNumberOfBytesToCacheAhead(earliestNearestSamplePos)
                -
                delegate.getBytesCachedAhead(earliestNearestSamplePos,
                        true);

        final boolean shouldCacheMore = unmetMax > 0;
        bufParams.bufferHealthy = !shouldCacheMore;

        testing_lastValueOf_ShouldCacheMore = shouldCacheMore;

        return shouldCacheMore;
    }

    // returns true if the subscriber unsubscribed
    private boolean startAssuringMinBufferProcess(final Subscriber<? super ProgressParams> subscriber, final ArrayList<ArrayList<CacheSpan>> contiguousCachedAreasArray, final long earliestNearestSyncSamplePos, final long earliestNearestSamplePos, boolean enable_info_log, boolean enable_read_log) throws IOException {

        //<editor-fold desc="initialize values and declare all variables">
        final Uri uri;
        final String key;
        final int flags;
        // uri, key and flags are read in one block under the varParams monitor, so every chunk of
        // this call uses the same source.
        synchronized (varParams) {
            uri = varParams.getUri();
            key = varParams.getKey();
            flags = varParams.getFlags();
        }
        // With no uri there is nothing to fetch; the IOException ends the loop through onError.
        if (uri == null) {
            throw new IOException("harmless exception");
        }
        if (enable_info_log) {
            Log.e(TAG, "startAssuringMinBufferProcess:" + varParams.getUri());
        }

        // Inclusive last byte the current target asks for, as estimated by the delegate from the
        // sample position.
        long cur_lastByteToCache = delegate.getCurrentlyEstimatedLastByteToCache(earliestNearestSamplePos);
        long cur_firstByteToCache;
        long length_uncached;

        // (start, length) of each uncached area to download
        ArrayList<Pair<Long, Long>> holesToCacheInfoList = new ArrayList();

        // With no contiguous run (-2), caching begins at the sync sample; otherwise at the byte
        // right after the run.
        if (bufParams.lastContiguouslyCachedByte == -2L) {
            cur_firstByteToCache = earliestNearestSyncSamplePos;
        } else {
            cur_firstByteToCache = bufParams.lastContiguouslyCachedByte + 1;
        }

        //</editor-fold>

        // fill in cached areas
        contiguousCachedAreasArray.clear();
        // Refills the scratch list with cached areas up to the last byte to cache; the check below
        // requires that the first area begins after cur_firstByteToCache.
        int numContiguousAreas = Util8.getContiguousCachedAreasRange(constParams.cache, key, cur_firstByteToCache - 1, cur_lastByteToCache, contiguousCachedAreasArray);
        if (enable_info_log) {
            Log.e(TAG, "-earliestNearestSamplePos=" + earliestNearestSamplePos + "; earliestNearestSyncSamplePos" + earliestNearestSyncSamplePos + "; numContiguousAreas" + numContiguousAreas);
        }

        //<editor-fold desc="gatherAllHolesToCache">

        // add areas to cache
        length_uncached = cur_lastByteToCache - cur_firstByteToCache + 1;


        if (contiguousCachedAreasArray.size() > 0) {

            long start, end, size;
            ArrayList<CacheSpan> contiguousCachedAreaSubAreas;

            ArrayList<CacheSpan> contiguousArea_0 = contiguousCachedAreasArray.get(0);
            // The first byte to cache is uncached by construction, so a cached area starting at or
            // before it means the cache changed under the loop.
            if (contiguousArea_0.get(0).position <= cur_firstByteToCache) {
                throw new IllegalStateException("the start of first ch area (" + contiguousArea_0.get(0).position + ") should be AFTER cur_firstByteToCache=" + cur_firstByteToCache);
            }

            for (int curArea = 0; curArea < numContiguousAreas; curArea++) {
                contiguousCachedAreaSubAreas = contiguousCachedAreasArray.get(curArea);
                int numSubAreas = contiguousCachedAreaSubAreas.size();
                long size_of_uncached;

                CacheSpan firstSubArea = contiguousCachedAreaSubAreas.get(0);
                CacheSpan lastSubArea = contiguousCachedAreaSubAreas.get(numSubAreas - 1);

                start = firstSubArea.position;
                end = (lastSubArea.position + lastSubArea.length - 1);
                // The hole runs from the current start to the area's first byte, e.g. start 100
                // and area start 150 give the hole (100, 50).
                size_of_uncached = start - cur_firstByteToCache;
                if (size_of_uncached <= 0) {
                    throw new IllegalStateException("gapSize=" + (size_of_uncached) + " (???) Should be > 0");
                }
                holesToCacheInfoList.add(new Pair<Long, Long>(cur_firstByteToCache, size_of_uncached));

                // If the area ends before the target, the next hole starts after it; otherwise no
                // tail is left to download.
                if (end < cur_lastByteToCache) {
                    cur_firstByteToCache = end + 1;
                    length_uncached = (cur_lastByteToCache - cur_firstByteToCache) + 1;
                } else {
                    // the cached area reaches the last byte to cache
                    length_uncached = 0;
                }

                if (enable_info_log) {
                    Log.e(TAG, "lastByteToCache=" + cur_lastByteToCache);
                }
                if (enable_info_log) {
                    Log.e(TAG, "--C.area " + (curArea + 1) + "/" + numContiguousAreas + "\n---startB=" + (start) + "(" + (start / 1048576f) + "MB)\n---endB=" + (end) + "(" + (end / 1048576f) + "MB)\n---siz=" + (size = (end - start)) + "(" + (size / 1048576f) + "MB)");
                }
            }
        }

        // check boundary case
        if (length_uncached > 0) {
            holesToCacheInfoList.add(new Pair<Long, Long>(cur_firstByteToCache, length_uncached));
        }


        //</editor-fold>

        int numAreasToCache = holesToCacheInfoList.size();
        if (enable_info_log) {
            Log.e(TAG, "-numAreasToCache=" + numAreasToCache + ":");
        }

        // At least one hole is expected, since the loop calls this only when bytes ahead are
        // missing.
        if (numAreasToCache == 0) {
            throw new IllegalStateException("numAreasToCache=0 (???)");
        }

        long holeByteStart, holeByteSize;
        long holeByteEnd;
        // Stays -1 only if no hole is processed; a successful run must leave it above 0.
        long lastContiguouslyCachedByte = -1L;
        ProgressParams progressParams_FilledHoleInArea = new ProgressParams(ProgressLevel.FILLED_HOLE_IN_AREA, null, 0, 0);
        ProgressParams progressParams_FilledAreaInIteration = new ProgressParams(ProgressLevel.FILLED_AREA_IN_ITERATION, null, 0, 0);
        int areaNum = 0;
        boolean unsubscribed = false;
        boolean ioExceptionOccured = false;
        boolean endOfStreamReached = false;

        for (Pair<Long, Long> holePair : holesToCacheInfoList) {

            // Built only for the error message when a span cannot be locked.
            final DataSpec areaDataSpec = new DataSpec(uri, holePair.first, holePair.second, key, flags);
            holeByteStart = holePair.first;
            holeByteSize = holePair.second;
            holeByteEnd = holePair.first + holePair.second - 1;
            // One byte before the hole so that adding each read count gives the inclusive last
            // cached byte, e.g. start 800 and 200 bytes read give 799 + 200 = 999.
            lastContiguouslyCachedByte = holePair.first - 1;// set this to one byte *before* start

            areaNum++;//1-based display
            // holes of at most 5 MB each
            int numHoles = (int) (holeByteSize / AdaptiveCacheDelegate.DOWNLOAD_BUFFER) + ((holeByteSize % AdaptiveCacheDelegate.DOWNLOAD_BUFFER == 0) ? 0 : 1);

            if (enable_info_log) {
                Log.e(TAG, "--Now.Downloading.area " + areaNum + "/" + numAreasToCache + ":\n---startB=" + holePair.first + "(" + (holePair.first / 1048576f) + "MB)\n---endB=" + (holePair.first + holeByteSize - 1) + "(" + ((holePair.first + holeByteSize - 1) / 1048576f) + "MB)\n---siz=" + holeByteSize + "(" + (holeByteSize / 1048576f) + "MB)\n---numHolesToCreate=" + numHoles);
            }

            // Sampling brackets one whole hole; registerSample gets the running byte total of that
            // hole.
            if (netSpeedPredictor != null) {
                netSpeedPredictor.startSampling();
            }

            ///<editor-fold desc="download all subareas">

            ArrayList<CacheSpan> cacheSpans = new ArrayList();
            ArrayList<Pair<Long, Long>> holesToCache = new ArrayList();

            int totalBytesDownloaded = 0;

            // split the area into holes of at most 5 MB
            for (int hole = 0; hole < numHoles; hole++) {
                // Chunk start and size, e.g. the third chunk of that 12 MB hole starts at 10 MB
                // and is 2 MB long; the size fits in an int since it never exceeds
                // DOWNLOAD_BUFFER.
                long holePos = holeByteStart + ((long) AdaptiveCacheDelegate.DOWNLOAD_BUFFER * hole);
                int currentHoleSize = (int) Math.min(AdaptiveCacheDelegate.DOWNLOAD_BUFFER, holeByteEnd - holePos + 1);

                final DataSpec holeDataSpec = new DataSpec(uri, holePos, currentHoleSize, key, flags);

                // Checked before taking the span lock, so a stop does not wait on a lock for a
                // chunk that will not be downloaded.
                if (subscriber.isUnsubscribed()) {
                    if (enable_info_log) {
                        Log.e(TAG, "--subscriber unsubscribed before starting to download " + "current area (before acquiring lock on span with cache.startReadWrite); prematurely stopping current caching process.");
                    }
                    unsubscribed = true;
                    break;
                }

                //<editor-fold desc="lock the hole for read/write">
                try {
                    // released with constParams.cache.releaseHoleSpan() below
                    bufParams.lockedSpan = constParams.cache.startReadWrite(key, holePos);

                } catch (InterruptedException e) {
                    if (enable_info_log) {
                        Log.e(TAG, "--cannot obtain write lock for hole " + hole + "/" + numHoles + "; prematurely stopping current caching process.");
                    }
                    (new IOException("Cannot start cache for read/write for hole " + hole + "/" + numHoles + " for area" + areaDataSpec)).printStackTrace();
                    ioExceptionOccured = true;
                    break;
                }
                //</editor-fold>

                //<editor-fold desc="open the write data source">
                boolean opened = false;
                try {
                    // A failed open is recorded but the span is still released below.
                    constParams.cacheWriteDataSource.open(holeDataSpec);
                    opened = true;
                } catch (IOException e) {
                    if (enable_info_log) {
                        Log.e(TAG, "--cannot cacheWriteDataSource.open() for hole " + hole + "/" + numHoles + "; prematurely stopping current caching process.");
                    }
                    e.printStackTrace();
                    ioExceptionOccured = true;
                }
                //</editor-fold>

                if (opened) {
                    // A successful open is followed by close() whatever happens during the reads.
                    int bytesToReadNow = currentHoleSize;
                    int bytesReadFromCurrentHole = 0;
                    try {
                        //<editor-fold desc="catches unsubscribed, & check at the end too">
                        while (bytesToReadNow > 0) {

                            if (subscriber.isUnsubscribed()) {
                                unsubscribed = true;
                                break;
                            }

                            // Bytes land in cacheAheadBuffer at the running offset, so that buffer
                            // must hold at least currentHoleSize bytes.
                            int bytesRead = constParams.cacheWriteDataSource.read(constParams.cacheAheadBuffer, bytesReadFromCurrentHole, bytesToReadNow);
                            if (subscriber.isUnsubscribed()) {
                                unsubscribed = true;
                                break;
                            }
                            // End of input while bytes are still due leaves bytesToReadNow above
                            // 0, which leads to the IOException below and stops the chunk loop.
                            if (bytesRead == C.RESULT_END_OF_INPUT) {// -1
                                if (enable_info_log) {
                                    Log.e(TAG, "----read == C.RESULT_END_OF_INPUT");
                                }
                                endOfStreamReached = true;
                                break;
                            }

                            bytesToReadNow -= bytesRead;

                            lastContiguouslyCachedByte += bytesRead;
                            // Published after every read so the delegate sees the cached run grow
                            // while the chunk is still downloading.
                            bufParams.lastContiguouslyCachedByte = lastContiguouslyCachedByte;

                            //update offset
                            bytesReadFromCurrentHole += bytesRead;
                            totalBytesDownloaded += bytesRead;
                            if (netSpeedPredictor != null) {
                                // Passes the hole's running byte total, not the size of this read.
                                netSpeedPredictor.registerSample(totalBytesDownloaded);
                            }
                        }//end while bytes to read

                        // The available marker catches up only once the read loop ends, including
                        // after a stop mid-chunk.
                        bufParams.lastContiguouslyCachedByteAvailable = bufParams.lastContiguouslyCachedByte;

                        String holeProgress = Util8.toMB(currentHoleSize - bytesToReadNow, 3) + "/" + Util8.toMB((long) currentHoleSize, 3) + "MB)";
                        String areaProgress = "\n-----lastCMByte=" + Util8.toMB(lastContiguouslyCachedByte, 3) + "; area dl progress " + Util8.toMB(totalBytesDownloaded, 1) + "/" + Util8.toMB(holeByteSize, 1) + "mb (" + Util8.toPercent(totalBytesDownloaded, holeByteSize) + ")";

                        if (unsubscribed) {
                            if (enable_info_log) {
                                Log.e(TAG, "----subscriber unsubscribed before attempting to download at " + holeProgress + areaProgress + "\nfor current area; closing write data source & prematurely stopping current caching process.");
                            }
                        } else {
                            if (endOfStreamReached) {
                                if (enable_info_log) {
                                    Log.e(TAG, "----" + (bytesToReadNow == 0 ? "" : "UNEXPECTED") + " end of input at  " + holeProgress + areaProgress + "\nfor current area; closing write data source & releasing holespan.");
                                }
                            } else if (enable_info_log && enable_read_log) {
                                Log.e(TAG, "----read " + holeProgress + areaProgress);
                            }
                            // A negative count means the source returned more bytes than asked
                            // for.
                            if (bytesToReadNow < 0) {
                                if (enable_info_log) {
                                    Log.e(TAG, "wtf remToReadCurHole < 0; read more than needed. remToReadCurHole=" + bytesToReadNow);
                                }
                                throw new IOException("wtf remToReadCurHole < 0; read more than needed. remToReadCurHole=" + bytesToReadNow);
                            }
                            if (bytesToReadNow > 0) {
                                if (enable_info_log) {
                                    Log.e(TAG, "Did not finish to read entire stream: " + bytesToReadNow + " more bytes were needed");
                                }
                                throw new IOException("Did not finish to read entire stream: " + bytesToReadNow + " more bytes were needed");
                            }
                            // A stop right after a full chunk is treated as a stop, so no progress
                            // event follows.
                            if (subscriber.isUnsubscribed()) {
                                if (enable_info_log) {
                                    Log.e(TAG, "----subscriber unsubscribed just after downloaded and filled the current hole " + hole + "/" + numHoles + ". Not calling onNext");
                                }
                                unsubscribed = true;
                            }
                        }
                        //</editor-fold>
                    } catch (IOException e) {
                        e.printStackTrace();
                        ioExceptionOccured = true;
                    }

                    //<editor-fold desc="close the write data source">
                    try {
                        // Close failures are recorded like read failures and make the call end in
                        // an IOException.
                        constParams.cacheWriteDataSource.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        ioExceptionOccured = true;
                    }
                    //</editor-fold>
                }

                // release span
                try {
                    // Runs whenever startReadWrite succeeded, even if opening or reading failed,
                    // so no chunk span stays locked; lockedSpan is cleared afterwards.
                    constParams.cache.releaseHoleSpan(bufParams.lockedSpan);
                } catch (Exception e) {
                    IOException ioExc = new IOException(e);
                    ioExc.printStackTrace();
                    ioExceptionOccured = true;
                }
                bufParams.lockedSpan = null;

                // Stop, error and end of input each end the chunk loop; otherwise one progress
                // event is sent per chunk.
                unsubscribed = unsubscribed || subscriber.isUnsubscribed();
                if (unsubscribed || ioExceptionOccured || endOfStreamReached) {
                    break;
                }
                subscriber.onNext(progressParams_FilledHoleInArea);
            }
            ///</editor-fold>


            if (netSpeedPredictor != null) {
                // Sampling stops for each hole, even when the loop is about to break.
                netSpeedPredictor.stopSampling();
            }
            unsubscribed = unsubscribed || subscriber.isUnsubscribed();
            if (unsubscribed || ioExceptionOccured || endOfStreamReached) {
                break;
            }
            subscriber.onNext(progressParams_FilledAreaInIteration);
        }

        // A stop takes precedence: a run cut short reports true even if an IO error was also
        // recorded; otherwise any recorded error becomes one IOException.
        if (unsubscribed || subscriber.isUnsubscribed()) {
            return true;
        } else if (ioExceptionOccured) {
            throw new IOException("One or more io exceptions was thrown; check logs");
        } else {
            // On success the local marker is the last byte of the last hole, which must match the
            // shared marker.
            if (lastContiguouslyCachedByte <= 0) {
                throw new IllegalStateException("local_var_lastContiguouslyCachedByte=" + lastContiguouslyCachedByte + " (???)");
            }
            if (bufParams.lastContiguouslyCachedByte != lastContiguouslyCachedByte) {
                throw new IllegalStateException("at the end of (successful) startAssuringMinBufferProcess: bufParams.lastContiguouslyCachedByte=" + bufParams.lastContiguouslyCachedByte + " != local_var_lastContiguouslyCachedByte=" + lastContiguouslyCachedByte + " (???)");
            }

            // the newly cached bytes may join an already cached area that follows them
            contiguousCachedAreasArray.clear();
            // The newly filled hole may touch a cached area that follows; if that area starts at
            // or before the next byte, both markers move to its end, e.g. filled up to 999 with
            // 1000 to 1999 cached gives 1999.
            int numFollowingAreas = Util8.getContiguousCachedAreasRange(constParams.cache, key, lastContiguouslyCachedByte, -1L, contiguousCachedAreasArray);
            if (numFollowingAreas > 0) {
                ArrayList<CacheSpan> area_0 = contiguousCachedAreasArray.get(0);
                if (area_0.get(0).position <= lastContiguouslyCachedByte + 1) {
                    CacheSpan lastCachedSubArea = area_0.get(area_0.size() - 1);
                    final long endByteOfNewlyCreatedCChArea = lastCachedSubArea.position + lastCachedSubArea.length - 1;

                    Log.e(TAG, "endByteOfNewlyCreatedCChArea=" + endByteOfNewlyCreatedCChArea + " != local_var_lastContiguouslyCachedByte=" + lastContiguouslyCachedByte + "; setting bufParams.lastContiguouslyCachedByte to the first value instead");
                    bufParams.lastContiguouslyCachedByte = endByteOfNewlyCreatedCChArea;
                    bufParams.lastContiguouslyCachedByteAvailable = bufParams.lastContiguouslyCachedByte;
                }
            }
        }

        // After a successful run this is false unless a stop arrived during the final checks.
        return unsubscribed || subscriber.isUnsubscribed();
    }


    /**
     * Stops the buffering loop on an io thread, then calls onDone or onError on the calling thread's looper if it has one.
     */
    public void assureBufferStoppedASync(final Runnable onDone, final Action1<Throwable> onError) throws Exception {
        // The calling thread's looper is captured before the work moves to an io thread; without a
        // looper, callbacks run on whichever thread delivers them.
        final Handler[] callingThreadHandler = new Handler[1];
        if (Looper.myLooper() != null) {
            callingThreadHandler[0] = new Handler(Looper.myLooper());
        }
        // A one-element array lets the observer reach the subscription assigned after subscribe()
        // returns; if the callbacks arrive first the slot is still null and the unsubscribe is
        // skipped.
        final Subscription[] subscription = new Subscription[1];
        subscription[0] =
                Observable.fromCallable(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        Log.e(TAG, "assureBufferStoppedASync call " + Util8.getThreadString());
                        assureBufferStoppedSync();
                        return null;
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.from(new Executor() {
                            @Override
                            public void execute(Runnable command) {
                                // Posting to the captured handler moves onDone and onError onto
                                // the calling thread's looper.
                                if (callingThreadHandler[0] != null) {
                                    callingThreadHandler[0].post(command);
                                } else {
                                    command.run();
                                }
                            }
                        }))
                        .subscribe(new Observer<Object>() {
                            @Override
                            public void onCompleted() {
                                Log.e(TAG, "assureBufferStoppedASync onCompleted " + Util8.getThreadString());
                                if (onDone != null) {
                                    // onDone runs only after assureBufferStoppedSync has returned
                                    // on the io thread.
                                    onDone.run();
                                }
                                if (subscription[0] != null) {
                                    subscription[0].unsubscribe();
                                    subscription[0] = null;
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, "assureBufferStoppedASync onError " + Util8.getThreadString() + ": " + e);
                                if (onError != null) {
                                    // Any exception from assureBufferStoppedSync, such as an
                                    // IOException after an interrupt, reaches this callback.
                                    onError.call(e);
                                }
                                if (subscription[0] != null) {
                                    subscription[0].unsubscribe();
                                    subscription[0] = null;
                                }
                            }

                            @Override
                            public void onNext(Object o) {
                                Log.e(TAG, "assureBufferStoppedASync onNext " + Util8.getThreadString());
                            }
                        });
    }

    /**
     * Three cases: a working loop is stopped and waited for, a stopping loop is waited for by
     * polling every 300 ms, and a stopped loop needs nothing; an interrupt while waiting on a
     * stopping loop becomes an IOException.
     */
    public void assureBufferStoppedSync() throws IOException {

        long time = System.currentTimeMillis();
        boolean isWorking = isWorking();
        boolean isStopping = isStopping();

        if (isWorking) {
            //which means isStopping=false
            Log.e(TAG, "assureBufferStoppedSync: isWorking=true (details below)");
            requestStopCurrentBufferLoop(true);
        } else if (isStopping) {
            Log.e(TAG, "assureBufferStoppedSync: isWorking=false && isStopping=true; Thread:" + Util8.getThreadString() + "; will block until stopped; isWorking=" + isWorking + "; isStopping=" + isStopping);
            // isStopping() also turns false once the field is cleared, which ends the wait.
            while (isStopping()) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            Log.e(TAG, "assureBufferStoppedSync: blocked for " + (System.currentTimeMillis() - time) / 1000f + "s");
        }
    }

    ///<editor-fold desc="Clazzs" >

    /**
     * Progress notification emitted by the buffering observable.
     */
    public static class ProgressParams {
        /**
         * Package-private, unlike the public data fields below.
         */
        ProgressLevel progressLevel;
        public byte[] bytes;
        public int offset, length;

        public ProgressParams(ProgressLevel progressLevel, byte[] bytes, int offset, int length) {
            super();
            this.progressLevel = progressLevel;
            this.bytes = bytes;
            this.offset = offset;
            this.length = length;
        }

        public ProgressParams(ProgressLevel progressLevel) {
            // Events without data carry a null array and -1 for offset and length.
            this(progressLevel, null, -1, -1);
        }

        // deep copy
        public ProgressParams(ProgressParams original, boolean copyOfByteArr) {
            super();
            this.progressLevel = original.progressLevel;
            this.offset = original.offset;
            this.length = original.length;
            // With copyOfByteArr, a new array of length bytes is allocated and filled from
            // original.bytes; otherwise both objects share one array.
            if (copyOfByteArr) {
                this.bytes = new byte[length];
                System.arraycopy(original.bytes, 0, this.bytes, 0, this.length);
            } else {
                this.bytes = original.bytes;
            }
        }

    }

    /**
     * Level of the caching progress reported through onNext.
     */
    public static enum ProgressLevel {DONE_ITERATION, FILLED_AREA_IN_ITERATION, FILLED_HOLE_IN_AREA;}

    ///</editor-fold>

}
