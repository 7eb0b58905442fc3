/*
 * Parses one item's detail JSON and keeps its item type, which toJSON adds to a fresh copy.
 */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the store lists them: productId, type, price, title, description.
 */
public class SkuDetails {
    private final String mItemType;
    private final JSONObject mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public JSONObject toJSON() throws JSONException {
        // The round trip through a string copies the object, so itemType is not written into
        // mJson.
        JSONObject o = new JSONObject(mJson.toString());
        o.put("itemType", mItemType);
        return o;
    }
}
