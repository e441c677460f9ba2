/*
 * Checks AppActivity end to end on the program that AppTestCase starts. It covers what the
 * listeners set up in onCreate, the running of both bus events, and the forwarding of an activity
 * result to the native payment callback. It also covers what teardown releases and stores, and how
 * immersive flags come back after focus, key and system UI changes.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import java.util.Arrays;

import org.cocos2dx.cpp.natives.NativeJournal;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppActivityTest extends AppTestCase {
    /**
     * Expected decor flags, compared with equality so any extra or missing flag fails the test.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void startHandsTheLifecycleToTheListenersAndRunsBusEvents() {
        // The first service intent sent during start-up must be the Play billing bind.
        Intent bind = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.android.vending.billing.InAppBillingService.BIND", bind.getAction());
        assertEquals("com.android.vending", bind.getPackage());
        assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility());

        // One-element arrays let the anonymous classes record results, since captured locals must
        // be effectively final.
        final Activity[] ranWith = new Activity[1];
        final boolean[] ranOnGL = new boolean[1];
        AppActivity.EventRunWithActivity recordActivity = new AppActivity.EventRunWithActivity(
                new AppActivity.ActivityEventAction() {
                    @Override
                    public void run(Activity activity) {
                        ranWith[0] = activity;
                    }
                });
        PuzzleCraftApplication.getAppInstance().getEventBus().post(recordActivity);
        PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithGLSurfaceView(
                new Runnable() {
                    @Override
                    public void run() {
                        ranOnGL[0] = true;
                    }
                }));
        // Both handlers only queue their work, so the queues are run before checking.
        idle();
        assertSame(activity, ranWith[0]);
        assertTrue(ranOnGL[0]);

        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        idle();
        // A cancelled result with empty data reaches the game as a failure with no product id or
        // error.
        assertEquals(Arrays.<Object>asList(false, false, false, null, null),
                NativeJournal.calls("makePaymentCallback").get(0));

        controller.pause().stop().destroy();
        // Destroy releases exactly one connection, the billing one bound at start-up.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains("local_notifications"));

        // Posting the same event after destroy would set ranWith if any activity were still
        // registered; it stays null.
        ranWith[0] = null;
        PuzzleCraftApplication.getAppInstance().getEventBus().post(recordActivity);
        assertEquals(null, ranWith[0]);
    }

    @Test
    public void immersiveFlagsReturnOnFocusVolumeKeyAndSystemUiChange() {
        View decor = activity.getWindow().getDecorView();

        // Losing focus leaves cleared flags alone; only regaining focus restores them.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // The volume key is not consumed, yet the flags still come back.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // A visibility change reported by the decor view is enough to restore the flags.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }
}
