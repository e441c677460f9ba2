/*
 * Bridges Android activity callbacks to a fixed list of feature listeners and to the app-wide Otto
 * bus. onCreate fills the list once, registers the activity on the bus, and only then gives each
 * listener its onCreate. The list order is the call order for every later callback. Start-up
 * callbacks call super before the listeners, while pause, stop and destroy call the listeners
 * first and super last. Static entry points such as purchaseProduct post events, and the
 * @Subscribe handlers move that work onto the UI or GL thread.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.inapps.InAppsLifecycleListener;
import org.cocos2dx.cpp.notifications.NotificationLifecycleListener;
import org.cocos2dx.cpp.offers.TermsSDKLifecycleListener;
import org.cocos2dx.cpp.playgames.CloudSaveLifecycleListener;
import org.cocos2dx.cpp.playgames.PlayGamesLifecycleListener;
import org.cocos2dx.cpp.share.ShareAppLifecycleListener;
import org.cocos2dx.cpp.tracking.FlurryAppLifecycleListener;
import org.cocos2dx.cpp.tracking.MATAppLifecycleListener;
import org.cocos2dx.cpp.utils.AppLifecycle;
import org.cocos2dx.cpp.utils.ImmersiveModeLifecycleListener;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Launcher activity. It hands every lifecycle callback to each listener and, while it lives, runs
 * the bus events that the listeners post: an action with this activity on the UI thread, or a
 * runnable on the game's GL thread.
 */
public class AppActivity extends Cocos2dxActivity {

    /**
     * Work that needs an activity. It runs with whichever AppActivity is registered on the bus
     * when the event arrives, so posters need no reference to it.
     */
    public interface ActivityEventAction {
        void run(Activity activity);
    }

    /**
     * Otto routes by the posted object's class, so wrapping an action in this type selects
     * onEventRunWithActivity.
     */
    public static class EventRunWithActivity {
        public final ActivityEventAction action;

        public EventRunWithActivity(ActivityEventAction action) {
            this.action = action;
        }
    }

    /**
     * Wrapper whose class selects onEventRunWithGLSurfaceView on the bus.
     */
    public static class EventRunWithGLSurfaceView {
        public final Runnable runnable;

        public EventRunWithGLSurfaceView(Runnable runnable) {
            this.runnable = runnable;
        }
    }

    /**
     * Belongs to this activity, so a recreated activity builds and fills a new list.
     */
    private final List<AppLifecycle> mLifecycleListeners = new ArrayList<AppLifecycle>();

    /**
     * Starts a payment through PayUtil on the UI thread, since the game calls this from its GL
     * thread.
     */
    public static void purchaseProduct(final String id, final String amount, final String param) {
        // Otto delivers on the posting thread. With no activity registered the event reaches no
        // handler and the purchase is never started.
        PuzzleCraftApplication.getAppInstance().getEventBus().post(new EventRunWithActivity(new ActivityEventAction() {
            @Override
            public void run(Activity activity) {
                PayUtil.purchase(activity, id, amount, param);
            }
        }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLifecycleListeners.add(new ImmersiveModeLifecycleListener());
        mLifecycleListeners.add(InAppsLifecycleListener.getInstance(this));
        mLifecycleListeners.add(CloudSaveLifecycleListener.getInstance(this));
        mLifecycleListeners.add(PlayGamesLifecycleListener.getInstance());
        mLifecycleListeners.add(TermsSDKLifecycleListener.getInstance());
        mLifecycleListeners.add(ShareAppLifecycleListener.getInstance());
        mLifecycleListeners.add(FlurryAppLifecycleListener.getInstance());
        mLifecycleListeners.add(MATAppLifecycleListener.getInstance());
        mLifecycleListeners.add(NotificationLifecycleListener.getInstance());

        // Registered before the listener loop, so an event a listener posts from its own onCreate
        // already finds this activity.
        PuzzleCraftApplication.getAppInstance().getEventBus().register(this);

        for (AppLifecycle listener : mLifecycleListeners) {
            listener.onCreate(this, savedInstanceState);
        }
    }

    @Subscribe
    public void onEventRunWithActivity(final EventRunWithActivity event) {
        // Otto calls handlers on the posting thread, which for native calls is the GL thread, so
        // the action is moved to the UI thread that views and dialogs need.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                event.action.run(AppActivity.this);
            }
        });
    }

    @Subscribe
    public void onEventRunWithGLSurfaceView(EventRunWithGLSurfaceView event) {
        runOnGLThread(event.runnable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (AppLifecycle listener : mLifecycleListeners) {
            listener.onSaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (AppLifecycle listener : mLifecycleListeners) {
            listener.onStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (AppLifecycle listener : mLifecycleListeners) {
            listener.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        // Listeners run before super here, the reverse of the start-up callbacks, so they still
        // see the activity in its earlier state.
        for (AppLifecycle listener : mLifecycleListeners) {
            listener.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (AppLifecycle listener : mLifecycleListeners) {
            listener.onStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (AppLifecycle listener : mLifecycleListeners) {
            listener.onDestroy(this);
        }
        // Unregistered after the listeners' onDestroy, so events they post while tearing down
        // still arrive. After this, later posts run nothing on the destroyed activity.
        PuzzleCraftApplication.getAppInstance().getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every listener sees every result, so each one has to ignore request codes it did not
        // start.
        super.onActivityResult(requestCode, resultCode, data);
        for (AppLifecycle listener : mLifecycleListeners) {
            listener.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (AppLifecycle listener : mLifecycleListeners) {
            // Listeners get no activity here, unlike in the other callbacks.
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        for (AppLifecycle listener : mLifecycleListeners) {
            listener.onWindowFocusChanged(this, hasFocus);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The |= does not short-circuit, so every listener sees the key even after one has
        // consumed it, and super runs only when none did. For volume up the listeners return
        // false, so the result is super's.
        boolean consumed = false;
        for (AppLifecycle listener : mLifecycleListeners) {
            consumed |= listener.onKeyDown(keyCode, event);
        }
        return consumed || super.onKeyDown(keyCode, event);
    }
}
