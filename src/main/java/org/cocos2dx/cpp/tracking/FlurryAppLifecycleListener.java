/*
 * Lazily created singleton lifecycle listener for tracking. Its start and stop hooks only defer to
 * the base class, and its public methods have empty bodies, so calling them has no effect.
 */
package org.cocos2dx.cpp.tracking;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.utils.AppLifecycle;

public class FlurryAppLifecycleListener extends AppLifecycle {
    private static FlurryAppLifecycleListener sInstance = null;

    private FlurryAppLifecycleListener() {}

    public static FlurryAppLifecycleListener getInstance() {
        if(null == sInstance) {
            sInstance = new FlurryAppLifecycleListener();
        }

        return sInstance;
    }

    /**
     * Returns the current instance without creating it, so the result is null until getInstance
     * has run.
     */
    public static Object getJniInstance() {
        return sInstance;
    }

    private boolean mFlurryEnabled = false;
    private List<AppActivity.ActivityEventAction> mLateActivityEvents = new ArrayList<AppActivity.ActivityEventAction>();

    @Override
    public void onStart(Activity thisActivity) {
        super.onStart(thisActivity);
    }

    @Override
    public void onStop(Activity thisActivity) {
        super.onStop(thisActivity);
    }

    public void initializeFlurry() {

    }

    public void logInAppPurchase(String inGameId) {

    }
}
