// Stands in for ExoPlayer's DefaultBandwidthMeter: counts the bytes transferred.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements TransferListener<Object> {
    private long bytesTransferred;

    @Override
    public void onTransferStart(Object source, DataSpec dataSpec) {
    }

    @Override
    public synchronized void onBytesTransferred(Object source, int bytes) {
        // This only counts bytes; ExoPlayer also estimates bitrate.
        bytesTransferred += bytes;
    }

    @Override
    public void onTransferEnd(Object source) {
    }
}
