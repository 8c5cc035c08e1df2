// Stands in for ExoPlayer's CacheSpan: a cached file or a hole of one key, ordered by position.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public class CacheSpan implements Comparable<CacheSpan> {
    public final String key;
    public final long position;
    /** Length in bytes, or C.LENGTH_UNSET for a hole open to the end. */
    public final long length;
    public final boolean isCached;
    /** The span's file, or null for a hole. */
    public final File file;

    public CacheSpan(String key, long position, long length, boolean isCached, File file) {
        this.key = key;
        this.position = position;
        this.length = length;
        this.isCached = isCached;
        this.file = file;
    }

    @Override
    public int compareTo(CacheSpan other) {
        return Long.compare(position, other.position);
    }

    @Override
    public String toString() {
        return "[" + position + ", " + length + "]";
    }
}
