/*
 * Answers the billing calls from an in-memory catalogue of SKU detail JSON and a map from purchase
 * token to owned SKU, with a response code the test can set for later detail and purchase queries.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in store behind IInAppBillingService. Its catalogue and owned list start empty: nothing is
 * for sale and nothing is owned until a test's own call adds it.
 */
public class StandInBillingStore extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    private static final int MAX_SKUS_PER_REQUEST = 20;

    private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
    private final Map<String, String> mOwnedByToken = new LinkedHashMap<String, String>();
    private int mResponseCode = RESULT_OK;

    public void addProduct(String sku, String price, long priceMicros, String currency) throws JSONException {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("price", price)
                .put("price_amount_micros", String.valueOf(priceMicros))
                .put("price_currency_code", currency).toString());
    }

    public void addOwned(String sku, String purchaseToken) {
        mOwnedByToken.put(purchaseToken, sku);
    }

    /** Makes every later request answer with this response code. */
    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public boolean owns(String purchaseToken) {
        return mOwnedByToken.containsKey(purchaseToken);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        Bundle result = new Bundle();
        if (skus == null || skus.size() > MAX_SKUS_PER_REQUEST) {
            result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku));
            }
        }
        result.putInt("RESPONSE_CODE", mResponseCode);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        for (Map.Entry<String, String> owned : mOwnedByToken.entrySet()) {
            skus.add(owned.getValue());
            try {
                data.add(new JSONObject().put("productId", owned.getValue())
                        .put("purchaseToken", owned.getKey()).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", mResponseCode);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwnedByToken.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
