/*
 * Gives every test a fresh program. The native call journal and listener singletons are cleared,
 * the billing bind intent is pointed at this test's store, and AppActivity is taken through setup
 * with the main looper drained. Clearing and binding must come before setup, since onCreate
 * creates the listeners and binds the service. The static helpers let tests drain queued work,
 * wait for a native call, or find which activity a dialog was built on.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingStore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.cocos2dx.cpp.inapps.InAppsLifecycleListener;
import org.cocos2dx.cpp.natives.NativeJournal;
import org.cocos2dx.cpp.notifications.NotificationLifecycleListener;
import org.cocos2dx.cpp.offers.TermsSDKLifecycleListener;
import org.cocos2dx.cpp.playgames.CloudSaveLifecycleListener;
import org.cocos2dx.cpp.playgames.PlayGamesLifecycleListener;
import org.cocos2dx.cpp.share.ShareAppLifecycleListener;
import org.cocos2dx.cpp.tracking.FlurryAppLifecycleListener;
import org.cocos2dx.cpp.tracking.MATAppLifecycleListener;
import org.cocos2dx.cpp.utils.CloudOption;
import org.cocos2dx.cpp.utils.ConfirmDialog;
import org.cocos2dx.cpp.utils.ProgressDialog;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program as a device would, with the stand-in store bound to the billing intent, after
 * dropping the singletons that an earlier test's program left in this class loader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * A class that holds its instance in a static field of its own type must be listed here.
     * Otherwise a test gets the instance built during an earlier test.
     */
    private static final Class<?>[] SINGLETONS = {
        InAppsLifecycleListener.class, CloudSaveLifecycleListener.class, CloudOption.class,
        ConfirmDialog.class, ProgressDialog.class, PlayGamesLifecycleListener.class,
        TermsSDKLifecycleListener.class, ShareAppLifecycleListener.class,
        FlurryAppLifecycleListener.class, MATAppLifecycleListener.class,
        NotificationLifecycleListener.class,
    };

    /**
     * JUnit builds a new test object for each test method, so each test has its own store.
     */
    protected StandInBillingStore store = new StandInBillingStore();
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startProgram() throws Exception {
        NativeJournal.clear();
        for (Class<?> singleton : SINGLETONS) {
            for (Field field : singleton.getDeclaredFields()) {
                // Only static fields whose declared type is exactly the class itself are cleared.
                // Other static state, or an instance held under a supertype, survives between
                // tests. Setting a static final field this way throws, which fails setup.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Must equal the intent the program binds with, in both action and package, or no store is
        // returned.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
        // setup() takes the activity through create, start, post-create and resume, and makes it
        // visible.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Runs the UI and GL threads until the game has received the native call, for 5 s at most. */
    protected static List<List<Object>> awaitCalls(String method) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms and ends as soon as one call is logged. After a timeout
        // the empty list is returned, and a caller's get(0) then throws.
        for (int i = 0; i < 500 && NativeJournal.calls(method).isEmpty(); i++) {
            // The pause lets background threads progress; idle then runs what they posted to the
            // main looper.
            Thread.sleep(10);
            idle();
        }
        return NativeJournal.calls(method);
    }

    /** The context, here an activity, that a dialog was built on. */
    protected static Context shownOn(Dialog dialog) {
        // The dialog's context wraps the activity; the cast fails if a dialog was built on an
        // unwrapped context.
        return ((ContextWrapper) dialog.getContext()).getBaseContext();
    }

    /** Runs what the UI and GL threads have been handed. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
