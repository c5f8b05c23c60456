/*
 * Overrides the Unity activity's back-button behaviour so that back sends the whole task to the
 * background instead of finishing it, and falls back to the default handling if that call throws.
 */
package com.alratix.metaverse;

import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class BlindUnityPlayerActivity extends UnityPlayerActivity {
    private void moveAppToBackground() {
        try {
            Log.i("BlindUnityActivity", "System back pressed, moving task to background.");
            moveTaskToBack(true);
        } catch (Throwable t) {
            Log.w("BlindUnityActivity", "moveTaskToBack failed, fallback to default back handling.", t);
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        moveAppToBackground();
    }
}
