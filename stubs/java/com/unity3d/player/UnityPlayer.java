// Stand-in for Unity's player class (the Unity engine is the host and is not rebuilt here).
// Only what the plug-ins read: the Activity that Unity runs in, set by the host.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The Activity that Unity runs in; set by the host. */
    public static Activity currentActivity;
}
