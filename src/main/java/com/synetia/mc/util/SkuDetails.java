package com.synetia.mc.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from the store's JSON: its SKU and its price, already
 * formatted for display.
 */
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Malformed JSON throws.
        JSONObject o = new JSONObject(jsonSkuDetails);
        // Missing keys give empty strings.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
