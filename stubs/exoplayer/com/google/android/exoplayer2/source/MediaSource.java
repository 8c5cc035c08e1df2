// Stands in for ExoPlayer's MediaSource: a type only; the stand-in player plays ExtractorMediaSource.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
