// Stands in for ExoPlayer's ExoPlaybackException: a fatal playback error.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
