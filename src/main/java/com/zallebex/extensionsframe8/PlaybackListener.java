/*
 * A player and video event listener that also receives the I/O errors raised while media is
 * loading.
 */
package com.zallebex.extensionsframe8;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;

public interface PlaybackListener extends Player.EventListener, VideoListener {
    void onInternalLoadError(IOException error);
}
