// Stands in for ExoPlayer's TrackSelectionArray: the selection per renderer (null where none).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    private final Object[] selections;

    public TrackSelectionArray(Object... selections) {
        this.selections = selections;
    }

    public Object get(int index) {
        return selections[index];
    }
}
