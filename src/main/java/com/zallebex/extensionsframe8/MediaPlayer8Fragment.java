/*
 * Base fragment that owns an ExoPlayer through a SimpleExoPlayerHolder supplied by a subclass,
 * which also builds the media sources. The player is built in onCreate from the params given to
 * setParams, so setParams must run before the fragment is added, and the instance is retained so
 * the player outlives activity recreation. onCreateView adds a debug text overlay and a timer that
 * calls updateDebugInfo, both undone in onDestroyView, while onPause and onResume pause and resume
 * playback as the params ask. release tears the player down, nulls the holder, notifies the
 * control listener and removes the fragment; after that the public player accessors report false
 * or -1.
 */
package com.zallebex.extensionsframe8;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Point;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.util.Util;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public abstract class MediaPlayer8Fragment extends Fragment {
    private static final String TAG = MediaPlayer8Fragment.class.getName();

    protected enum MediaSourceType {
        UNSET,
        DEFAULT_MEDIA_EXTRACTOR,
        SMOOTH_STREAMING,
        DASH,
        HLS
    }

    //params must be set via setParams() to work
    protected abstract MediaSource createMediaSource(Uri uri, boolean limitedDuration) throws Exception;
    public abstract double getNormalizedBufferHealth();
    /**
     * Called once per player build from initPlayer; if a surface is set in the params, the
     * returned holder must already have a player, since the surface is applied to it directly.
     */
    protected abstract SimpleExoPlayerHolder initPlayerHolder();

    /**
     * Dereferenced by every lifecycle callback and by the pause and resume setters, so it has to
     * be non-null before onCreate runs.
     */
    private MediaPlayer8Params mParams;
    protected SimpleExoPlayerHolder mExoPlayerHolder;
    protected PlaybackListener mPlaybackListener;
    protected boolean mActivityPaused;
    /**
     * Three states: null means nothing was captured in the last onPause, while true or false is
     * the playWhenReady value seen just before pausing.
     */
    private Boolean mValueOfPlayWhenReadyInOnPause;
    protected int mContentType;
    /**
     * Set only after onCreateView has fully built the view and cleared in onDestroyView, so the
     * two stay paired and stopPlaybackAndLoading can tell whether a view exists.
     */
    protected boolean mInitialized;
    protected Handler mMainHandler;

    protected boolean mDisplayDebugInfoInOSD;
    protected boolean mCollectDebugInfo;
    protected String mDebugInfo;
    private Subscription mUIUpdateSubscription;
    /**
     * The OSD flag shows or hides this whole root, not only the debug overlay inside it.
     */
    protected RelativeLayout mRoot;
    protected TextView mDebugInfoTextView;

    protected void setParams(MediaPlayer8Params params) {
        mParams = params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        try {
            // The fragment is retained only if initPlayer succeeds; on any exception the control
            // listener is told and the fragment removes itself instead.
            super.onCreate(savedInstanceState);
            mMainHandler = new Handler();
            initPlayer();
            setRetainInstance(true);
        } catch (Exception e) {
            e.printStackTrace();
            // The inner try also absorbs a missing params object or listener, so the removal below
            // still runs.
            try { mParams.controlListener.onInitializationError(e); } catch (Exception e1) { /*ignore*/ }
            // onCreate runs inside the fragment manager's transaction, so the removal is queued.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivityPaused = false;

        // Both flags are needed; resumeOnAppResume alone does nothing, because without
        // pauseOnAppPause no state was captured in onPause.
        if(mParams.pauseOnAppPause && mParams.resumeOnAppResume) {
            //resume only if playback was active when the app was paused
            if(mValueOfPlayWhenReadyInOnPause != null && mValueOfPlayWhenReadyInOnPause == true) {
                setPlayWhenReady(true);
            }
        }
    }

    @Override
    public void onPause() {
        mActivityPaused = true;

        // Cleared on every pause so that a value captured during an earlier pause cannot restart
        // playback later.
        mValueOfPlayWhenReadyInOnPause = null;

        // A finishing activity gets no later chance to release the player here; release also
        // removes this fragment.
        if(getActivity().isFinishing()) {
            //now destroy, as it won't happen otherwise
            release();
        }
        else if(mParams.pauseOnAppPause && mExoPlayerHolder != null) {
            SimpleExoPlayer simpleExoPlayer = mExoPlayerHolder.getExoPlayer();

            if(simpleExoPlayer != null) {
                mValueOfPlayWhenReadyInOnPause = simpleExoPlayer.getPlayWhenReady();
                // Playback is paused only when it was running; the captured true is what makes
                // onResume restart it.
                if(mValueOfPlayWhenReadyInOnPause) {
                    setPlayWhenReady(false);
                }
            }
        }

        //DO NOT DEINITIALIZE RESOURCES HERE!!!
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // A second view creation without onDestroyView in between is treated as a lifecycle error.
        if (mInitialized) {
            throw new IllegalStateException("onCreateView: mInitialized was already true");
        }

        try {
            mRoot = (RelativeLayout) inflater.inflate(R.layout.fragment_exoplayer, container, false);
            initViews();
            initResourcesOnViewCreate();
            mInitialized = true;
        } catch (Exception exception) {
            // The listener hears of the failure before the exception is rethrown, and mInitialized
            // stays false, so onDestroyView will skip the teardown.
            try { mParams.controlListener.onInitializationError(exception); } catch (Exception e) { /*ignore*/ }
            throw exception;
        }

        // Reached only after the view, overlay and timer are all in place.
        try { mParams.controlListener.onInitialized(this); } catch (Exception e) { /*ignore*/ }
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");

        // Nothing to undo if onCreateView failed or never ran.
        if (mInitialized) {
            releaseResourcesOnViewDestroy();

            // The retained fragment outlives its activity, so the view references are dropped to
            // keep the old views from being held.
            mDebugInfoTextView = null;
            mRoot = null;

            mInitialized = false;
            // The listener is told only when a view actually existed.
            try { mParams.controlListener.onDestroyView(); } catch (Exception e) { /*ignore*/ }
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A fragment removed while its activity keeps running is not released by onPause or
        // onDestroyView.
        if (mExoPlayerHolder != null) {
            release();
        }
        super.onDestroy();
    }

    /**
     * Empty hook that runs before initPlayerHolder, letting a subclass prepare what the holder
     * needs.
     */
    protected void initPlayerResources() throws Exception {
        Log.d(TAG, "initPlayerResources");
    }

    protected void initPlayer() throws Exception {
        Log.d(TAG, "initPlayer");
        initPlayerResources();

        mExoPlayerHolder = initPlayerHolder();
        // Applies a surface supplied up front; later surfaces go through setVideoSurface.
        if(mParams.surface != null) {
            mExoPlayerHolder.getExoPlayer().setVideoSurface(mParams.surface);
        }
    }

    protected void initViews() {
        Log.d(TAG, "initViews");

        // The overlay takes 40% of the display width and 70% of its height, anchored bottom-right;
        // on a 1920x1080 display that is 768 by 756 pixels.
        RelativeLayout overlay = new RelativeLayout(getActivity());
        overlay.setId(View.generateViewId());

        Point displaySize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);

        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                (int) (displaySize.x * 0.4f),//width
                (int) (displaySize.y * 0.7f));//height

        overlayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        overlayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        mDebugInfoTextView = new TextView(getActivity());
        mDebugInfoTextView.setId(View.generateViewId());
        mDebugInfoTextView.setTextColor(Color.WHITE);
        mDebugInfoTextView.setShadowLayer(10, 5, 5, Color.BLACK);
        mDebugInfoTextView.setTextSize(14);

        RelativeLayout.LayoutParams textViewParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.MATCH_PARENT);

        overlay.addView(mDebugInfoTextView, textViewParams);

        mRoot.addView(overlay);
        // Reapplies the stored flag now that mRoot exists, so a setDisplayDebugInfoInOSD call made
        // before the view was built still takes effect.
        setDisplayDebugInfoInOSD(mDisplayDebugInfoInOSD); //update visibility of mRoot
    }

    protected void initResourcesOnViewCreate() {
        Log.d(TAG, "initResourcesOnViewCreate");
        // The first tick comes after 2000 ms, then every 300 ms; ticks are delivered on the main
        // thread so updateDebugInfo may touch views, and the subscription lives until
        // releaseResourcesOnViewDestroy cancels it.
        mUIUpdateSubscription = Observable
                .interval(2000, 300, TimeUnit.MILLISECONDS) //start after 2sec, then repeat every 0.3sec
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        updateDebugInfo();
                    }
                });
    }

    /**
     * Empty hook invoked on each timer tick.
     */
    protected void updateDebugInfo() { }

    protected void releaseResourcesOnViewDestroy() {
        Log.d(TAG, "releaseResourcesOnViewDestroy");

        // Cancelling the timer first keeps updateDebugInfo from running against views that are
        // about to be dropped.
        if (mUIUpdateSubscription != null) {
            mUIUpdateSubscription.unsubscribe();
            mUIUpdateSubscription = null;
        }

        // getActivity can already be null once detached, hence the check before asking whether it
        // is finishing.
        if(getActivity() != null && getActivity().isFinishing()) {
            //now destroy, as it won't happen otherwise
            try {
                release();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void createMediaSource(Uri uri) throws Exception {
        // Shorthand that passes limitedDuration as true.
        createMediaSource(uri, true);
    }

    protected void tryRemoveFragmentFromFragmentManager(Exception e)
    {
        try {
            // From API 24 the removal commits synchronously; older versions queue it and then
            // flush pending transactions so it takes effect before returning. Any failure, such as
            // a missing activity, is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getActivity().getFragmentManager().beginTransaction().remove(this).commitNowAllowingStateLoss();
            }
            else {
                getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                getActivity().getFragmentManager().executePendingTransactions();
            }
        }
        catch (Exception e1) { /*ignore*/ }
    }

    /**
     * Returns false without touching the params when no player exists; otherwise the surface is
     * also stored in the params, which initPlayer applies whenever a player is built.
     */
    public boolean setVideoSurface(Surface surface) {
        SimpleExoPlayerHolder playerHolder = mExoPlayerHolder;
        if(playerHolder == null) {
            return false;
        }
        SimpleExoPlayer simpleExoPlayer = playerHolder.getExoPlayer();
        if(simpleExoPlayer == null) {
            return false;
        }

        try {
            mParams.surface = surface;
            simpleExoPlayer.setVideoSurface(surface);
            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * With no player the stored listener is cleared and false returned.
     */
    public boolean setPlaybackListener(PlaybackListener playbackListener) {
        SimpleExoPlayerHolder playerHolder = mExoPlayerHolder;
        if(playerHolder == null) {
            mPlaybackListener = null;
            return false;
        }
        SimpleExoPlayer simpleExoPlayer = playerHolder.getExoPlayer();
        if(simpleExoPlayer == null) {
            mPlaybackListener = null;
            return false;
        }

        // The previous listener is detached from both the player and its video callbacks before
        // the new one is attached.
        if(mPlaybackListener != null) {
            simpleExoPlayer.removeListener(mPlaybackListener);
            simpleExoPlayer.setVideoListener(null);
            mPlaybackListener = null;
        }

        mPlaybackListener = playbackListener;
        // Removing before adding keeps a listener passed twice from being registered twice.
        simpleExoPlayer.removeListener(mPlaybackListener);
        simpleExoPlayer.addListener(mPlaybackListener);
        simpleExoPlayer.addVideoListener(mPlaybackListener);

        return true;
    }

    /**
     * calculation of debug info can lead to overhead in ui thread, so only enable if necessary
     */
    public void setCollectDebugInfo(boolean collect) {
        mCollectDebugInfo = collect;
    }

    public String getDebugInfo() {
        return mDebugInfo;
    }

    public void setDisplayDebugInfoInOSD(boolean display) {
        // The flag is kept even without a view, so initViews can apply it once mRoot exists.
        mDisplayDebugInfoInOSD = display;
        if(mRoot != null) {
            mRoot.setVisibility(display ? View.VISIBLE : View.GONE);
        }
    }

    public void setPauseOnAppPause(boolean pause) {
        // Written straight into the params, so it takes effect at the next onPause.
        mParams.pauseOnAppPause = pause;
    }

    public void setResumeOnAppResume(boolean resume) {
        // Read at the next onResume, and only when pauseOnAppPause is also set.
        mParams.resumeOnAppResume = resume;
    }

    /**
     * Detects the content type of the given uri. Returns false for a null or empty uri.
     */
    public boolean load(String videoUriStr) {
        // Only infers and stores the content type; no source is built and the player is not
        // prepared here.
        if (videoUriStr == null || videoUriStr.length() == 0) {
            return false;
        }

        //clear query-string to be able to detect content-type correctly
        int idx = videoUriStr.indexOf("?");
        mContentType = Util.inferContentType(idx == -1 ? videoUriStr : videoUriStr.substring(0, idx));

        return true;
    }

    /**
     * prepares or restarts current track
     */
    public boolean startLoading()
    {
        // The base does nothing and reports success; subclasses supply the loading.
        return true;
    }

    /**
     * Tries to stop playback and loading of current track. Use 'startLoading' to start loading again
     * and 'setPlayWhenReady' to start playback.
     */
    public boolean stopPlaybackAndLoading()
    {
        // Returns false before onCreateView has completed, even if a player already exists.
        if (!mInitialized) {
            //nothing to stop, return
            return false;
        }

        SimpleExoPlayer simpleExoPlayer = getSimpleExoPlayer();
        if(simpleExoPlayer == null) {
            return false;
        }
        simpleExoPlayer.setPlayWhenReady(false);
        // A failure inside stop is printed and reported as false, after playWhenReady has already
        // been cleared.
        try { simpleExoPlayer.stop(); return true; } catch(Exception e) { e.printStackTrace(); return false; }
    }

    public boolean setPlayWhenReady(boolean playWhenReady) {
        SimpleExoPlayerHolder playerHolder = mExoPlayerHolder;
        if(playerHolder == null) {
            return false;
        }
        SimpleExoPlayer simpleExoPlayer = playerHolder.getExoPlayer();
        if(simpleExoPlayer == null) {
            return false;
        }

        // Sets the flag only; whether playback actually starts depends on the player's buffering
        // state.
        simpleExoPlayer.setPlayWhenReady(playWhenReady);
        return true;
    }

    public boolean getPlayWhenReady() {
        SimpleExoPlayerHolder playerHolder = mExoPlayerHolder;
        if(playerHolder == null) {
            return false;
        }
        SimpleExoPlayer simpleExoPlayer = playerHolder.getExoPlayer();
        if(simpleExoPlayer == null) {
            return false;
        }

        return simpleExoPlayer.getPlayWhenReady();
    }

    /**
     * In range [0,1], -1 on error
     */
    public double getProgress01() {
        SimpleExoPlayerHolder playerHolder = mExoPlayerHolder;
        if(playerHolder == null) {
            return -1;
        }
        SimpleExoPlayer simpleExoPlayer = playerHolder.getExoPlayer();
        if(simpleExoPlayer == null) {
            return -1;
        }

        long duration = simpleExoPlayer.getDuration(); //unit: milliseconds
        if(duration <= 0) {
            return -1;
        }

        double currentTime = simpleExoPlayer.getCurrentPosition(); //unit: milliseconds
        if(currentTime < 0.0) {
            return -1;
        }

        return currentTime / duration;
    }

    /**
     * @return true on success, false on error
     */
    public boolean requestSeek01(double progress) {
        try {
            // A missing holder or player throws a NullPointerException here, which the catch turns
            // into false.
            SimpleExoPlayer simpleExoPlayer = mExoPlayerHolder.getExoPlayer();
            long duration = simpleExoPlayer.getDuration(); //unit: milliseconds
            if(duration <= 0) {
                return false;
            }

            double currentTime = simpleExoPlayer.getCurrentPosition(); //unit: milliseconds
            // A seek is only requested once the current position is above zero; at position 0 the
            // method returns false.
            if(currentTime <= 0.0) {
                return false;
            }

            // The target is not clamped to the duration; progress 0.5 of 120000 ms seeks to 60000
            // ms.
            simpleExoPlayer.seekTo((long)Math.floor(progress * duration));

            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * @return true on success, false on error
     */
    public boolean setVolume(float value) {
        try {
            // With no player this call gets null and the next line throws, which the catch turns
            // into false.
            SimpleExoPlayer simpleExoPlayer = getSimpleExoPlayer();
            simpleExoPlayer.setVolume(value);
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    public float getVolume() {
        try {
            SimpleExoPlayer simpleExoPlayer = getSimpleExoPlayer();
            return simpleExoPlayer.getVolume();
        }
        catch(Exception e) {
            // -1 marks the case with no player.
            return -1;
        }
    }

    public boolean setPlaybackRate(float value) {
        //setPlaybackParams is supported since android >= 23 marshmallow
        if(Build.VERSION.SDK_INT < 23) {
            return false;
        }

        try {
            SimpleExoPlayer simpleExoPlayer = getSimpleExoPlayer();
            simpleExoPlayer.setPlaybackParams(new PlaybackParams().setSpeed(value));
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * Example: 90000 ms buffered of a 120000 ms duration gives 0.75; a buffered position outside
     * [0, duration] gives -1.
     */
    public double getBufferLevel01RelativeToDuration() {
        double outVal = -1.0;

        try {
            SimpleExoPlayer simpleExoPlayer = mExoPlayerHolder.getExoPlayer();

            long duration = simpleExoPlayer.getDuration(); //unit: milliseconds
            if(duration <= 0) {
                return outVal;
            }

            double bufferedPosition = simpleExoPlayer.getBufferedPosition(); //unit: milliseconds
            if((bufferedPosition < 0.0) || (bufferedPosition > duration)) {
                return outVal;
            }

            //in range [0,1]
            outVal = bufferedPosition / duration;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return outVal;
    }

    public double getProgressSeconds() {
        try {
            SimpleExoPlayer simpleExoPlayer = mExoPlayerHolder.getExoPlayer();
            long progress = simpleExoPlayer.getCurrentPosition(); //unit: milliseconds
            // 12345 ms becomes 12.345 s; a negative position gives -1.
            return progress >= 0 ? (progress / 1000.0) : -1.0;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1.0;
        }
    }

    public double getDurationSeconds() {
        try {
            SimpleExoPlayer simpleExoPlayer = mExoPlayerHolder.getExoPlayer();
            long duration = simpleExoPlayer.getDuration(); //unit: milliseconds
            // An unknown or non-positive duration gives -1.
            return duration > 0 ? (duration / 1000.0) : -1.0;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1.0;
        }
    }

    public SimpleExoPlayer getSimpleExoPlayer()
    {
        if(mExoPlayerHolder == null) {
            return null;
        }
        return mExoPlayerHolder.getExoPlayer();
    }

    /**
     * Each teardown step has its own try so one failure cannot skip the rest; nulling the holder
     * afterwards makes the accessors report false or -1, and only then is the listener told and
     * the fragment removed.
     */
    public void release() {
        Log.d(TAG, "release");

        try { mExoPlayerHolder.getExoPlayer().setVideoSurface(null); } catch(Exception e) { /*ignore*/ }
        try { mExoPlayerHolder.getExoPlayer().removeListener(mPlaybackListener); } catch(Exception e) { /*ignore*/ }
        try { mExoPlayerHolder.getExoPlayer().setVideoListener(null); } catch(Exception e) { /*ignore*/ }
        try { mExoPlayerHolder.getExoPlayer().release(); } catch(Exception e) { /*ignore*/ }
        mExoPlayerHolder = null;

        try { mParams.controlListener.onRelease(); } catch (Exception e) { /*ignore*/ }

        tryRemoveFragmentFromFragmentManager(null);
    }
}
