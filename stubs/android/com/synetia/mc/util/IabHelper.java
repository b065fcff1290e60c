/*
 * Stand-in for the store's in-app billing service (Google Play's billing, which the app reaches
 * through this helper). That service is not on this host, so this stand-in answers as a device
 * without billing: setup finishes with response 3 (billing unavailable), subscriptions are not
 * supported, an inventory query answers an empty inventory and a purchase fails. Nothing is ever
 * owned. Only a test's own call to setStoreAnswerForTests gives it what a store would answer.
 *
 * verifyOnServer is the app's own logic: it sends an owned purchase to the server, and only the
 * server's answer can make the member VIP.
 */
package com.synetia.mc.util;

import android.app.Activity;
import android.content.Intent;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;

import org.json.JSONException;

import java.util.List;
import java.util.Map;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;

    // What the store answers. Without a store, setup fails and the inventory is empty.
    private static int sSetupResponse = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    private static Inventory sInventory = new Inventory();

    Activity mActivity;
    boolean mSubscriptionsSupported = false;

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * For tests only: what the store answers to the next helpers' setup and inventory queries.
     * A JSON given as null leaves that part out; setStoreAnswerForTests(3, null, null, null) puts
     * back the answer of a device without billing. Purchases still always fail.
     */
    public static void setStoreAnswerForTests(int setupResponse, String skuDetailsJson, String purchaseJson, String purchaseSignature) throws JSONException {
        Inventory inventory = new Inventory();
        if (skuDetailsJson != null) {
            inventory.addSkuDetails(new SkuDetails(skuDetailsJson));
        }
        if (purchaseJson != null) {
            inventory.addPurchase(new Purchase(purchaseJson, purchaseSignature));
        }
        sSetupResponse = setupResponse;
        sInventory = inventory;
    }

    public IabHelper(Activity activity, String base64PublicKey) {
        // The key checks the store's signatures; with no store here, only the server checks them.
        mActivity = activity;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mSubscriptionsSupported = (sSetupResponse == BILLING_RESPONSE_RESULT_OK);
        // The listener is called before startSetup returns, unlike the real helper, which waits
        // for the billing service to bind.
        listener.onIabSetupFinished(new IabResult(sSetupResponse, mSubscriptionsSupported ? "Setup successful." : "Billing service unavailable on device."));
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        // Answers at once, and with OK even when setup failed; the real helper answers later and
        // throws if setup is not done.
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), sInventory);
    }

    public void flagEndAsync() {
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No purchase screen is ever started, so no result is the helper's.
        return false;
    }

    /**
     * Sends a purchase to the server (vip_android_check.php), and tells the listener it succeeded
     * only when the server's answer says the member is VIP.
     */
    public void verifyOnServer(final Purchase purchase, String signedData, String signature, final OnIabPurchaseFinishedListener listener) {
        MCAPICallback callback = new MCAPICallback(mActivity) {
            @Override
            public void MCsuccess(Map<String, Object> response) {
                if (Boolean.TRUE.equals(response.get("vip"))) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase confirmed by the server."), purchase);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "The server did not confirm the purchase."), purchase);
                }
            }

            @Override
            public void MCnotallowed() {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Not allowed by the server."), purchase);
            }

            @Override
            public void MCfailure(RuntimeException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Could not reach the server."), purchase);
            }
        };
        MCAPIService.sharedInterface().verifyVIP(signedData, signature, callback);
    }

    public void dispose() {
        mActivity = null;
    }
}
