/*
 * Base class for listeners that receive activity lifecycle, result, permission, focus and key
 * callbacks. Every method here does nothing by default, so a subclass overrides only the hooks it
 * needs.
 */
package org.cocos2dx.cpp.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public abstract class AppLifecycle {
    public void onCreate(Activity thisActivity, Bundle savedInstanceState) {

    }

    public void onSaveInstanceState(Activity thisActivity, Bundle outState) {

    }

    public void onStart(Activity thisActivity) {

    }

    public void onResume(Activity thisActivity) {

    }

    public void onPause(Activity thisActivity) {

    }

    public void onStop(Activity thisActivity) {

    }

    public void onDestroy(Activity thisActivity) {

    }

    public void onActivityResult(Activity thisActivity, int requestCode, int resultCode, Intent data) {

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onWindowFocusChanged(Activity thisActivity, boolean hasFocus) {

    }

    /**
     * The default false reports the key as not handled by this listener.
     */
    public boolean onKeyDown(int keyCode, KeyEvent kevent) {
        return false;
    }
}
