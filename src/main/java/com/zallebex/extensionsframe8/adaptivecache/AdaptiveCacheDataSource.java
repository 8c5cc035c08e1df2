/*
 * Serves media bytes to the player only from local cache files, while an AdaptiveCacheBufferer
 * fills the cache from HTTP through a TeeDataSource that writes into a CacheDataSink. open stops
 * any running buffer loop. When the URI changes, or the values are still unknown, it queries the
 * content length and the duration and bitrate, then starts a new buffer loop. It then blocks until
 * the bytes at the read position are cached and opens the span file that holds them. read then
 * drains that file and moves to the next span file each time one ends. The read position,
 * remaining bytes and key are shared with other threads through varParams and volParams, and
 * abandon() makes the blocking waits give up with harmless IOExceptions.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TeeDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.zallebex.extensionsframe8.Util8;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class AdaptiveCacheDataSource implements DataSource, TransferListener<DataSource> {
    private static final String TAG = AdaptiveCacheDataSource.class.getSimpleName();
    public static final String CACHE_SUB_DIR = "exo123adaptch";
    /**
     * Sentinel returned by preRead to mean "no early result"; read compares against it and
     * otherwise continues.
     */
    private static final int NO_RETURN_VALUE = -1478219318;

    public final AdaptiveCacheDataSourceConstantParams constParams;
    public final AdaptiveCacheDataSourceBufferParams bufParams;
    public final AdaptiveCacheDataSourceVariableParams varParams;
    public final AdaptiveCacheDataSourceVolatileParams volParams;
    public final AdaptiveCacheBufferer adaptiveCacheBufferer;
    private final AdaptiveCacheDelegate adaptiveCacheDelegate;
    /**
     * Read bookkeeping: cur starts at -1 so the first read resets readCh and forces a log pass,
     * and readCh totals the bytes read since the last span was opened.
     */
    int cur = -1;
    long readUpCh;
    long readCh;
    long lastLog = System.currentTimeMillis();

    /**
     * Counts how deep read currently is in its own recursion across span boundaries.
     */
    int readStackDepth = 0;

    /**
     * Set again by open, close and openNextSource, and cleared after a read, so only the first
     * read after each of these has doLog set.
     */
    private boolean canLogRead;

    public long getReadPosition()
    {
        // The delegate receives this instance before the constructor assigns volParams, so a call
        // made during construction sees null and gets 0.
        if (volParams == null)
            return 0;

        return volParams.getReadPosition();
    }

    /**
     * Constructs an instance using a {@link DefaultHttpDataSourceFactory} with the default user agent
     * and this instance as the listener of its {@link DefaultHttpDataSource}.
     */
    public AdaptiveCacheDataSource(Context context, AdaptiveCacheDelegate delegate) {
        this(context, Util.getUserAgent(context, "AdaptiveCacheMediaPlayer8"), delegate);
    }

    /**
     * @param context
     * @param upstreamDataSourceUserAgent
     *      The User-Agent string used for the upstream HTTP requests.
     * @param adaptiveCacheDelegate
     */
    public AdaptiveCacheDataSource(Context context,
                                   String upstreamDataSourceUserAgent,
                                   AdaptiveCacheDelegate adaptiveCacheDelegate) {

        Log.e(TAG, "AdaptiveCacheDataSource constructor Thread:" + Util8.getThreadString());

        this.adaptiveCacheDelegate = adaptiveCacheDelegate;
        this.adaptiveCacheDelegate.setDataSource(this);

        // This instance is the transfer listener for the HTTP source, and its callbacks below are
        // empty.
        DefaultHttpDataSourceFactory upstreamDataSourceFactory = new DefaultHttpDataSourceFactory(upstreamDataSourceUserAgent, this);
        DefaultHttpDataSource upstreamDataSource = (DefaultHttpDataSource) upstreamDataSourceFactory.createDataSource();

        SimpleCache cache = adaptiveCacheDelegate.getSimpleCache();

        // Span files are read back through the FileDataSource, while the tee copies whatever is
        // read from HTTP into the cache. The bare HTTP source is kept too, so header queries can
        // bypass the cache.
        constParams = new AdaptiveCacheDataSourceConstantParams(
                context,
                cache,
                new FileDataSource(),
                new TeeDataSource(upstreamDataSource, new CacheDataSink(cache, AdaptiveCacheDelegate.DEFAULT_MAX_CACHE_FILE_SIZE)),
                upstreamDataSource
        );

        varParams = new AdaptiveCacheDataSourceVariableParams();
        volParams = new AdaptiveCacheDataSourceVolatileParams();
        bufParams = new AdaptiveCacheDataSourceBufferParams();

        adaptiveCacheBufferer = new AdaptiveCacheBufferer(this.adaptiveCacheDelegate);
    }

    /**
     * Remembers which thread last called close, only so the next open can log whether it runs on
     * the same thread.
     */
    private WeakReference<Thread> closeThreadRef;
    @Override
    public long open(DataSpec dataSpec) throws IOException {


        canLogRead = true;

        Log.e(TAG, "open Thread: " + Util8.getThreadString() +
                "(" + (closeThreadRef == null ?
                "first open" :
                (closeThreadRef.get() == null ?
                        "thread form close null(???)" :
                        closeThreadRef.get() == Thread.currentThread() ?
                                "same thread as prev close" :
                                "not same thread as in close.."))
                + "); " +
                "DataSpec: " +
                Util8.getShortSourceString(dataSpec));

        // The abandoned check runs before and after the blocking stop, because abandon may be
        // called from another thread during the wait.
        throwHarmlessIOExceptionIfAbandoned();
        adaptiveCacheBufferer.assureBufferStoppedSync();//--blocking--
        throwHarmlessIOExceptionIfAbandoned();

        // Cache positions and read positions are treated as one coordinate, so a spec whose
        // position differs from its absolute stream position is rejected.
        if (dataSpec.position != dataSpec.absoluteStreamPosition) {
            throw new IllegalStateException("dataSpec.position != dataSpec.absoluteStreamPosition:" + dataSpec.position + "!=" + dataSpec.absoluteStreamPosition);
        }


        long bytesRemaining;


        boolean changedDataSpec;// actually just a changed URI
        synchronized (varParams) {
            synchronized (volParams) {

                // Only the URI decides whether this is new content; other DataSpec fields do not
                // count.
                changedDataSpec = varParams.getLastUri() == null || !varParams.getLastUri().equals(dataSpec.uri);

                // Stored values are reused for the same URI, and a query runs only when the value
                // is still unset.
                boolean shouldQueryContentLength = changedDataSpec || varParams.getContentLength() == C.LENGTH_UNSET;
                boolean shouldQueryDurationAndBitrate = changedDataSpec || varParams.getDurationMSFromMetadata() == C.LENGTH_UNSET;


                varParams.onOpenDataSpec(shouldQueryContentLength, shouldQueryDurationAndBitrate, dataSpec);

                volParams.onOpenDataSpec(dataSpec);


                // Queried from byte 0 with no length limit, whatever the requested position, so
                // the response reports the full resource length.
                if (shouldQueryContentLength)
                    fetchContentLength(new DataSpec(dataSpec.uri, 0, C.LENGTH_UNSET, dataSpec.key, dataSpec.flags));

                if (shouldQueryDurationAndBitrate)
                    fetchDurationAndBitrate();


                // With no explicit length, the rest of the file is assumed: a cached content
                // length of 10000000 and a read position of 4000000 give 6000000 remaining.
                if (dataSpec.length != C.LENGTH_UNSET) {
                    bytesRemaining = dataSpec.length;
                }
                else {
                    long contentLength = constParams.cache.getContentLength(varParams.getKey());

                    bytesRemaining = contentLength - volParams.getReadPosition();
                }

                // Both locks are still held when this check throws, and zero remaining bytes
                // counts as an error here rather than end of input.
                if (bytesRemaining <= 0) {
                    throw new IllegalStateException("bRem=" + bytesRemaining);
                }

                // All writers and readers that need both param objects take varParams first, then
                // volParams, so the lock order is the same everywhere.
                volParams.setBytesRemaining(bytesRemaining);
            }
        }





        throwHarmlessIOExceptionIfAbandoned();

        // The loop was stopped above, so a loop still running is expected only after abandonment
        // and is reported as a harmless IOException; otherwise it is a broken state.
        if (adaptiveCacheBufferer.isWorking()) {
            if (abandoned) {
                throw new IOException("adaptiveCacheBufferer.isWorking");
            }
            else {
                throw new IllegalStateException("adaptiveCacheBufferer.isWorking");
            }
        }

        boolean requestSuccess;
        try {
            // changedDataSpec is passed through so the bufferer knows whether the URI changed.
            requestSuccess = adaptiveCacheBufferer.requestStartNewBufferLoop(false, changedDataSpec);
        } catch (InterruptedException e) {
            throw new IOException("Harmless exception (adaptiveCacheBufferer.requestStartNewBufferLoop was interrupted - most probably, by a re-seek action); interrupting...", e);
        }

        if (!requestSuccess) {
            throw new IOException("Harmless exception: adaptiveCacheBufferer.requestStartNewBufferLoop() returned false (no success); interrupting...");
        }




        throwHarmlessIOExceptionIfAbandoned();




        // Returns false on abandonment or interruption; the abandoned check that follows turns the
        // first case into an IOException, and an interruption throws one too.
        boolean opened = openNextSource(true);//--blocking--



        throwHarmlessIOExceptionIfAbandoned();
        if (!opened) {
            throw new InterruptedIOException("Harmless exception (open was interrupted while waiting for cached bytes)");
        }



        // The delegate is told only after the first span file has been opened successfully.
        adaptiveCacheDelegate.onDataSourceOpened();




        // The player sees the byte count of the whole request, not just the first span.
        return bytesRemaining;
    }



    /**
     * Gets the full length from the HTTP source and stores it in the cache under the current key.
     * It first reuses a length the HTTP source already has for the same URI, and otherwise opens a
     * throwaway request. Every failure, including the IOExceptions raised inside, is wrapped in a
     * new IOException.
     */
    private void fetchContentLength(DataSpec dataSpec) throws IOException {
        boolean opened = false;
        try {
            long contentLength = C.LENGTH_UNSET;
            if (constParams.upstreamDataSource.getUri() != null && constParams.upstreamDataSource.getUri().equals(varParams.getUri())) {
                contentLength = constParams.upstreamDataSource.getContentLength();
            }

            // Zero or a negative value means no usable length, so a request is opened, closing an
            // existing connection first, and closed again once the length is read.
            if (contentLength <= 0) {
                boolean hasConnection = constParams.upstreamDataSource.hasConnection();
                // Marked before the open call, so a failing open still leads to the close in the
                // catch block.
                opened = true;
                if (hasConnection) {
                    constParams.upstreamDataSource.close();
                    constParams.upstreamDataSource.open(dataSpec);
                }
                else {
                    constParams.upstreamDataSource.open(dataSpec);
                }

                contentLength = constParams.upstreamDataSource.getContentLength();

                constParams.upstreamDataSource.close();
            }

            // A successful open can still report no Content-Length, and the cache cannot be given
            // a length in that case.
            if (contentLength == C.LENGTH_UNSET) {
                throw new IOException("Can't get Content-Length");
            }

            Log.e(TAG, "setContentLength: " + contentLength);
            // On failure, the value the cache already holds is logged to show why the new length
            // was refused.
            try {
                constParams.cache.setContentLength(varParams.getKey(), contentLength);
            } catch (Exception e) {
                Log.e(TAG, "cache.setContentLength(" + contentLength + ") failed. cache.getContentLength() = " + constParams.cache.getContentLength(varParams.getKey()));
                throw new IOException("Can't setContentLength on cache. contentLength=" + contentLength, e);
            }

            varParams.onGotContentLength(contentLength);
        } catch (Exception e) {
            // Only HttpDataSourceException is caught here, so any other exception from the cleanup
            // close replaces the original error.
            if (opened) {
                try {
                    constParams.upstreamDataSource.close();
                } catch (HttpDataSource.HttpDataSourceException e1) {
                    e1.printStackTrace();
                }
            }

            throw new IOException(e);
        }
    }

    /**
     * Reads duration and bitrate from the remote URI with the platform MediaMetadataRetriever and
     * stores both in varParams. Up to four connection attempts are made. A missing or non-positive
     * value of either fails the whole call.
     */
    private void fetchDurationAndBitrate() throws IOException {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

        int retry = 4;
        while (retry > 0) {
            try {
                // Passes an empty header map, so no extra HTTP headers are sent with the metadata
                // request.
                metadataRetriever.setDataSource(varParams.getUri().toString(), new HashMap<String, String>());
                break;
            } catch (Exception e) {

                --retry;
                Log.e(TAG, "Failed to fetch metadata. attemptsRem=" + retry);
                if (retry == 0) {
                    metadataRetriever.release();
                    throw new IOException("Failed to fetch metadata");
                }
                continue;
            }
        }

        long durationFromMetadata;
        long bitrateFromMetadata;
        try {
            // A missing key makes parseLong receive null and throw, which the catch block wraps
            // like a non-positive value.
            durationFromMetadata = Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (durationFromMetadata <= 0)
                throw new IOException();

            String bitrateStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

            metadataRetriever.release();

            bitrateFromMetadata = Long.parseLong(bitrateStr);
            if (bitrateFromMetadata <= 0)
                throw new IOException();
        } catch (Exception e) {
            metadataRetriever.release();
            throw new IOException(e);
        }

        varParams.onGotMetadata(durationFromMetadata, bitrateFromMetadata);
    }



    @Override
    public Uri getUri() {
        return varParams.getUri();
    }

    @Override
    public void close() throws IOException {

        Log.e(TAG, "close Thread:" + Util8.getThreadString());
        canLogRead = true;
        // Stored weakly, so the log reference does not keep a finished thread alive.
        closeThreadRef = new WeakReference<>(Thread.currentThread());
        try {
            // Errors while stopping the buffer loop are swallowed, so the param reset and the file
            // close still run.
            adaptiveCacheBufferer.assureBufferStoppedSync();
        } catch (Exception ignored) {
        }

        varParams.onCloseDataSpec();

        closeReadSource();
    }

    /** @param initialOpen whether this is the open done by open(DataSpec); only used in error messages */
    private boolean openNextSource(boolean initialOpen) throws IOException {
        String keyToOpen;// currently keyToOpen is needed for the CacheSpan
        long readPositionToOpen;
        long bytesRemainingToOpen;
        long readLengthToOpen;
        int dataSpecFlagsToOpen;


        canLogRead = true;
        // Both counters start at zero for each span opened.
        readUpCh = readCh = 0;

        // Returns false without touching the cache when the wait ends because of abandonment or
        // interruption.
        if (!waitForEnoughBytesToBeCached()) {//--blocking--
            return false;
        }


        long t = System.currentTimeMillis();


        // The values are copied under both locks, so the span lookup below works from one
        // consistent view even while other threads update them.
        synchronized (varParams) {
            synchronized (volParams) {
                keyToOpen = varParams.getKey();
                dataSpecFlagsToOpen = varParams.getFlags();

                readPositionToOpen = volParams.getReadPosition();
                bytesRemainingToOpen = volParams.getBytesRemaining();
                readLengthToOpen = volParams.getReadLength();
            }
        }

        Uri nextUriToOpen;


        CacheSpan fileSpan;

        // startReadWrite can block; on interruption, the flag is restored and false is returned,
        // so open and read treat it as no source.
        try {
            //--blocking--
            fileSpan = constParams.cache.startReadWrite(keyToOpen, readPositionToOpen);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return false;
        }


        // The wait above confirmed the bytes were cached, so a span that is not cached means the
        // cache changed underneath, and it is treated as a broken state.
        if (!fileSpan.isCached) {
            throw new IllegalStateException("openNextSource(false): " +
                    "span.isCached=false (???); varParams.readLength=" + readLengthToOpen + "; initial=" + initialOpen);
        }

        // the current span (that starts at the current read position)
        nextUriToOpen = Uri.fromFile(fileSpan.file);

        // Reads from the read position to the span's end, capped by the remaining bytes: a span at
        // 1000000 of length 500000 and read position 1200000 give offset 200000 and length 300000,
        // which 100000 remaining bytes would cut to 100000.
        long fileSpanReadOffset = readPositionToOpen - fileSpan.position;

        long queueFileSpanReadLength = fileSpan.length - fileSpanReadOffset;

        if (bytesRemainingToOpen != -1) {
            queueFileSpanReadLength = Math.min(queueFileSpanReadLength, bytesRemainingToOpen);
        }

        // The absolute position keeps the stream coordinate, while the position is the offset
        // inside the span file.
        DataSpec queueDataSpec = new DataSpec(
                nextUriToOpen,
                readPositionToOpen/* absoluteStreamPosition */,
                fileSpanReadOffset/* position inside the span file */,
                queueFileSpanReadLength,
                keyToOpen,
                dataSpecFlagsToOpen);

        // The file source is only ever given a bounded length, because read relies on hitting the
        // span's end to move on.
        if (queueDataSpec.length == C.LENGTH_UNSET) {
            throw new IOException("currentRequestUnbounded");
        }


        constParams.cacheReadDataSource.open(queueDataSpec);



        return true;
    }

    private void closeReadSource() throws IOException
    {
        try {
            // Exceptions from closing the file are swallowed, so close and read can always call
            // this.
            if (constParams.cacheReadDataSource == null) {
                Log.e(TAG, "cacheReadDataSource: (is null)");
            }
            else {
                constParams.cacheReadDataSource.close();
            }
        } catch (Exception e) {
        }
    }

    private boolean waitForEnoughBytesToBeCached() throws IOException {
        // Polls every 100 ms. It gives up only when the buffer is unhealthy and no loop is
        // running: it returns false after abandonment and throws otherwise.
        while (!areNextBytesOrRemainingBytesCached()) {
            if (!bufParams.bufferHealthy && !adaptiveCacheBufferer.isWorking()) {
                if (abandoned) {
                    return false;
                }
                else {
                    throw new IllegalStateException("!bufParams.bufferHealthy && !adaptiveCacheBufferer.isWorking()" + hashCode());
                }
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Sleep clears the interrupt flag when it throws; it is set again for the caller.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        return true;
    }
    private boolean areNextBytesOrRemainingBytesCached() {
        // The caller must have a positive remaining count, because a zero-byte check would say
        // nothing about progress.
        if (volParams.getBytesRemaining() <= 0) {
            throw new IllegalStateException();
        }

        String key;
        long readPosition;
        long bytesRemaining;
        long readLength;
        synchronized (varParams) {
            synchronized (volParams) {
                key = varParams.getKey();
                readPosition = volParams.getReadPosition();
                bytesRemaining = volParams.getBytesRemaining();
                readLength = volParams.getReadLength();
            }
        }

        // Waits only for the next read's bytes, or fewer near the end: with a 65536-byte read and
        // 1000 bytes remaining, just 1000 bytes at the read position must be cached.
        return constParams.cache.isCached(key, readPosition, Math.min(bytesRemaining, readLength));
    }

    // this.read() "pre"-code; returns NO_RETURN_VALUE when read() should go on
    public int preRead(byte[] target, int offset, int length) throws IOException
    {
        // A zero-length read returns 0 without touching the cache or the counters.
        if (length == 0) {
            Log.e(TAG, "read: readLength == 0; returning 0 (???)");
            return 0;
        }

        long bytesRemaining = volParams.getBytesRemaining();
        // Zero remaining bytes is normal end of input here, unlike in open.
        if (bytesRemaining == 0) {
            Log.e(TAG, "read " + length + ": bytesRemaining == 0; returning C.RESULT_END_OF_INPUT");
            return C.RESULT_END_OF_INPUT;
        }

        return NO_RETURN_VALUE;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        int preReadResult = preRead(target, offset, length);
        if (preReadResult != NO_RETURN_VALUE)
            return preReadResult;

        // The same health rule as the cache wait: after abandonment the player gets end of input
        // instead of an error.
        if (!bufParams.bufferHealthy && !adaptiveCacheBufferer.isWorking()) {
            if (abandoned) {
                return C.RESULT_END_OF_INPUT;
            }
            else {
                throw new IllegalStateException("!bufParams.bufferHealthy && !adaptiveCacheBufferer.isWorking()");
            }
        }

        // Recorded before reading, so a later cache wait checks exactly this many bytes.
        volParams.onNewReadLength(length);

        int bytesReadLast = -10;
        try {
            boolean doLog = canLogRead;

            bytesReadLast = constParams.cacheReadDataSource.read(target, offset, length);

            // A negative result is the end-of-input signal from the file source, so it is not
            // added to readCh.
            if (bytesReadLast >= 0) {
                readCh += bytesReadLast;
            }

            // Only the first read after construction passes this test, since cur is never set back
            // to a non-zero value.
            if (cur != 0) {
                readCh = 0;
                cur = 0;
                doLog = true;
            }


            if (bytesReadLast >= 0) {
                if (doLog) {
                    lastLog = System.currentTimeMillis();
                }

                // Only non-negative counts advance the shared position and remaining bytes.
                volParams.onBytesRead(bytesReadLast);

            }
            else {
                // A negative count means the current span file is used up, so the next span is
                // looked up at the now advanced read position.
                closeReadSource();

                long bytesRemaining = volParams.getBytesRemaining();
                // The current span ended, so the remaining count should be positive. An unset or
                // zero count is treated as a broken state.
                if (bytesRemaining == C.LENGTH_UNSET) {
                    throw new IllegalStateException("varParams.bytesRemaining == C.LENGTH_UNSET (???)");
                }
                else if (bytesRemaining == 0) {
                    throw new IllegalStateException("varParams.bytesRemaining == 0 (???)");
                }
                else if (bytesRemaining > 0) {
                    // queue mode: continue reading from the next cached span
                    boolean openedNext = openNextSource(false);//--blocking--
                    if (openedNext) {
                        // Each span boundary adds one recursion level. The nested call repeats the
                        // early checks and the health check, then reads from the newly opened
                        // span.
                        ++readStackDepth;
                        bytesReadLast = read(target, offset, length);
                        --readStackDepth;
                        return bytesReadLast;
                    }
                    else {
                        Log.e(TAG, "failed open next source");
                        // Failing to open the next span, through abandonment or interruption, ends
                        // the stream quietly instead of throwing.
                        return C.RESULT_END_OF_INPUT;
                    }

                }
            }


            // Reached after a direct read, so only the first read after an open, close or span
            // switch is marked for logging.
            canLogRead = false;
        } catch (IOException e) {
            throw e;
        }

        return bytesReadLast;
    }

    /**
     * Volatile, so an abandon call from another thread is seen by the polling and blocking loops
     * in open and read.
     */
    private volatile boolean abandoned;
    public void abandon() {
        abandoned = true;
    }

    private void throwHarmlessIOExceptionIfAbandoned() throws IOException {
        // Callers use this between blocking steps, so an abandoned source stops with an
        // IOException whose message marks it as harmless.
        if (abandoned) {
            throw new IOException("Harmless exception (the source was abandoned)");
        }
    }

    //Not in use methods:

    @Override public void onTransferStart(DataSource source, DataSpec dataSpec) { }

    /**
     * The transfer listener callbacks from the HTTP source are received but ignored.
     */
    @Override public void onBytesTransferred(DataSource source, int bytesTransferred) { }

    @Override public void onTransferEnd(DataSource source) { }

}
