// Stands in for ExoPlayer's CacheEvictor: told of every change to the cache, on the changing thread.
package com.google.android.exoplayer2.upstream.cache;

public interface CacheEvictor {
    void onCacheInitialized();

    void onStartFile(Cache cache, String key, long position, long length);

    void onSpanAdded(Cache cache, CacheSpan span);

    void onSpanRemoved(Cache cache, CacheSpan span);

    void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan);
}
