// Stands in for ExoPlayer's DefaultDataSourceFactory: its sources read http(s) URIs over HTTP and other URIs as files.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final String userAgent;
    private final TransferListener<? super DataSource> listener;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private DataSource current;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                String scheme = dataSpec.uri.getScheme();
                // Every scheme other than http(s), content and asset URIs included, is read as a
                // file here. ExoPlayer's DefaultDataSource has its own sources for those schemes.
                current = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                        ? new DefaultHttpDataSource(userAgent, listener) : new FileDataSource();
                return current.open(dataSpec);
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return current.read(buffer, offset, readLength);
            }

            @Override
            public Uri getUri() {
                return current == null ? null : current.getUri();
            }

            @Override
            public void close() throws IOException {
                if (current != null) {
                    try {
                        current.close();
                    } finally {
                        current = null;
                    }
                }
            }
        };
    }
}
