/*
 * Tests InAppsLifecycleListener against the billing store bound in AppTestCase and against
 * PayService, reading results from the native call journal. Product set-up is checked for success,
 * failure, forgotten ids and a lost service. Then come restore and consumption, the delayed unpaid
 * payment, rejected purchase results, one-time order replenishment and the age notices. Several
 * tests recreate the activity to check that dialogs are built on the new one.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import example.publisher.PayService;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.inapps.InAppsLifecycleListener;
import org.cocos2dx.cpp.natives.NativeJournal;
import org.cocos2dx.cpp.utils.ConfirmDialog;
import org.cocos2dx.cpp.utils.ProgressDialog;
import org.cocos2dx.hellocpp.R;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InAppsTest extends AppTestCase {
    private InAppsLifecycleListener inApps;

    @Before
    public void takeTheProgramsListener() {
        // The instance the program built in onCreate, after AppTestCase cleared the old one.
        inApps = InAppsLifecycleListener.getInstance();
    }

    @Test
    public void productDetailsReachTheGameInRequestsOfTwentyThenPurchasesAreRestored() throws Exception {
        for (int i = 0; i < 25; i++) {
            // Price in micros is i × 1,000,000 + 990,000, e.g. 7,990,000 for "$7.99" when i is 7.
            store.addProduct("gems" + i, "$" + i + ".99", i * 1000000L + 990000L, "USD");
            inApps.addShopID("gems" + i);
        }
        // An id the store does not sell; only the 25 sold products reach the game.
        inApps.addShopID("not_sold");
        // Owned before set-up, so after the details the game gets gems3 as a restored purchase.
        store.addOwned("gems3", "token3");

        inApps.updateSKUInfo();

        assertEquals(Arrays.<Object>asList(true), awaitCalls("initializeProductCallback").get(0));
        List<List<Object>> details = NativeJournal.calls("fillInProductDetails");
        assertEquals(25, details.size());
        assertTrue(details.contains(Arrays.<Object>asList("gems7", "$7.99", "USD")));
        assertEquals(Arrays.<Object>asList(true, true, false, "gems3", null),
                awaitCalls("makePaymentCallback").get(0));

        // Forgets the ids, so the next update fails and sends no details.
        inApps.deinitializeProducts();
        NativeJournal.clear();
        inApps.updateSKUInfo();
        assertEquals(Arrays.<Object>asList(false), awaitCalls("initializeProductCallback").get(0));
        assertTrue(NativeJournal.calls("fillInProductDetails").isEmpty());
    }

    @Test
    public void productInitializationFailsWithoutTheServiceOrOnAnErrorAndForgetsTheIds() throws Exception {
        store.addProduct("gems", "$0.99", 990000L, "USD");
        inApps.addShopID("gems");
        // A non-zero response code makes set-up fail. The ids are forgotten too, so the next
        // attempt with code 0 fails as well.
        store.setResponseCode(6);
        inApps.updateSKUInfo();
        assertEquals(Arrays.<Object>asList(false), awaitCalls("initializeProductCallback").get(0));

        NativeJournal.clear();
        store.setResponseCode(0);
        inApps.updateSKUInfo();
        assertEquals(Arrays.<Object>asList(false), awaitCalls("initializeProductCallback").get(0));
        assertTrue(NativeJournal.calls("fillInProductDetails").isEmpty());

        NativeJournal.clear();
        inApps.addShopID("gems");
        // With the service marked gone the update fails. Comparing the whole list checks that the
        // failure is reported exactly once.
        inApps.onServiceDisconnected(null);
        inApps.updateSKUInfo();
        idle();
        assertEquals(Arrays.asList(Arrays.<Object>asList(false)), NativeJournal.calls("initializeProductCallback"));
    }

    @Test
    public void restoreConsumesOwnedConsumablesAndReportsOtherOwnedItems() {
        store.addOwned("gems", "gems_token");
        store.addOwned("no_ads", "no_ads_token");
        // Marks gems consumable on the game side, so restore consumes its token and keeps the
        // other. Both are reported as restored, in the order they were added.
        NativeJournal.setConsumable("gems");

        inApps.restorePurchases();
        idle();

        assertFalse(store.owns("gems_token"));
        assertTrue(store.owns("no_ads_token"));
        assertEquals(Arrays.asList(Arrays.<Object>asList(true, true, false, "gems", null),
                Arrays.<Object>asList(true, true, false, "no_ads", null)), NativeJournal.calls("makePaymentCallback"));
    }

    @Test
    public void unpaidPaymentIsReportedAfterASecondAndClosesTheLoadingDialog() {
        // The loading dialog appears at once, but no result is sent until a second of looper time
        // has passed.
        inApps.makePayment("gems", "6", "callback_param");

        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(NativeJournal.calls("makePaymentCallback").isEmpty());
        // Moves the looper clock one second, running the delayed work; idle then runs what that
        // work posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();

        assertEquals(Arrays.asList(Arrays.<Object>asList(false, false, false, "gems", "unpaid")),
                NativeJournal.calls("makePaymentCallback"));
        // Reporting the unpaid result also closes the loading dialog.
        assertFalse(loading.isShowing());

        controller.recreate();
        inApps.makePayment("gems", "6", "callback_param");
        // After recreate the loading dialog is built on the new activity.
        assertSame(controller.get(), shownOn(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void purchaseResultsThatFailTheChecksAreReportedOnceAsFailures() {
        // A well-formed purchase whose payload fails the checks, and text that is not JSON. Each
        // gives one failure callback with no product id.
        String forged = "{\"productId\":\"gems\",\"developerPayload\":\"forged\",\"purchaseToken\":\"t\","
                + "\"orderId\":\"o\",\"purchaseTime\":1,\"purchaseState\":0}";
        for (String purchaseData : new String[] {forged, "not json"}) {
            shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK,
                    new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData));
        }
        idle();

        assertEquals(Arrays.asList(Arrays.<Object>asList(false, false, false, null, null),
                Arrays.<Object>asList(false, false, false, null, null)), NativeJournal.calls("makePaymentCallback"));
    }

    @Test
    public void orderReplenishmentDeliversPaidOrdersOnce() {
        InAppsLifecycleListener.startGame();
        PayService.addPaidOrder(new PayService.Order("order1", "gems"));

        // The two calls produce one callback, because the first marks the order delivered. The
        // expected values are those PayUtil.budan passes for an undelivered paid order.
        InAppsLifecycleListener.orderReplenishment();
        InAppsLifecycleListener.orderReplenishment();
        idle();

        assertEquals(Arrays.asList(Arrays.<Object>asList(true, false, false, "gems", null)),
                NativeJournal.calls("makePaymentCallback"));
    }

    @Test
    public void ageNoticesShowTheirMessageWithOneConfirmButtonThatClosesThem() {
        // The login info is stored and returned unchanged.
        inApps.SetLoginInfo("player");
        assertEquals("player", inApps.GetLoginInfo());

        inApps.ShowAgeTooSmallDialog();
        assertConfirmOnlyDialog("适用于年满8周岁以上的用户，建议未成年人在家长监护下使用游戏产品。");
        inApps.ShowAgeLimitInApp();
        assertConfirmOnlyDialog("您本月累计重制已达限额，无法继续充值。");

        controller.recreate();
        inApps.ShowAgeTooSmallDialog();
        // After recreate the notice is built on the new activity.
        assertSame(controller.get(), shownOn(ShadowDialog.getLatestDialog()));
    }

    /**
     * Checks that the latest dialog is a ConfirmDialog with this message, no cancel button or
     * close icon, and the confirm label, and that confirm closes it.
     */
    private static void assertConfirmOnlyDialog(String message) {
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.confirm_msg_id)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.confirm_close).getVisibility());
        Button confirm = (Button) dialog.findViewById(R.id.btn_confirm);
        assertEquals("确认", confirm.getText().toString());
        confirm.performClick();
        assertFalse(dialog.isShowing());
    }
}
