/*
 * Records each terms result in NativeJournal.
 */
package org.cocos2dx.cpp.natives;

import org.cocos2dx.cpp.offers.TermsSDKLifecycleListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the game's C++ side of TermsSDKLifecycleListener's native. */
@Implements(TermsSDKLifecycleListener.class)
public class ShadowTermsSDKLifecycleListener {
    @Implementation
    protected void termsFinishedCallback(boolean isAgeVerificationCriteriaMet) {
        NativeJournal.record("termsFinishedCallback", isAgeVerificationCriteriaMet);
    }
}
