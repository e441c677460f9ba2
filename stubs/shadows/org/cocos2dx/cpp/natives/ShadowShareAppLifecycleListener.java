/*
 * Records each share result in NativeJournal.
 */
package org.cocos2dx.cpp.natives;

import org.cocos2dx.cpp.share.ShareAppLifecycleListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the game's C++ side of ShareAppLifecycleListener's native. */
@Implements(ShareAppLifecycleListener.class)
public class ShadowShareAppLifecycleListener {
    @Implementation
    protected static void shareCallback(boolean shareSuccess) {
        NativeJournal.record("shareCallback", shareSuccess);
    }
}
