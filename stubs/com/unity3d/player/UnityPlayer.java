// Stand-in for Unity's UnityPlayer: Unity, the host that loads this plug-in, can't be had here.
// UnitySendMessage logs what the game's C# would receive, so a run shows it and tests read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs here; Unity delivers the message to the named GameObject's method.
        Log.i("UnityPlayer", gameObject + " " + method + " " + message);
    }
}
