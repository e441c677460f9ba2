/*
 * Lazily created singleton lifecycle listener for tracking. onResume only defers to the base
 * class, and all three public methods have empty bodies.
 */
package org.cocos2dx.cpp.tracking;

import android.app.Activity;

import org.cocos2dx.cpp.inapps.InAppsLifecycleListener;
import org.cocos2dx.cpp.utils.AppLifecycle;

public class MATAppLifecycleListener extends AppLifecycle {
    private static MATAppLifecycleListener sInstance = null;

    public static MATAppLifecycleListener getInstance() {
        if(null == sInstance) {
            sInstance = new MATAppLifecycleListener();
        }

        return sInstance;
    }

    /**
     * Does not create the instance, so the result is null until getInstance has run.
     */
    public static Object getJniInstance() {
        return sInstance;
    }

    @Override
    public void onResume(Activity thisActivity) {
        super.onResume(thisActivity);
    }

    public void initializeMobileAppTracker() {

    }

    public void logInAppPurchase(InAppsLifecycleListener.InAppData product, String purchaseData) {

    }

    public void logServerLogin(String userId, String serverId) {

    }
}
