// Stand-in for Unity's UnityPlayerActivity: Unity, the host that loads this plug-in, can't be had
// here. It is a plain Activity, so the plug-in's activity runs under Robolectric.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here, unlike Unity's, which creates and shows the game player.
 */
public class UnityPlayerActivity extends Activity {
}
