// Stand-in for the Unity engine's player (the host engine, not rebuilt here): only what the
// project's code reads, the activity that Unity runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;
}
