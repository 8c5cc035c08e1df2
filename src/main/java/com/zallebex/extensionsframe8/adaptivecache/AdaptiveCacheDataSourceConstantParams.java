/*
 * Groups the objects that an adaptive cache data source works with behind final references. These
 * are the context, the cache, a file source for cache reads, a tee source for cache writes, an
 * HTTP source for upstream fetches, and a byte buffer.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TeeDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

public class AdaptiveCacheDataSourceConstantParams {
  public final Context context;
  public final SimpleCache cache;
  public final FileDataSource cacheReadDataSource;
  public final TeeDataSource cacheWriteDataSource;
  public final DefaultHttpDataSource upstreamDataSource;
  /**
   * Each params object allocates its own buffer of AdaptiveCacheDelegate.DOWNLOAD_BUFFER bytes.
   * Only the reference is final, so every user of this object shares and can overwrite the
   * buffer's contents.
   */
  public final byte[] cacheAheadBuffer = new byte[AdaptiveCacheDelegate.DOWNLOAD_BUFFER];

  public AdaptiveCacheDataSourceConstantParams(final Context context, final SimpleCache cache, final FileDataSource cacheReadDataSource,
                                               final TeeDataSource cacheWriteDataSource, final DefaultHttpDataSource upstreamDataSource)
  {
    this.context = context;
    this.cache = cache;
    this.cacheReadDataSource = cacheReadDataSource;
    this.cacheWriteDataSource = cacheWriteDataSource;
    this.upstreamDataSource = upstreamDataSource;
  }
}
