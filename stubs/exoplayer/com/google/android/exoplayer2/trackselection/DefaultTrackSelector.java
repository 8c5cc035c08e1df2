// Stands in for ExoPlayer's DefaultTrackSelector: the stand-in player plays every track of the file.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
}
