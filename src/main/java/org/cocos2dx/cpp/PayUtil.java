package org.cocos2dx.cpp;

import android.app.Activity;

import example.publisher.PayService;

import org.cocos2dx.cpp.inapps.InAppsLifecycleListener;
import org.cocos2dx.cpp.utils.ProgressDialog;

/**
 * Payments through the publisher's pay service. The loading dialog shown while paying is closed by
 * dismissDialog once the result has reached the game.
 */
public class PayUtil {
    private static ProgressDialog sLoadingDialog = null;

    public static void purchase(Activity activity, final String id, String amount, String param) {
        sLoadingDialog = ProgressDialog.getInstance(activity);
        sLoadingDialog.show();
        PayService.pay(id, amount, param, new PayService.PayListener() {
            @Override
            public void onPayResult(boolean paid, String error) {
                InAppsLifecycleListener.getInstance().paymentCallbackLoading(paid, false, false, id, error);
            }
        });
    }

    public static void dismissDialog() {
        if (sLoadingDialog != null) {
            sLoadingDialog.dismiss();
        }
    }

    /**
     * Order replenishment: each order that the pay service holds as paid and not yet delivered is
     * reported to the game as a successful payment, then marked delivered.
     */
    public static void budan() {
        for (PayService.Order order : PayService.getUndeliveredOrders()) {
            InAppsLifecycleListener.getInstance().paymentCallback(true, false, false, order.productId, null);
            PayService.confirmDelivered(order.orderId);
        }
    }

    public static void exitgame() {
        PayService.exitGame();
    }
}
