/*
 * Params for the simple media player; the control listener and surface go straight to the base
 * class.
 */
package com.zallebex.extensionsframe8;

import android.view.Surface;

public class SimpleMediaPlayer8Params extends MediaPlayer8Params {

    public SimpleMediaPlayer8Params(ControlListener controlListener, Surface surface) {
        super(controlListener, surface);
    }
}
