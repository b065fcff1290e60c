package com.synetia.mc.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reported it: the original JSON, kept as it was signed, and its signature.
 */
public class Purchase {
    String mSku;
    String mDeveloperPayload;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // Kept exactly as received, since the signature covers this exact text.
        mOriginalJson = jsonPurchaseInfo;
        // Malformed JSON throws, and no Purchase is made.
        JSONObject o = new JSONObject(mOriginalJson);
        // A missing key gives an empty string, not null.
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
