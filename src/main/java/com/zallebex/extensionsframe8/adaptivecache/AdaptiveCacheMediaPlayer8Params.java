/*
 * Carries the player parameters plus two cache sizing fractions: the share of free disk space the
 * disk cache may use and the share of the allowed RAM the in-memory cache may use. The short
 * constructor sets them to 0.5 and 0.9.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.view.Surface;

import com.zallebex.extensionsframe8.ControlListener;
import com.zallebex.extensionsframe8.MediaPlayer8Params;

public class AdaptiveCacheMediaPlayer8Params extends MediaPlayer8Params {

  public double maxDiskCacheSizeFactorOfFree;
  public double maxRAMCacheSizeFactorOfAllowed;

  public AdaptiveCacheMediaPlayer8Params(final ControlListener ctrlListener, final Surface surface )
  {
    this(ctrlListener, surface, 0.5, 0.9);
  }

  public AdaptiveCacheMediaPlayer8Params(final ControlListener ctrlListener, final Surface surface, final double maxDiskCacheSizeFactorOfFree, final double maxRAMCacheSizeFactorOfAllowed )
  {
    super(ctrlListener, surface);
    init(maxDiskCacheSizeFactorOfFree, maxRAMCacheSizeFactorOfAllowed);
  }

  /**
   * Also callable after construction to replace both fractions; values are stored as given, with
   * no range check.
   */
  public void init(final double maxDiskCacheSizeFactorOfFree, final double maxRAMCacheSizeFactorOfAllowed)
  {
    this.maxDiskCacheSizeFactorOfFree = maxDiskCacheSizeFactorOfFree;
    this.maxRAMCacheSizeFactorOfAllowed = maxRAMCacheSizeFactorOfAllowed;
  }

}
