/*
 * Connects the game's native (C++) store code to the Android in-app billing service through a
 * process-wide singleton that is also an activity lifecycle listener. onCreate binds the billing
 * service and takes the activity's LoaderManager. Native code then registers product IDs with
 * addShopID and calls updateSKUInfo, whose loader queries details in batches on a background
 * thread and hands them to onLoadFinished. Each result reaches native code through the event bus,
 * wrapped in a Runnable for the GL surface thread, and a successful product load then triggers
 * restorePurchases. Purchase results come back through onActivityResult, which validates the
 * returned JSON and consumes consumable items.
 */
package org.cocos2dx.cpp.inapps;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.squareup.otto.Bus;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PayUtil;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.tracking.FlurryAppLifecycleListener;
import org.cocos2dx.cpp.utils.AppLifecycle;
import org.cocos2dx.cpp.utils.ConfirmDialog;
import org.cocos2dx.cpp.utils.CrashlyticsUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for wrapping In-App Purchase logic into Google Play API
 */
public class InAppsLifecycleListener extends AppLifecycle implements ServiceConnection,
        LoaderManager.LoaderCallbacks<ArrayList<Bundle>> {

    /**
     * Created lazily by whichever getInstance overload runs first; every later call returns the
     * same object.
     */
    private static InAppsLifecycleListener sInstance = null;
    private static List<String> mListOrder = new ArrayList<String>();
    /**
     * startGame sets this to true and nothing in this class resets it.
     */
    public static boolean mIsStartGame;

    /**
     * The type of product is defined as "inapp".
     * It types of purchases: "one-time purchases/consumables"
     * Or "subs": recurring commitments/subscriptions.
     */
    private static final String TYPE_INAPP = "inapp";

    /**
     * InAppBillingService package name
     */
    private static final String IN_APP_BILLING_PACKAGE = "com.android.vending";

    /**
     * InAppBilingService bind action
     */
    private static final String IN_APP_BILLING_BIND_ACTION =
            "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Response code which is sending by InAppBillingService's
     * methods during products
     * fetching.
     */
    private static final int RESPONSE_CODE_OK = 0;

    /**
     * Response code which is sending by InAppBillingService's
     * methods during purchase queries.
     */
    private static final int RESPONSE_CODE_ALREADY_OWNED = 7;

    /**
     * Bundle keys
     */
    private static final String RESPONSE_BUNDLE_KEY_RESPONSE = "RESPONSE_CODE";
    /**
     * Read by onLoadFinished from each getSkuDetails bundle; holds one JSON string per product.
     */
    private static final String RESPONSE_BUNDLE_KEY_DETAILS_LIST = "DETAILS_LIST";
    private static final String MAKE_PAYMENTS_KEY_BUNDLE_INTENT = "BUY_INTENT";
    private static final String MAKE_PURCHASE_RESPONSE_DATA = "INAPP_PURCHASE_DATA";
    private static final String MAKE_PURCHASE_RESPONSE_SIGNATURE = "INAPP_DATA_SIGNATURE";
    /**
     * This list and the one below come from the same getPurchases bundle and are matched by index,
     * so entry i of the IDs belongs to entry i of the purchase JSON.
     */
    private static final String OWNED_IN_APP_KEY_IDS = "INAPP_PURCHASE_ITEM_LIST";
    private static final String OWNED_IN_APP_KEY_DATA = "INAPP_PURCHASE_DATA_LIST";
    /**
     * Key under which requestSkuDetailsBundle sends a batch of at most MAX_INAPPS_IN_ONE_REQUEST
     * IDs.
     */
    private static final String ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Billing API version
     */
    private static final int BILLING_API_VERSION = 3;

    /**
     * Request code for In-App purchase (this value
     * can be arbitrary, but based on certain rules).
     */
    private static final int IN_APP_PURCHASE_REQUEST_CODE = 1001;

    /**
     * Max count of products in one request.
     */
    private static final int MAX_INAPPS_IN_ONE_REQUEST = 20;

    /**
     * Number of price micro-units in one price unit.
     */
    private static final int PRICE_MICROS_RATIO = 1000000;

    /**
     * In-app purchase information JSON field names.
     */
    private static final String SKU_DETAIL_JSON_KEY_SKU_ID = "productId";
    /**
     * The formatted display price, passed unchanged to native code, while the micros field below
     * becomes the numeric InAppData.mPrice.
     */
    private static final String SKU_DETAIL_JSON_KEY_PRICE = "price";
    private static final String SKU_DETAIL_JSON_KEY_PRICE_MICROS = "price_amount_micros";
    private static final String SKU_DETAIL_JSON_KEY_CURRENCY_CODE = "price_currency_code";

    /**
     * Information's Loaders IDs
     */
    private static final int SKU_DETAILS_LOADER_ID = 0;

    /**
     * Purchase fields
     */
    private static final String PURCHASE_DATA_SKUID = "productId";
    /**
     * Compared with mCurrentPayload in handleActivityResult to decide whether a purchase counts as
     * successful.
     */
    private static final String PURCHASE_DATA_DEV_PAYLOAD = "developerPayload";
    private static final String PURCHASE_DATA_ORDERID = "orderId";
    private static final String PURCHASE_DATA_PURCHASE_TIME = "purchaseTime";
    private static final String PURCHASE_DATA_PURCHASE_STATE = "purchaseState";
    private static final String PURCHASE_DATA_TOKEN = "purchaseToken";

    /**
     * Payload's lengths
     */
    private static final int PAYLOAD_LENGTH = 40;

    /**
     * Dictionary for payload
     * generator.
     */
    private static final String PAYLOAD_CHARLIST =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

    /**
     * Loaders managers.
     */
    private LoaderManager mLoaderManager;

    /**
     * In-app billing service application
     */
    private IInAppBillingService mInAppBillingService;
    /**
     * Stored by SetLoginInfo and returned unchanged by GetLoginInfo; nothing else here reads it.
     */
    private String loginInfo;
    /**
     * This variable is used for storing
     * unique productIDs which should
     * be passed to InAppBillingService
     * to retrieve information about products.
     */
    private Set<String> mUniqueBundleID = new HashSet<String>();

    /**
     * To handle UI events.
     */
    private Bus mBus;

    /**
     * This variable is used to store
     * current payload for making purchases.
     */
    private String mCurrentPayload;

    /**
     * This map is used for storing additional info
     * which will be used for making callbacks to C++
     * and to pass information to UI.
     */
    Map<String, InAppData> mInAppsData = new HashMap<>();

    /**
     * This class is used for bundling info about product which needed
     * to make callback to C++ and pass relevant data to UI.
     */
    public class InAppData {

        /**
         * Price in specific currency.
         */
        public double mPrice;

        /**
         * Currency code.
         */
        public String mCurrencyCode;

        /**
         * SkuID.
         */
        public String mSkuID;
    }

    /**
     * Origin activity instance which is used
     * to show dialogs.
     */
    private Activity mActivity = null;

    /**
     * Activity we're working with.
     */
    private Activity act;

    /**
     * Private constructor for singleton pattern implementation.
     */
    private InAppsLifecycleListener() {
        // Every native callback below is delivered through this bus, so it is resolved once at
        // construction.
        mBus = PuzzleCraftApplication.getAppInstance().getEventBus();
    }

    /**
     * Private constructor with params for singleton pattern implementation.
     *
     * @param activity origin activity.
     */
    private InAppsLifecycleListener(Activity activity) {
        mBus = PuzzleCraftApplication.getAppInstance().getEventBus();
        mActivity = activity;
    }

    /**
     * Get singleton instance.
     *
     * @return instance.
     */
    public static InAppsLifecycleListener getInstance() {
        // Through this overload mActivity stays null until getInstance(Activity) is called, and
        // the dialog methods build their ConfirmDialog from mActivity.
        if (sInstance == null) {
            sInstance = new InAppsLifecycleListener();
        }

        return sInstance;
    }

    /**
     * Get singleton instance with param.
     *
     * @param act origin activity.
     * @return instance.
     */
    public static InAppsLifecycleListener getInstance(final Activity act) {
        if (sInstance == null) {
            sInstance = new InAppsLifecycleListener(act);
        }
        // Runs even when the instance already exists, so the most recently passed activity always
        // replaces the earlier one as dialog owner.
        sInstance.mActivity = act;

        return sInstance;
    }

    @Override
    public void onCreate(Activity act, Bundle savedInstanceState) {
        super.onCreate(act, savedInstanceState);

        // Binding InAppBillingService application.
        Intent serviceIntent = new Intent(IN_APP_BILLING_BIND_ACTION);
        serviceIntent.setPackage(IN_APP_BILLING_PACKAGE);
        // Binding completes asynchronously: mInAppBillingService stays null until
        // onServiceConnected, so calls made before then take their not-connected branches.
        act.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);

        // Loaders initialize
        mLoaderManager = act.getLoaderManager();

        // Kept apart from mActivity; nothing else in this class reads it.
        this.act = act;
    }

    @Override
    public void onDestroy(final Activity act) {
        super.onDestroy(act);

        // Unbinding service connection
        if (mInAppBillingService != null) {
            // Unbinds only once a connection has been established; the service field itself is
            // cleared only by onServiceDisconnected.
            act.unbindService(this);
        }
    }

    public void SetLoginInfo(String loginInfo){
        this.loginInfo=loginInfo;
        Log.e("sunrisepub", "SetLoginInfo");
    }

    public String GetLoginInfo(){
        Log.e("sunrisepub", "GetLoginInfo");
        return loginInfo;
    }

    public void ShowAgeTooSmallDialog(){
        // Builds a one-button dialog with a fixed message; the button only dismisses it.
        final ConfirmDialog dialog = new ConfirmDialog(mActivity);
        dialog.initParam("适用于年满8周岁以上的用户，建议未成年人在家长监护下使用游戏产品。", null, "确认", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }, null);
        dialog.show();
    }

    public void ShowAgeLimitInApp(){
        // Same one-button pattern as ShowAgeTooSmallDialog, with a different fixed message.
        final ConfirmDialog dialog = new ConfirmDialog(mActivity);
        dialog.initParam("您本月累计重制已达限额，无法继续充值。", null, "确认", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }, null);
        dialog.show();
    }

    public void addShopID(String shopId) {
        // IDs go into a set, so registering one twice queues it once; the loader reads this set,
        // and it is emptied by a failed load or by deinitializeProducts.
        mUniqueBundleID.add(shopId);
    }

    public void updateSKUInfo() {
        // Reports failure straight away when onCreate has not run or the service is not yet
        // connected; that failure also clears the queued IDs through
        // productInitializationCallback.
        if (mLoaderManager == null || mInAppBillingService == null) {
            productInitializationCallback(false);
            return;
        }
        // initLoader reuses an existing loader with this ID, and forceLoad starts a fresh
        // background query each call, so repeated calls refresh the data rather than return a
        // cached result.
        mLoaderManager.initLoader(SKU_DETAILS_LOADER_ID, null,
                this).forceLoad();
    }

    public void deinitializeProducts() {
        // Only the loader and the queued IDs are dropped; mInAppsData is kept, so prices already
        // fetched stay available.
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(SKU_DETAILS_LOADER_ID);
        }

        // Soft cleanup.
        mUniqueBundleID.clear();
    }

    /**
     * Reports each item the billing service lists as owned to native code as restored. Consumables
     * are consumed first and reported only when consumption returns OK; non-consumables are
     * reported on every run, so native code sees them again after each successful product load.
     */
    public void restorePurchases() {

        Bundle bundle;
        try {
            bundle = getOwnedSkuBundle();
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }
        // Null means the billing service is not connected.
        if (bundle == null) {
            return;
        }

        // Bundle.getInt defaults to 0, so a bundle with no response code passes this check as OK.
        if (bundle.getInt(RESPONSE_BUNDLE_KEY_RESPONSE) != RESPONSE_CODE_OK) {
            return;
        }

        ArrayList<String> products = bundle
                .getStringArrayList(OWNED_IN_APP_KEY_IDS);
        ArrayList<String> purchaseDataList = bundle
                .getStringArrayList(OWNED_IN_APP_KEY_DATA);

        for (int i = 0; i < products.size(); i++) {
            String skuID = products.get(i);
            boolean consumable = isSkuIDConsumable(skuID);
            if (consumable) {
                String purchaseToken = null;
                try {
                    JSONObject purchaseObj = new JSONObject(
                            purchaseDataList.get(i));

                    purchaseToken = purchaseObj
                            .getString(PURCHASE_DATA_TOKEN);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A purchase whose JSON cannot be parsed or has no token is skipped without any
                // callback.
                if (TextUtils.isEmpty(purchaseToken)) {
                    continue;
                }

                // consumePurchase returns -1 when the service is gone or the call throws, so those
                // cases send no restored callback here.
                if (consumePurchase(purchaseToken) == RESPONSE_CODE_OK) {
                    paymentCallback(true, true,
                            false, skuID, null);

                }
            } else {
                paymentCallback(true, true,
                        false, skuID, null);

            }
        }
    }

    public static void startGame() {
        Log.e("pc2","startGame");
        mIsStartGame = true;
    }

    public static void orderReplenishment() {
        Log.e("pc2","orderReplenishment");
        PayUtil.budan();
    }

    public void makePayment(String id, String amount, String purchase_callback_param) {

        Log.e("InAppsLifecycleListener", "id：[" + id + "]");
        // The whole purchase is handed to AppActivity.purchaseProduct with the three strings
        // unchanged.
        AppActivity.purchaseProduct(id,amount,purchase_callback_param);
    }

    /**
     * Looks up one owned product's purchase token by scanning the owned list; returns null when
     * disconnected, on a non-OK response, when the product is not owned, or when its JSON lacks a
     * token.
     */
    private String retrievePurchaseToken(String productID) {
        Bundle bundle;
        try {
            bundle = getOwnedSkuBundle();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
        if (bundle == null) {
            return null;
        }

        if (bundle.getInt(RESPONSE_BUNDLE_KEY_RESPONSE) != RESPONSE_CODE_OK) {
            return null;
        }

        ArrayList<String> products = bundle
                .getStringArrayList(OWNED_IN_APP_KEY_IDS);
        ArrayList<String> purchaseDataList = bundle
                .getStringArrayList(OWNED_IN_APP_KEY_DATA);

        for (int i = 0; i < products.size(); i++) {
            String skuID = products.get(i);
            // Stops at the first matching ID, returning its token even if parsing failed and it is
            // null.
            if (TextUtils.equals(skuID, productID)) {
                String purchaseToken = null;
                try {
                    JSONObject purchaseObj = new JSONObject(
                            purchaseDataList.get(i));

                    purchaseToken = purchaseObj
                            .getString(PURCHASE_DATA_TOKEN);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return purchaseToken;
            }
        }

        return null;
    }

    /**
     * Null means the service is not bound; the null continuation token asks for the first page of
     * owned items only.
     */
    private Bundle getOwnedSkuBundle() throws RemoteException {
        if (mInAppBillingService == null) {
            return null;
        }
        return mInAppBillingService.getPurchases(BILLING_API_VERSION,
                PuzzleCraftApplication.getAppInstance().getPackageName(),
                TYPE_INAPP, null);
    }

    /**
     * Each character is chosen independently and uniformly from alphabet using SecureRandom; with
     * PAYLOAD_CHARLIST (62 characters) and PAYLOAD_LENGTH 40 there are 62^40 possible strings.
     */
    private String randomString(final char[] alphabet, final int length) {
        Random rnd = new SecureRandom();

        final char[] buff = new char[length];

        for (int i = 0; i < length; ++i) {
            buff[i] = alphabet[rnd.nextInt(alphabet.length)];
        }

        return new String(buff);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode,
                                 final int resultCode, final Intent intent) {

        // This method is called when IN APP PURCHASE UI
        // is closed.
        if (requestCode == IN_APP_PURCHASE_REQUEST_CODE) {
            // The result is handled on the GL surface thread because every branch of
            // handleActivityResult ends in native callbacks; other request codes fall through to
            // the base class.
            mBus.post(new AppActivity.EventRunWithGLSurfaceView(
                    new Runnable() {
                        @Override
                        public void run() {
                            handleActivityResult(resultCode, intent);
                        }
                    }));
        } else {
            super.onActivityResult(activity, requestCode, resultCode, intent);
        }
    }

    /**
     * Reports success only when the activity result is OK, the response code is OK, all six
     * purchase fields parse, and the developer payload equals mCurrentPayload; every other outcome
     * sends a failure callback with a null SKU.
     */
    private void handleActivityResult(int resultCode, final Intent intent) {


        if (intent == null) {
            return;
        }
        // A missing RESPONSE_CODE extra defaults to 0, which equals RESPONSE_CODE_OK, so only the
        // activity result code can reject such an intent.
        int responseCode = intent.getIntExtra(
                RESPONSE_BUNDLE_KEY_RESPONSE, 0);
        String purchaseData = intent
                .getStringExtra(MAKE_PURCHASE_RESPONSE_DATA);
        intent.getStringExtra(MAKE_PURCHASE_RESPONSE_SIGNATURE);

        if (resultCode != Activity.RESULT_OK
                || responseCode != RESPONSE_CODE_OK) {
            // Purchase failed
            paymentCallback(
                    false,
                    false,
                    false,
                    null,
                    null);
            return;
        }

        JSONObject jsonObject = null;
        String purchaseDevPayload = null;
        String purchaseSkuId = null;
        String purchaseToken = null;
        String purchaseOrderId = null;
        // A purchaseTime or purchaseState of -1 is treated as missing by the completeness check
        // below.
        long purchaseTime = -1;
        int purchaseState = -1;
        try {
            jsonObject = new JSONObject(purchaseData);
            purchaseDevPayload = jsonObject
                    .getString(PURCHASE_DATA_DEV_PAYLOAD);
            purchaseSkuId = jsonObject
                    .getString(PURCHASE_DATA_SKUID);
            purchaseToken = jsonObject
                    .getString(PURCHASE_DATA_TOKEN);
            purchaseOrderId = jsonObject
                    .getString(PURCHASE_DATA_ORDERID);
            purchaseTime = jsonObject
                    .getLong(PURCHASE_DATA_PURCHASE_TIME);
            purchaseState = jsonObject
                    .getInt(PURCHASE_DATA_PURCHASE_STATE);
        } catch (JSONException e) {
            e.printStackTrace();
            paymentCallback(
                    false,
                    false,
                    false,
                    null,
                    null);
            return;
        }

        if (!TextUtils.isEmpty(purchaseSkuId) && !TextUtils.isEmpty(purchaseDevPayload)
                && !TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(purchaseOrderId)
                && purchaseTime != -1 && purchaseState != -1) {
            // TextUtils.equals matches null only to null; since the payload was already checked to
            // be non-empty, a null mCurrentPayload makes every purchase take the failure branch.
            if (TextUtils.equals(mCurrentPayload, purchaseDevPayload)) {
                // Purchase was successful
                paymentCallback(
                        true,
                        false,
                        false,
                        purchaseSkuId, null);

                if(isSkuIDConsumable(purchaseSkuId)){
                    int response = consumePurchase(purchaseToken);
                    if (response != RESPONSE_CODE_OK) {
                        CrashlyticsUtils.logException(
                                new Exception("In app not consumed error response: " + response));
                    }
                }

                // Analytics logging is skipped when FlurryAppLifecycleListener has no instance.
                if (FlurryAppLifecycleListener.getInstance() != null) {
                    FlurryAppLifecycleListener.getInstance().logInAppPurchase(purchaseSkuId);
                }
            } else {
                // Purchase failed
                paymentCallback(
                        false,
                        false,
                        false,
                        null, null);
            }
        } else {
            // Purchase failed
            paymentCallback(
                    false,
                    false,
                    false,
                    null, null);
        }
    }

    /**
     * Returns the service's response code, or -1 when the service is not bound or the remote call
     * throws; the throwing case also posts a failure payment callback.
     */
    private int consumePurchase(String purchaseToken) {
        if (mInAppBillingService != null) {
            try {

                // consume
                return mInAppBillingService
                        .consumePurchase(
                                BILLING_API_VERSION,
                                PuzzleCraftApplication.getAppInstance().getPackageName(),
                                purchaseToken);
            } catch (RemoteException e) {
                e.printStackTrace();
                // Purchase failed
                paymentCallback(
                        false,
                        false,
                        false,
                        null, null);
            }
        }

        return -1;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Set when binding completes; updateSKUInfo and every service call here check this field
        // for null before using it.
        mInAppBillingService = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The binding itself stays registered, so onServiceConnected sets the field again if the
        // service comes back.
        mInAppBillingService = null;
    }

    @Override
    public Loader<ArrayList<Bundle>> onCreateLoader(int id, Bundle args) {

        // Uses the application context rather than the activity; the background thread reads
        // mUniqueBundleID and mInAppBillingService from this instance.
        return new AsyncTaskLoader<ArrayList<Bundle>>(PuzzleCraftApplication.getAppInstance()
                .getAppContext()) {
            @Override
            public ArrayList<Bundle> loadInBackground() {
                // Products should be fetched (
                // 20 products at maximum per query
                // for more products need a new Bundle
                // instance and a new request).
                // Make a temporary linked list for unique IDs.
                LinkedList<String> temp = new LinkedList<>(
                        mUniqueBundleID);
                ArrayList<String> bufferList = new ArrayList<>();
                ArrayList<Bundle> result = new ArrayList<>();

                // Each pass either adds one ID or, when the buffer holds 20, sends it and clears
                // it without taking an ID. For 45 IDs: two full batches of 20 are sent inside the
                // loop and the remaining 5 after it, giving up to three bundles.
                while (temp.size() > 0) {
                    if (bufferList.size() == MAX_INAPPS_IN_ONE_REQUEST) {
                        Bundle returnBundle = requestSkuDetailsBundle(bufferList);

                        if (returnBundle != null) {
                            result.add(returnBundle);
                        }
                        bufferList.clear();
                    } else {
                        bufferList.add(temp.pop());
                    }
                }

                // Sends the last partial batch; with no IDs registered the result is empty, which
                // onLoadFinished reports as failure.
                if (bufferList.size() != 0) {
                    Bundle returnBundle = requestSkuDetailsBundle(bufferList);
                    if (returnBundle != null) {
                        result.add(returnBundle);
                    }
                }

                return result;
            }
        };
    }

    /**
     * Returns the service's details bundle for one batch, or null when the service is not bound or
     * the call throws (logged); the loader drops null batches.
     */
    private Bundle requestSkuDetailsBundle(ArrayList<String> bufferList) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(ITEM_LIST, bufferList);
        if (mInAppBillingService != null) {
            try {
                return mInAppBillingService
                        .getSkuDetails(BILLING_API_VERSION,
                                PuzzleCraftApplication.getAppInstance().getPackageName(),
                                TYPE_INAPP, bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
                CrashlyticsUtils.logException(e);
            }
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Bundle>> loader,
                               ArrayList<Bundle> data) {
        // Empty when no IDs were registered or every batch request returned null.
        if (data == null || data.size() == 0) {
            //no InApps data
            productInitializationCallback(false);
            return;
        }

        boolean init_result = true;
        for (Bundle bundle : data) {

            // A missing response code reads as -1 and counts as failure.
            int response = bundle.getInt(RESPONSE_BUNDLE_KEY_RESPONSE, -1);

            if (response == RESPONSE_CODE_OK) {
                ArrayList<String> details = bundle
                        .getStringArrayList(RESPONSE_BUNDLE_KEY_DETAILS_LIST);

                if (details == null || details.size() == 0) {
                    continue;
                }

                for (String product : details) {
                    JSONObject obj;
                    String sku_id = null;
                    String price = null;
                    String currency_code = null;
                    double micros = 0;
                    try {
                        obj = new JSONObject(product);
                        sku_id = obj
                                .getString(SKU_DETAIL_JSON_KEY_SKU_ID);
                        price = obj
                                .getString(SKU_DETAIL_JSON_KEY_PRICE);
                        currency_code = obj
                                .getString(SKU_DETAIL_JSON_KEY_CURRENCY_CODE);
                        // The micros value is read as a string and divided, e.g. "990000" /
                        // 1000000 gives 0.99.
                        micros = Double
                                .parseDouble(obj
                                        .getString(SKU_DETAIL_JSON_KEY_PRICE_MICROS))
                                / PRICE_MICROS_RATIO;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CrashlyticsUtils.logException(e);
                    }

                    // Fields are read in the order ID, price, currency, micros. If only micros
                    // fails, the first three are already set, so the product passes this check
                    // with mPrice 0; any earlier failure skips the product.
                    if (!TextUtils.isEmpty(sku_id)
                            && !TextUtils.isEmpty(price)
                            && !TextUtils.isEmpty(currency_code)) {
                        InAppData productData = mInAppsData
                                .get(sku_id);

                        // An existing entry keeps its mSkuID; only price and currency are
                        // refreshed.
                        if (productData != null) {
                            productData.mPrice = micros;
                            productData.mCurrencyCode = currency_code;
                        } else {
                            productData = new InAppData();
                            productData.mSkuID = sku_id;
                            productData.mPrice = micros;
                            productData.mCurrencyCode = currency_code;
                            mInAppsData.put(sku_id,
                                    productData);
                        }

                        // Native code receives the display price string, not the parsed number.
                        fillInProductDetailsCallback(
                                sku_id, price,
                                currency_code);
                    }
                }

            } else {
                // The first non-OK bundle ends processing; products from earlier bundles have
                // already been sent to native code even though the overall result is failure.
                init_result = false;
                break;
            }
        }

        productInitializationCallback(init_result);
    }

    /**
     * Implemented in native code; decides per SKU whether restorePurchases and
     * handleActivityResult consume the item.
     */
    public native boolean isSkuIDConsumable(String skuID);

    public native void fillInProductDetails(String skuID,
                                            String price, String currencyCode);

    /**
     * Defers the native call to the GL surface thread, so products arrive there in the order
     * onLoadFinished processes them.
     */
    private void fillInProductDetailsCallback(final String skuID,
                                              final String price, final String currencyCode) {
        mBus.post(new AppActivity.EventRunWithGLSurfaceView(
                new Runnable() {
                    @Override
                    public void run() {
                        fillInProductDetails(skuID, price, currencyCode);
                    }
                }));
    }

    public native void initializeProductCallback(boolean isSuccess);

    /**
     * Clearing on failure means native code must register its IDs again with addShopID before
     * retrying updateSKUInfo. On success the native callback runs first on the GL thread, and only
     * then is restorePurchases posted to run with the activity.
     */
    private void productInitializationCallback(final boolean isSuccess) {
        if (!isSuccess) {
            //current init failed clean all products
            mUniqueBundleID.clear();
        }
        mBus.post(new AppActivity.EventRunWithGLSurfaceView(
                new Runnable() {
                    @Override
                    public void run() {
                        initializeProductCallback(isSuccess);
                        if (isSuccess) {
                            mBus.post(new AppActivity.EventRunWithActivity(
                                    new AppActivity.ActivityEventAction() {
                                        @Override
                                        public void run(final Activity src) {
                                            restorePurchases();
                                        }
                                    }));
                        }
                    }
                }));
    }

    /**
     * isRestored is true only in calls from restorePurchases; every call in this class passes
     * false for isRestoredFromBoard.
     */
    public native void makePaymentCallback(
            boolean isSuccess,
            boolean isRestored,
            boolean isRestoredFromBoard,
            String skuId,
            String errorDescription);

    public native void exchangeSuccess(String id, String code);

    public native void exchangeFailed(String id, String error);

    public native void playSuccess();

    public native void playFailed();

    public native void playSkip();

    public native void playAwardSuccess();

    public native void playAwardFail();

    public void paymentCallback(
            final boolean isSuccess,
            final boolean isRestored,
            final boolean isRestoredFromBoard,
            final String skuID,
            final String errorDesc) {
        // Native callbacks are run on the GL surface thread, so callers on any thread can use
        // this.
        mBus.post(new AppActivity.EventRunWithGLSurfaceView(
                new Runnable() {
                    @Override
                    public void run() {
                        makePaymentCallback(isSuccess, isRestored, isRestoredFromBoard, skuID, errorDesc);
                    }
                }));
    }

    public void paymentCallbackLoading(
            final boolean isSuccess,
            final boolean isRestored,
            final boolean isRestoredFromBoard,
            final String skuID,
            final String errorDesc) {
        // new Handler() binds to the calling thread's Looper, so this needs a thread that has one;
        // after 1000 ms the callback runs on the GL thread and then PayUtil.dismissDialog runs
        // there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBus.post(new AppActivity.EventRunWithGLSurfaceView(
                        new Runnable() {
                            @Override
                            public void run() {
                                makePaymentCallback(isSuccess, isRestored, isRestoredFromBoard, skuID, errorDesc);
                                PayUtil.dismissDialog();
                            }
                        }));
            }
        }, 1000);
    }

    /**
     * Nothing to release: onLoadFinished has already copied each product into mInAppsData and
     * native code.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Bundle>> loader) {
    }

}
