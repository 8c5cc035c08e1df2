// Stands in for ExoPlayer's DefaultHttpDataSource: HTTP GET with a Range header over HttpURLConnection.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements HttpDataSource {
    private static final int TIMEOUT_MS = 8000;

    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private DataSpec dataSpec;
    private long bytesRemaining;
    private long contentLength = C.LENGTH_UNSET;

    public DefaultHttpDataSource(String userAgent, TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        contentLength = C.LENGTH_UNSET;
        try {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) {
                    range += dataSpec.position + dataSpec.length - 1;
                }
                connection.setRequestProperty("Range", range);
            }
            int code = connection.getResponseCode();
            // Only 200 and 206 are accepted here, and any other code raises a plain
            // HttpDataSourceException; ExoPlayer's DefaultHttpDataSource accepts any 2xx code and
            // throws InvalidResponseCodeException for the rest.
            if (code != 200 && code != 206) {
                closeConnection();
                throw new HttpDataSourceException("Response code " + code, dataSpec);
            }
            long bodyLength = parseLong(connection.getHeaderField("Content-Length"));
            String contentRange = connection.getHeaderField("Content-Range");
            int slash = contentRange == null ? -1 : contentRange.lastIndexOf('/');
            contentLength = slash == -1 ? C.LENGTH_UNSET : parseLong(contentRange.substring(slash + 1));
            if (contentLength == C.LENGTH_UNSET && code == 200) {
                contentLength = bodyLength;
            }
            inputStream = connection.getInputStream();
            long skip = code == 200 ? dataSpec.position : 0;
            if (skip > 0 && bodyLength != C.LENGTH_UNSET) {
                bodyLength -= skip;
            }
            skipFully(skip);
            bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : bodyLength;
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException(e, dataSpec);
        }
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        if (inputStream == null) {
            throw new HttpDataSourceException("Not open", dataSpec);
        }
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int toRead = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(readLength, bytesRemaining);
        int read;
        try {
            read = inputStream.read(buffer, offset, toRead);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec);
        }
        if (read == -1) {
            if (bytesRemaining != C.LENGTH_UNSET) {
                throw new HttpDataSourceException(new EOFException(), dataSpec);
            }
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        if (listener != null) {
            listener.onBytesTransferred(this, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        // Returns the requested DataSpec URI even after a redirect, while ExoPlayer's
        // DefaultHttpDataSource returns the URL of the connection, which follows redirects.
        return connection == null ? null : dataSpec.uri;
    }

    @Override
    public void close() throws HttpDataSourceException {
        boolean wasOpen = inputStream != null;
        closeConnection();
        if (wasOpen && listener != null) {
            listener.onTransferEnd(this);
        }
    }

    /** Total length of the resource (from Content-Range, else Content-Length), or C.LENGTH_UNSET. */
    public long getContentLength() {
        return contentLength;
    }

    public boolean hasConnection() {
        return connection != null;
    }

    private void skipFully(long bytes) throws IOException {
        byte[] skipBuffer = new byte[4096];
        while (bytes > 0) {
            int read = inputStream.read(skipBuffer, 0, (int) Math.min(bytes, skipBuffer.length));
            if (read == -1) {
                throw new EOFException();
            }
            bytes -= read;
        }
    }

    private void closeConnection() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            inputStream = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private static long parseLong(String value) {
        try {
            return value == null ? C.LENGTH_UNSET : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return C.LENGTH_UNSET;
        }
    }
}
