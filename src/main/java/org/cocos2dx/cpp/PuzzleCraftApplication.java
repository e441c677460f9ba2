package org.cocos2dx.cpp;

import android.app.Application;
import android.content.Context;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The application named in the manifest. It holds the one event bus, which accepts posts from any
 * thread because the game's native calls arrive on the GL thread.
 */
public class PuzzleCraftApplication extends Application {
    private static PuzzleCraftApplication sInstance = null;

    private final Bus mEventBus = new Bus(ThreadEnforcer.ANY);

    public static PuzzleCraftApplication getAppInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public Bus getEventBus() {
        return mEventBus;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }
}
