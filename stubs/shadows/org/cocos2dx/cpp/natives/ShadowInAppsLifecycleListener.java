/*
 * Records each native call with its arguments; consumability comes only from ids the test
 * registered.
 */
package org.cocos2dx.cpp.natives;

import org.cocos2dx.cpp.inapps.InAppsLifecycleListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the game's C++ side of InAppsLifecycleListener's natives. */
@Implements(InAppsLifecycleListener.class)
public class ShadowInAppsLifecycleListener {
    @Implementation
    protected boolean isSkuIDConsumable(String skuID) {
        NativeJournal.record("isSkuIDConsumable", skuID);
        return NativeJournal.isConsumable(skuID);
    }

    @Implementation
    protected void fillInProductDetails(String skuID, String price, String currencyCode) {
        NativeJournal.record("fillInProductDetails", skuID, price, currencyCode);
    }

    @Implementation
    protected void initializeProductCallback(boolean isSuccess) {
        NativeJournal.record("initializeProductCallback", isSuccess);
    }

    @Implementation
    protected void makePaymentCallback(boolean isSuccess, boolean isRestored, boolean isRestoredFromBoard,
            String skuId, String errorDescription) {
        NativeJournal.record("makePaymentCallback", isSuccess, isRestored, isRestoredFromBoard, skuId, errorDescription);
    }
}
