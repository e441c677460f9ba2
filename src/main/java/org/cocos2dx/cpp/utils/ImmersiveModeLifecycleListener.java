/*
 * Keeps the activity in full-screen immersive mode by setting the system UI flags again whenever
 * they may have been cleared. This happens on resume, on regaining window focus, on any system UI
 * visibility change and on volume key presses. The visibility listener and the key handler post
 * the change on the app event bus to run against the activity. The resume and focus hooks apply
 * the flags directly. onKeyDown returns false in every case, so it never reports a key as handled.
 */
package org.cocos2dx.cpp.utils;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;

public class ImmersiveModeLifecycleListener extends AppLifecycle {
    @Override
    public void onCreate(Activity thisActivity, Bundle savedInstanceState) {
        super.onCreate(thisActivity, savedInstanceState);

        // The listener is registered in onCreate on the decor view. Every visibility change,
        // including the bars appearing, leads to the flags being set again.
        thisActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(final int visibility) {
                PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
                    @Override
                    public void run(Activity activity) {
                        setImmersiveMode(activity);
                    }
                }));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent kevent) {
        // Only these two keys trigger the flags again, and every other key is ignored here.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() {
                @Override
                public void run(Activity activity) {
                    setImmersiveMode(activity);
                }
            }));
        }
        return false;
    }

    /**
     * Overrides the base hook with an empty body and does not call super.
     */
    @Override
    public void onPause(Activity thisActivity) {

    }

    @Override
    public void onResume(Activity thisActivity) {
        setImmersiveMode(thisActivity);
    }

    @Override
    public void onWindowFocusChanged(Activity thisActivity, boolean hasFocus) {
        super.onWindowFocusChanged(thisActivity, hasFocus);
        if(hasFocus) {
            setImmersiveMode(thisActivity);
        }
    }

    private void setImmersiveMode(Activity thisActivity) {
        // KITKAT (API 19) introduced IMMERSIVE_STICKY, so older versions only get the low-profile
        // dimming.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Set the content to appear under the system bars so that the
            // content doesn't resize when the system bars hide and show.
            thisActivity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                // Keep the bars hidden, showing them only transiently on swipe
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        } else {
            // Dim the system bars on older versions
            thisActivity.getWindow().getDecorView().setSystemUiVisibility(
                 View.SYSTEM_UI_FLAG_LOW_PROFILE
            );

        }


    }
}
