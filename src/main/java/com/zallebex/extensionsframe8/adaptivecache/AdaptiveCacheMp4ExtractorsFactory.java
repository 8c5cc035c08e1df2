/*
 * Supplies ExoPlayer with one new Mp4Extractor on each call and passes it to the shared delegate
 * through setMp4Extractor, so the delegate has access to the extractor in use.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;

public class AdaptiveCacheMp4ExtractorsFactory implements ExtractorsFactory {

  private final AdaptiveCacheDelegate adaptiveCacheDelegate;

  public AdaptiveCacheMp4ExtractorsFactory(final AdaptiveCacheDelegate adaptiveCacheDelegate)
  {
    this.adaptiveCacheDelegate = adaptiveCacheDelegate;
  }

  @Override
  public Extractor[] createExtractors() {

    final Mp4Extractor mp4Extractor = new Mp4Extractor();

    // A null delegate is accepted by the constructor and only fails here, on the first extractor
    // request.
    if( adaptiveCacheDelegate != null ){
      adaptiveCacheDelegate.setMp4Extractor(mp4Extractor);
    }else{
      throw new IllegalStateException("adaptiveCacheInfo = null");
    }
    return new Extractor[] { mp4Extractor };
  }
}
