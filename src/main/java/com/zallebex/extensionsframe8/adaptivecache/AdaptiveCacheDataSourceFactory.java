/*
 * ExoPlayer data source factory. Each createDataSource call returns a new AdaptiveCacheDataSource
 * built from the same context and the same shared delegate.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;

public class AdaptiveCacheDataSourceFactory implements DataSource.Factory {

  private final Context context;
  private final AdaptiveCacheDelegate adaptiveCacheDelegate;

  public AdaptiveCacheDataSourceFactory(final Context context, final AdaptiveCacheDelegate adaptiveCacheDelegate)
  {
    this.context = context;
    this.adaptiveCacheDelegate = adaptiveCacheDelegate;
  }

  @Override
  public DataSource createDataSource() {
    return new AdaptiveCacheDataSource(context, adaptiveCacheDelegate);
  }
}
