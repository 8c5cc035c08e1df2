/*
 * Media fragment that plays one content URI through a SimpleExoPlayer. load stores the URI once
 * the base class accepts it, then calls startLoading. startLoading builds an extractor media
 * source for the stored URI and prepares the player with it. It reports a failure, or the start of
 * loading, to the control listener taken from the params. Load errors raised later by the media
 * source go to the playback listener. getNormalizedBufferHealth derives a buffer measure from the
 * player's positions.
 */
package com.zallebex.extensionsframe8;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

public class SimpleMediaPlayer8Fragment extends MediaPlayer8Fragment {
    private static final String TAG = SimpleMediaPlayer8Fragment.class.getName();

    private SimpleMediaPlayer8Params mParams;
    private String mContentUri;

    public static SimpleMediaPlayer8Fragment newInstance(SimpleMediaPlayer8Params params) {
        SimpleMediaPlayer8Fragment ret = new SimpleMediaPlayer8Fragment();
        ret.setParams(params);
        return ret;
    }

    /**
     * Hands the params to the base class and also keeps them here with their subclass type, which
     * is how controlListener is reached.
     */
    protected void setParams(SimpleMediaPlayer8Params params) {
        super.setParams(params);
        mParams = params;
    }

    @Override
    protected SimpleExoPlayerHolder initPlayerHolder() {
        return new SimpleExoPlayerHolder() {
            // The player is built as soon as the holder is created, with a default track selector
            // and load control.
            private SimpleExoPlayer mExoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity(),
                    new DefaultTrackSelector(), new DefaultLoadControl(), null, 1);

            @Override
            public SimpleExoPlayer getExoPlayer() {
                return mExoPlayer;
            }

            @Override
            public void setExoPlayer(SimpleExoPlayer exoPlayer) {
                mExoPlayer = exoPlayer;
            }
        };
    }

    @Override
    protected MediaSource createMediaSource(Uri uri, boolean limitedDuration) throws Exception {
        // Each media source gets a new data source factory, whose user agent is derived from the
        // app and the name SimpleMediaPlayer8.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getActivity(),
                Util.getUserAgent(getActivity(), "SimpleMediaPlayer8"), new DefaultBandwidthMeter());
        return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), mMainHandler, new ExtractorMediaSource.EventListener() {
            @Override
            public void onLoadError(IOException error) {
                error.printStackTrace();
                // An exception thrown by the listener is caught and dropped, so it does not escape
                // the media source's error callback.
                if (mPlaybackListener != null) {
                    try {
                        mPlaybackListener.onInternalLoadError(error);
                    } catch (Exception e1) { }
                }
            }
        });
    }

    @Override
    public boolean load(String contentUri) {
        // If the base class refuses the URI, nothing is stored and loading does not start.
        if (!super.load(contentUri)) {
            return false;
        }
        mContentUri = contentUri;
        return startLoading();
    }

    @Override
    public boolean startLoading() {
        Log.d(TAG, "startLoading " + mContentUri);
        // There is nothing to load until load has stored a URI.
        if (mContentUri == null) {
            return false;
        }
        try {
            SimpleExoPlayer exoPlayer = getSimpleExoPlayer();
            exoPlayer.prepare(createMediaSource(Uri.parse(mContentUri), exoPlayer.getPlayWhenReady()));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                mParams.controlListener.onLoadError(e);
            } catch (Exception e1) { }
            return false;
        }
        try {
            mParams.controlListener.onStartedLoading(mContentUri);
        } catch (Exception e1) { }
        return true;
    }

    /** Buffered time ahead of the position relative to the time left, -1 when unknown */
    @Override
    public double getNormalizedBufferHealth() {
        try {
            SimpleExoPlayer exoPlayer = getSimpleExoPlayer();
            long duration = exoPlayer.getDuration();
            // A negative position is clamped to 0, so the time left never exceeds the duration.
            long position = Math.max(0, exoPlayer.getCurrentPosition());
            // A non-positive duration gives -1. A position at or past the end gives 1, which also
            // avoids dividing by zero.
            if (duration <= 0) {
                return -1;
            }
            if (position >= duration) {
                return 1;
            }
            // Example: duration 100000 ms, position 40000 and buffered position 70000 give 30000 /
            // 60000 = 0.5. A buffered position behind the playhead counts as 0.
            return Math.max(0, exoPlayer.getBufferedPosition() - position) / (double) (duration - position);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
