/*
 * Defines the callbacks that a media player fragment's user receives for initialization, loading,
 * seeking, stopping a load, view destruction and release, with failures reported as Throwables.
 * The nested CallWrapper implements the same interface and forwards each callback to a target
 * listener through HandlerCallWrapper.call. The target therefore runs on the Handler's thread, or
 * on the caller's thread when no Handler is given. Callers hold the wrapper as an ordinary
 * ControlListener and need not know which thread delivers the calls.
 */
package com.zallebex.extensionsframe8;

import android.os.Handler;

public interface ControlListener {
    void onInitialized(MediaPlayer8Fragment fragment);
    void onInitializationError(Throwable t);
    void onStartedLoading(String uriString);

    void onLoadError(Throwable t);
    void onSeekRequestAccepted(double timeMs);
    void onSeekRequestRejected(String uriString, Throwable t);

    void onStopLoadingError(Throwable t);
    void onStopLoadingSuccess();
    void onDestroyView();
    void onRelease();

    /**
     * Every method packs its arguments into a Runnable and hands it to call(). Because mTarget is
     * read inside run(), a target replaced by setTarget before a posted Runnable executes is the
     * one that receives it. Callbacks posted to one Handler reach the target in the order they
     * were made.
     */
    class CallWrapper extends HandlerCallWrapper<ControlListener> implements ControlListener {

        public CallWrapper(Handler handler, ControlListener target) {
            super(handler, target);
        }

        @Override
        public void onInitialized(final MediaPlayer8Fragment fragment){
            // Parameters are declared final so the anonymous Runnable can capture them; the same
            // pattern repeats in every method below.
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onInitialized(fragment);
                }
            });
        }

        @Override
        public void onInitializationError(final Throwable t){
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onInitializationError(t);
                }
            });
        }

        @Override
        public void onStartedLoading(final String uriString){
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onStartedLoading(uriString);
                }
            });
        }

        @Override
        public void onLoadError(final Throwable t) {
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onLoadError(t);
                }
            });
        }

        @Override
        public void onSeekRequestAccepted(final double timeMs){
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onSeekRequestAccepted(timeMs);
                }
            });
        }

        @Override
        public void onSeekRequestRejected(final String uriString, final Throwable t){
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onSeekRequestRejected(uriString, t);
                }
            });
        }

        @Override
        public void onStopLoadingError(final Throwable t){
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onStopLoadingError(t);
                }
            });
        }

        @Override
        public void onStopLoadingSuccess(){
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onStopLoadingSuccess();
                }
            });
        }

        @Override
        public void onDestroyView(){
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onDestroyView();
                }
            });
        }

        @Override
        public void onRelease(){
            call(new Runnable() {
                @Override
                public void run() {
                    mTarget.onRelease();
                }
            });
        }
    }

}
