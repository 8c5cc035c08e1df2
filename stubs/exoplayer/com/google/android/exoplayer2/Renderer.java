// Stands in for ExoPlayer's Renderer: only its track type.
package com.google.android.exoplayer2;

public interface Renderer {
    int getTrackType();
}
