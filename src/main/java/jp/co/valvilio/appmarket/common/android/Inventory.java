/*
 * Collects owned purchases and item details for IabHelper's query worker. Entries are keyed by
 * productId, so a later entry for a SKU replaces an earlier one. toJSON nests each entry under its
 * SKU.
 */
package jp.co.valvilio.appmarket.common.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a query found: the owned purchases and the item details, each by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();

    /**
     * Package-private, so only code in this package fills an inventory.
     */
    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    List<String> getAllOwnedSkus() {
        // A copy, so the caller may change it freely.
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    public Map<String, SkuDetails> getSkuMap() {
        // The live map is returned, not a copy.
        return mSkuMap;
    }

    /**
     * @return {"purchases": {sku: purchase}, "skuDetails": {sku: details}}
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject purchases = new JSONObject();
        for (Purchase p : mPurchaseMap.values()) {
            purchases.put(p.getSku(), p.toJSON());
        }
        JSONObject details = new JSONObject();
        for (SkuDetails d : mSkuMap.values()) {
            details.put(d.getSku(), d.toJSON());
        }
        JSONObject o = new JSONObject();
        o.put("purchases", purchases);
        o.put("skuDetails", details);
        return o;
    }
}
