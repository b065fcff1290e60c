package com.synetia.mc.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store answered to an inventory query: the products' details and the owned purchases,
 * each by SKU.
 */
public class Inventory {
    /**
     * Filled by the code of this package through the add methods.
     */
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** Returns the details of the given product, or null if the store did not list it. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** Returns the purchase of the given product, or null if it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails d) {
        // A second product with the same SKU replaces the first.
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        // Keyed by SKU, so only one purchase per product is kept.
        mPurchaseMap.put(p.getSku(), p);
    }
}
