// Stands in for ExoPlayer's CacheDataSink: writes into cache files of at most maxCacheFileSize bytes, committed when full and on close.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CacheDataSink implements DataSink {
    private final Cache cache;
    private final long maxCacheFileSize;
    private DataSpec dataSpec;
    private long written;
    private File file;
    private OutputStream out;
    private long fileBytes;

    public CacheDataSink(Cache cache, long maxCacheFileSize) {
        this.cache = cache;
        this.maxCacheFileSize = maxCacheFileSize;
    }

    @Override
    public void open(DataSpec dataSpec) throws IOException {
        // A DataSpec of unknown length is cached here like any other, whereas ExoPlayer's
        // CacheDataSink skips caching it unless DataSpec.FLAG_ALLOW_CACHING_UNKNOWN_LENGTH is set;
        // write failures also stay plain IOException instead of CacheDataSinkException.
        this.dataSpec = dataSpec;
        written = 0;
        openNextFile();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            if (fileBytes == maxCacheFileSize) {
                closeCurrentFile();
                openNextFile();
            }
            int bytes = (int) Math.min(length, maxCacheFileSize - fileBytes);
            out.write(buffer, offset, bytes);
            offset += bytes;
            length -= bytes;
            fileBytes += bytes;
            written += bytes;
        }
    }

    @Override
    public void close() throws IOException {
        if (dataSpec != null) {
            dataSpec = null;
            closeCurrentFile();
        }
    }

    private void openNextFile() throws IOException {
        long maxLength = dataSpec.length == C.LENGTH_UNSET ? maxCacheFileSize : Math.min(dataSpec.length - written, maxCacheFileSize);
        file = cache.startFile(dataSpec.key, dataSpec.absoluteStreamPosition + written, maxLength);
        out = new BufferedOutputStream(new FileOutputStream(file));
        fileBytes = 0;
    }

    private void closeCurrentFile() throws IOException {
        if (out == null) {
            return;
        }
        File toCommit = file;
        OutputStream toClose = out;
        out = null;
        file = null;
        boolean success = false;
        try {
            toClose.close();
            success = true;
        } finally {
            if (success) {
                cache.commitFile(toCommit);
            } else {
                toCommit.delete();
            }
        }
    }
}
