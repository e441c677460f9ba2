/*
 * Records both native calls; the save file name is fixed.
 */
package org.cocos2dx.cpp.natives;

import org.cocos2dx.cpp.playgames.CloudSaveLifecycleListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the game's C++ side of CloudSaveLifecycleListener's natives. */
@Implements(CloudSaveLifecycleListener.class)
public class ShadowCloudSaveLifecycleListener {
    @Implementation
    protected void syncCloudCallback() {
        NativeJournal.record("syncCloudCallback");
    }

    @Implementation
    protected String getSaveFilename() {
        NativeJournal.record("getSaveFilename");
        return "pc2.atgsave";
    }
}
