/*
 * Keeps a store purchase as its raw JSON text, its signature and its item type. The text is parsed
 * once for the SKU and token lookups, and toJSON rebuilds a copy from the raw text.
 */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store hands it over: its JSON and the store's signature of it.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    /**
     * @param itemType "inapp" or "subs"
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Parsing here means malformed purchase JSON throws from the constructor, which IabHelper
        // turns into an error result.
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        // optString yields an empty string when productId is missing.
        return mJson.optString("productId");
    }

    public String getToken() {
        return mJson.optString("purchaseToken");
    }

    /**
     * @return the purchase's fields with its item type and signature
     */
    public JSONObject toJSON() throws JSONException {
        // Reparsed from the raw text, so the added keys never reach mJson; any same-named fields
        // in the data are overwritten.
        JSONObject o = new JSONObject(mOriginalJson);
        o.put("itemType", mItemType);
        o.put("signature", mSignature);
        return o;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): " + mOriginalJson;
    }
}
