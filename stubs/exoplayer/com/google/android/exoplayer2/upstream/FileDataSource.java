// Stands in for ExoPlayer's FileDataSource: reads a local file from DataSpec.position for at most DataSpec.length bytes.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Unlike ExoPlayer's FileDataSource, this stub notifies no TransferListener, and it passes
 * IOExceptions through as they are instead of wrapping them in FileDataSourceException.
 */
public final class FileDataSource implements DataSource {
    private RandomAccessFile file;
    private Uri uri;
    private long bytesRemaining;

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        close();
        RandomAccessFile f = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        try {
            f.seek(dataSpec.position);
            bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? f.length() - dataSpec.position : dataSpec.length;
            if (bytesRemaining < 0) {
                throw new java.io.EOFException("position " + dataSpec.position + " beyond " + f.length());
            }
        } catch (IOException e) {
            f.close();
            throw e;
        }
        file = f;
        uri = dataSpec.uri;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (file == null) {
            throw new IOException("FileDataSource is not open");
        }
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int read = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        if (read > 0) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        if (file != null) {
            RandomAccessFile f = file;
            file = null;
            f.close();
        }
    }
}
