/*
 * Runs a seek for requestSeek01 on the calling thread, which holds the delegate's lock; the target
 * is in milliseconds, as ExoPlayer's seekTo takes it.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.util.Log;

/**
 * Seeks the player, resumes playback if it was playing, then clears the pending-seek flag.
 */
class AdaptiveCacheDelegateSeekTask implements Runnable {
    final AdaptiveCacheDelegate delegate;
    final long seekRequestPositionMS;
    final boolean wasPlaying;

    final Runnable onDone;

    AdaptiveCacheDelegateSeekTask(AdaptiveCacheDelegate delegate, long seekRequestPositionMS, boolean wasPlaying, Runnable onDone) {
        this.delegate = delegate;
        this.seekRequestPositionMS = seekRequestPositionMS;
        this.wasPlaying = wasPlaying;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        Log.e(AdaptiveCacheDelegate.TAG, "calling exoPlayer.seekTo " + (seekRequestPositionMS / 1000f) + "s");

        delegate.exoPlayer.seekTo(seekRequestPositionMS);
        // Only turns playback on; a player that was paused is left as the seek leaves it.
        if(wasPlaying) {
            delegate.exoPlayer.setPlayWhenReady(true);
        }

        try {
            if (onDone != null) {
                onDone.run();
            }
        } finally {
            // Cleared even if onDone throws; that exception still reaches requestSeek01's catch,
            // which runs the error handler.
            delegate.executingPendingSeek = false;
        }
    }
}
