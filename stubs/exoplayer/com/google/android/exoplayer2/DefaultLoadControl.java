// Stands in for ExoPlayer's DefaultLoadControl: loads up to 30 s ahead, plays from 2.5 s (5 s after a stall).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

public class DefaultLoadControl implements LoadControl {
    private static final long MAX_BUFFER_US = 30000000L;
    private static final long START_BUFFER_US = 2500000L;
    private static final long RESTART_BUFFER_US = 5000000L;

    private final DefaultAllocator allocator = new DefaultAllocator(true, 65536);

    @Override
    public void onPrepared() {
    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onStopped() {
        allocator.reset();
    }

    @Override
    public void onReleased() {
        allocator.reset();
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public long getBackBufferDurationUs() {
        return 0;
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        return false;
    }

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed) {
        // Only the buffered duration counts here; ExoPlayer's DefaultLoadControl also compares
        // allocated bytes with a target size it sets in onTracksSelected, which is empty here.
        return bufferedDurationUs < MAX_BUFFER_US;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering) {
        return bufferedDurationUs >= (rebuffering ? RESTART_BUFFER_US : START_BUFFER_US);
    }
}
