/*
 * Package-private subclass that adds only a constructor to the platform Dialog.
 */
package org.cocos2dx.cpp.utils;

import android.content.Context;

class Dialog extends android.app.Dialog {
    public Dialog (Context context) {
        super(context);
    }
}
