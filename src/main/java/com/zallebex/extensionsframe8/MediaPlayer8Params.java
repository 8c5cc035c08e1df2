/*
 * Settings handed to a MediaPlayer8Fragment: a control listener for its callbacks, an initial
 * video surface and the pause and resume flags.
 */
package com.zallebex.extensionsframe8;

import android.view.Surface;

/**
 * params a user can specify for a MediaPlayer8Fragment
 */
public abstract class MediaPlayer8Params {
    public ControlListener controlListener;
    public Surface surface;
    public boolean pauseOnAppPause;
    public boolean resumeOnAppResume;

    public MediaPlayer8Params(ControlListener controlListener, Surface surface) {
        this.controlListener = controlListener;
        this.surface = surface;
    }

    /**
     * Copies only the listener and surface; both flags start false.
     */
    public MediaPlayer8Params(MediaPlayer8Params other) {
        this(other.controlListener, other.surface);
    }
}
