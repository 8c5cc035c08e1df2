/*
 * Stand-in for Unity's host class com.unity3d.player.UnityPlayer (Unity's Android runtime, which
 * loads the plug-in): only its static currentActivity, the activity Unity runs in, which the host
 * sets before it calls into the plug-in.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
