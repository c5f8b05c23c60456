/*
 * Checks under Robolectric that the package's launcher intent resolves to BlindUnityPlayerActivity
 * and that a back press moves the task to the background instead of finishing. A subclass whose
 * moveTaskToBack throws shows that back then falls through to the default handling, which finishes
 * the activity.
 */
package com.alratix.metaverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlindUnityPlayerActivityTest {

    @Test
    public void launchIntentStartsTheActivity() throws Exception {
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the next line would then throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.alratix.metaverse");
        assertEquals(BlindUnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        // The class is loaded by the name in the intent rather than written in, so the test covers
        // the manifest entry itself.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        assertTrue(activity instanceof BlindUnityPlayerActivity);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backSendsTaskToBackgroundWithoutFinishing() {
        BlindUnityPlayerActivity activity = Robolectric.buildActivity(BlindUnityPlayerActivity.class).setup().get();
        activity.onBackPressed();
        // Robolectric's shadow records the move to the back, since no real task switch happens
        // here.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    /** An activity whose move to the background fails, as on a system that refuses it. */
    public static class RefusingActivity extends BlindUnityPlayerActivity {
        @Override
        public boolean moveTaskToBack(boolean nonRoot) {
            // Throwing here makes onBackPressed take its fallback path, which the third test
            // expects to finish the activity.
            throw new IllegalStateException("refused");
        }
    }

    @Test
    public void backFallsBackToDefaultHandlingWhenMoveFails() {
        RefusingActivity activity = Robolectric.buildActivity(RefusingActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
