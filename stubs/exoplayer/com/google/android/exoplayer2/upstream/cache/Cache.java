// Stands in for ExoPlayer's Cache.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.io.IOException;
import java.util.NavigableSet;

public interface Cache {
    class CacheException extends IOException {
        public CacheException(String message) {
            super(message);
        }

        public CacheException(Throwable cause) {
            super(cause);
        }
    }

    /** A sorted copy of the cached spans of the key (empty if none). */
    NavigableSet<CacheSpan> getCachedSpans(String key);

    /**
     * The cached span containing position (touched), or else a hole span that locks the key for writing; waits while
     * another writer holds the key.
     */
    CacheSpan startReadWrite(String key, long position) throws InterruptedException, CacheException;

    void releaseHoleSpan(CacheSpan holeSpan);

    File startFile(String key, long position, long maxLength) throws CacheException;

    void commitFile(File file) throws CacheException;

    void removeSpan(CacheSpan span) throws CacheException;

    boolean isCached(String key, long position, long length);

    long getContentLength(String key);

    void setContentLength(String key, long length) throws CacheException;
}
