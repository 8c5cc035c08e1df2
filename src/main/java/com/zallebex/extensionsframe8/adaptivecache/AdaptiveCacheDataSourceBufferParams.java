package com.zallebex.extensionsframe8.adaptivecache;

import com.google.android.exoplayer2.upstream.cache.CacheSpan;

public class AdaptiveCacheDataSourceBufferParams {
    public volatile boolean bufferHealthy;
    public volatile boolean isSpeedTestPhase;

    public CacheSpan lockedSpan;
    public volatile long lastContiguouslyCachedByteAvailable;
    public volatile long lastContiguouslyCachedByte;


    public volatile double idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes = Double.MIN_VALUE;
    // ideal number of bytes to cache ahead (based on net speed), as a factor of the number of bytes remaining

    public synchronized long getIdealNumberOfBytesToCacheAheadBasedOnNetSpeed(long bytesRemaining) {
        // Truncates toward zero. Example: 10,000,000 remaining with factor 0.2 gives 2,000,000.
        // The default Double.MIN_VALUE is the smallest positive double, so it gives 0.
        return (long) (bytesRemaining * idealNumberOfBytesToCacheAheadBasedOnNetSpeedAsFactorOfRemainingBytes);
    }
}
