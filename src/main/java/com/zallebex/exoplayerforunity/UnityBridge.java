/*
 * Lets Unity start or restart a media player fragment on the Android UI thread, and provides a
 * Handler bound to Unity's main thread. initOrReinit chooses the fragment class from the type of
 * the params, removes any fragment already registered under that class's tag, and adds the new
 * fragment over the activity's content view. Failures are printed and passed to the params'
 * control listener when one exists; if the caller gave none, a listener with empty callbacks is
 * installed first, on the UI thread.
 */
package com.zallebex.exoplayerforunity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.util.Log;

import com.zallebex.extensionsframe8.ControlListener;
import com.zallebex.extensionsframe8.MediaPlayer8Fragment;
import com.zallebex.extensionsframe8.MediaPlayer8Params;
import com.zallebex.extensionsframe8.SimpleMediaPlayer8Fragment;
import com.zallebex.extensionsframe8.SimpleMediaPlayer8Params;
import com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheMediaPlayer8Params;

public final class UnityBridge {
    /**
     * Created once, on the thread named UnityMain, and then shared with every caller.
     */
    private static Handler sUnityHandler;

    /**
     * Handler() binds to the current thread's Looper, so the first call has to come from
     * UnityMain; a first call from another thread logs an error and returns null without caching
     * anything, and any later call returns the cached handler whatever its thread.
     */
    public static Handler getUnityHandler() {
        if (sUnityHandler == null) {
            String currentThread = Thread.currentThread().getName();
            if (!"UnityMain".equals(currentThread)) {
                Log.e("UnityBridge", "getUnityHandler is first called, but not from UnityMain. Current thread is " + currentThread + "; " +
                        "must call it from UnityMain at least the first time (in order to be created, as it's a singleton)");
                return null;
            }

            sUnityHandler = new Handler();
        }
        return sUnityHandler;
    }

    /**
     * The fragment transaction is executed immediately by default.
     */
    public static final void initOrReinit(MediaPlayer8Params params) {
        initOrReinit(params, true);
    }

    /**
     * Can be called from the background
     */
    public static final void initOrReinit(final MediaPlayer8Params params, final boolean scheduleImmediately) {
        initOrReinit((Activity) Utils.getUnityContext(), params, scheduleImmediately);
    }

    /**
     * runOnUiThread runs the work at once when the caller is already on the UI thread, and
     * otherwise posts it, so this method can return before the fragment exists.
     */
    public static final void initOrReinit(final Activity activity, final MediaPlayer8Params params, final boolean scheduleImmediately) {
        // A one-element array lets the Runnable swap in the default listener while both catch
        // blocks read the same reference when reporting errors.
        final ControlListener[] listenerOrWrapper = new ControlListener[]{params.controlListener};
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Without a listener, later code in the fragment has nothing to report to,
                        // so an empty implementation is put into params itself.
                        if (params.controlListener == null) {
                            params.controlListener = new ControlListener() {
                                @Override
                                public void onInitialized(MediaPlayer8Fragment fragment) {

                                }

                                @Override
                                public void onInitializationError(Throwable e) {

                                }

                                @Override
                                public void onStartedLoading(String selectedQualityUrl) {

                                }

                                @Override
                                public void onLoadError(Throwable e) {

                                }

                                @Override
                                public void onStopLoadingSuccess() {

                                }

                                @Override
                                public void onStopLoadingError(Throwable e) {

                                }

                                @Override
                                public void onRelease() {

                                }

                                @Override
                                public void onDestroyView() {

                                }

                                @Override
                                public void onSeekRequestAccepted(double targetPosition) {

                                }

                                @Override
                                public void onSeekRequestRejected(String reason, Throwable e) {

                                }
                            };
                            listenerOrWrapper[0] = params.controlListener;
                        }

                        MediaPlayer8Fragment player;
                        // Simple params choose the simple fragment. Any other params are cast to
                        // the adaptive cache type and passed to that fragment's static
                        // newInstance, which is looked up by reflection.
                        if (params instanceof SimpleMediaPlayer8Params) {
                            player = SimpleMediaPlayer8Fragment.newInstance((SimpleMediaPlayer8Params) params);
                        } else {
                            try {
                                player = (MediaPlayer8Fragment) Class.forName("com.zallebex.extensionsframe8.adaptivecache.AdaptiveCacheMediaPlayer8Fragment").
                                        getMethod("newInstance", AdaptiveCacheMediaPlayer8Params.class).invoke(null, (AdaptiveCacheMediaPlayer8Params) params);
                            } catch (Exception e) {
                                // A missing class, a missing method or a params object of the
                                // wrong type all end up here and are rethrown, so the outer catch
                                // reports them.
                                throw new IllegalStateException("AdaptiveCacheMediaPlayer8Fragment is not included: " + e);
                            }
                        }

                        // remove existing instances
                        Fragment oldInstanceFragment = activity.getFragmentManager().findFragmentByTag(player.getClass().getSimpleName());
                        // The tag is the fragment's simple class name, so only one player of each
                        // class is kept. Pending transactions are executed so the removal finishes
                        // before the add below reuses the same tag.
                        if (oldInstanceFragment != null) {
                            activity.getFragmentManager().beginTransaction().remove(oldInstanceFragment).commit();
                            activity.getFragmentManager().executePendingTransactions();
                        }

                        // android.R.id.content is the activity's root content view, so the
                        // fragment's view is placed over the existing layout.
                        activity.getFragmentManager().beginTransaction().add(android.R.id.content, player, player.getClass().getSimpleName()).commit();
                        if (scheduleImmediately) {
                            // When scheduleImmediately is false, the add is committed but runs on
                            // a later pass of the main loop, so findFragmentByTag will not see it
                            // yet.
                            activity.getFragmentManager().executePendingTransactions(); // execute immediately
                        }
                    }
                    catch (Exception e) {
                        // Any exception thrown by the listener while it reports the error is
                        // swallowed, so a faulty listener cannot crash the UI thread.
                        e.printStackTrace();
                        if (listenerOrWrapper[0] != null) {
                            try {
                                listenerOrWrapper[0].onInitializationError(e);
                            } catch (Exception e1) {
                            }
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            // Only failures raised while calling runOnUiThread reach this catch, for example a
            // null activity; errors inside the posted work are handled within the Runnable.
            e.printStackTrace();
            if (listenerOrWrapper[0] != null) {
                try {
                    listenerOrWrapper[0].onInitializationError(e);
                } catch (Exception e1) {
                }
            }
        }
    }
}
