/*
 * Gates ExoPlayer loading and playback start on the adaptive cache state held by a shared
 * AdaptiveCacheDelegate, not on buffered duration. shouldContinueLoading and shouldStartPlayback
 * both read that state under the delegate's lock and answer false while the delegate reports busy.
 * Track selection sets the allocator's target size from ExoPlayer's default per-track sizes. Stop
 * and release also reset the allocator, while prepare clears only the target. No back buffer is
 * kept.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.Util;

public final class AdaptiveCacheLoadControl implements LoadControl {

  private final boolean DEBUG_DECISIONS = false;

  private final DefaultAllocator allocator;

  /**
   * Sum of default buffer sizes for the currently selected tracks, rebuilt on each track
   * selection.
   */
  private int targetBufferSize;

  private final AdaptiveCacheDelegate adaptiveCacheDelegate;

  public AdaptiveCacheLoadControl(final DefaultAllocator allocator, final AdaptiveCacheDelegate adaptiveCacheDelegate) {
    this.allocator = allocator;
    this.adaptiveCacheDelegate = adaptiveCacheDelegate;
  }

  @Override
  public void onPrepared() {
    reset(false);
  }

  @Override
  public void onTracksSelected(final Renderer[] renderers, final TrackGroupArray trackGroups,
      final TrackSelectionArray trackSelections) {
    // Recomputed from zero, so a selection with one audio and one video track gives the audio
    // default plus the video default, and renderers with no selection add nothing.
    targetBufferSize = 0;
    for (int i = 0; i < renderers.length; i++) {
      if (trackSelections.get(i) != null) {
        targetBufferSize += Util.getDefaultBufferSize(renderers[i].getTrackType());
      }
    }
    allocator.setTargetBufferSize(targetBufferSize);
  }

  @Override
  public void onStopped() {
    reset(true);
  }

  @Override
  public void onReleased() {
    reset(true);
  }

  @Override
  public Allocator getAllocator() {
    return allocator;
  }

  @Override
  public long getBackBufferDurationUs() {
    /*
     * We don't want to retain any back buffer.
     */
    return 0;
  }

  @Override
  public boolean retainBackBufferFromKeyframe() {
    /*
     * We don't want to retain any backward buffer.
     */
    return false;
  }

  @Override
  public boolean shouldContinueLoading(final long bufferedDurationUs, final float playbackSpeed) {

    if( bufferedDurationUs == 0 ) {
      // no data cached yet (nothing to base decision on)
      return true;
    }

    boolean ret = false;
    // The delegate's lock guards the cache fields read below, which other code sharing that lock
    // may change.
    adaptiveCacheDelegate.lock.lock();
    try {
      // keep loading only while the allocator plus a few more allocations still fits into the in-memory cache
      if( (!adaptiveCacheDelegate.isBusy()) ) {
          long inMemoryCacheSize = adaptiveCacheDelegate.getInMemoryCacheSizeResolved();
          boolean roomLeftInCache = false;
          boolean haveCache = inMemoryCacheSize > 0;
          if( haveCache ) {
              long allocatedBytes = allocator.getTotalBytesAllocated();
              // Headroom of three more allocations: with a 65536-byte allocation length that is
              // 196608 bytes, so 9,900,000 bytes allocated against a 10,000,000-byte cache stops
              // loading.
              long newAllocBytes = (long) allocator.getIndividualAllocationLength() * 3;
              roomLeftInCache = allocatedBytes + newAllocBytes < inMemoryCacheSize;
          }
          // A resolved cache size of zero or less never allows loading once any data is buffered.
          ret = haveCache && roomLeftInCache;
      }
    } finally {
      adaptiveCacheDelegate.lock.unlock();
    }

    return ret;
  }

  @Override
  public boolean shouldStartPlayback(final long bufferedDurationUs, final float playbackSpeed, final boolean rebuffering) {

    adaptiveCacheDelegate.lock.lock();
    boolean ret = false;
    try {
      // While the delegate is busy, playback is held back regardless of buffered duration or
      // rebuffering.
      if( !adaptiveCacheDelegate.isBusy() ) {
        if( adaptiveCacheDelegate.dataSource.bufParams.bufferHealthy ) {
          long cacheHead = adaptiveCacheDelegate.dataSource.bufParams.lastContiguouslyCachedByteAvailable;
          long currPositionUs = adaptiveCacheDelegate.getPositionUsClamped();
          long posOfFirstSample = adaptiveCacheDelegate.getPositionOfEarliestNearestSampleFrom(currPositionUs, false);
          long lastByteToLoad = adaptiveCacheDelegate.getCurrentlyEstimatedLastByteToCache(posOfFirstSample);

          // Playback starts only once the contiguously cached bytes reach the estimated last byte
          // needed from the nearest earlier sample at the clamped position; the subtraction form
          // returns true when the two are equal.
          ret = cacheHead - lastByteToLoad >= 0;
        }
      }
    } finally {
      adaptiveCacheDelegate.lock.unlock();
    }
    return ret;
  }

  /**
   * Prepare keeps the allocator's memory, while stop and release pass true to drop it as well.
   */
  private void reset(final boolean resetAllocator) {
    targetBufferSize = 0;
    if (resetAllocator) {
      allocator.reset();
    }
  }
}
