/*
 * Get and set access to the SimpleExoPlayer that a media fragment plays through.
 */
package com.zallebex.extensionsframe8;

import com.google.android.exoplayer2.SimpleExoPlayer;

public interface SimpleExoPlayerHolder {
    SimpleExoPlayer getExoPlayer();
    void setExoPlayer(SimpleExoPlayer exoPlayer);
}
