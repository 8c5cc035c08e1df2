// Stands in for ExoPlayer's TeeDataSource: reads from upstream and writes every byte read to a sink.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;

public final class TeeDataSource implements DataSource {
    private final DataSource upstream;
    private final DataSink sink;
    private boolean sinkOpen;

    public TeeDataSource(DataSource upstream, DataSink sink) {
        this.upstream = upstream;
        this.sink = sink;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        long length = upstream.open(dataSpec);
        if (length == 0) {
            return 0;
        }
        DataSpec sinkSpec = dataSpec;
        if (dataSpec.length == C.LENGTH_UNSET && length != C.LENGTH_UNSET) {
            sinkSpec = new DataSpec(dataSpec.uri, dataSpec.absoluteStreamPosition, dataSpec.position, length,
                    dataSpec.key, dataSpec.flags);
        }
        sink.open(sinkSpec);
        sinkOpen = true;
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = upstream.read(buffer, offset, readLength);
        if (read > 0) {
            sink.write(buffer, offset, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public void close() throws IOException {
        try {
            upstream.close();
        } finally {
            if (sinkOpen) {
                sinkOpen = false;
                sink.close();
            }
        }
    }
}
