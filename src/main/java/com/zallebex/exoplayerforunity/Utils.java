/*
 * Returns the Unity player's current activity as an Android Context.
 */
package com.zallebex.exoplayerforunity;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class Utils {
    public static Context getUnityContext() {
        return UnityPlayer.currentActivity;
    }
}
