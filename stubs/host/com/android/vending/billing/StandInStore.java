package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service, which is not rebuilt here. It answers unpaid:
 * billing is supported, details come only for the SKUs of the catalog it is given, nothing is
 * owned, a buy opens a store screen that ends without payment, and a consume finds nothing owned.
 * Only a test's own call to own() gives it a purchase.
 */
public class StandInStore extends IInAppBillingService.Stub {
    /** The action of the store screen that a buy intent starts. */
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final JSONArray catalog;
    private final List<String[]> owned = new ArrayList<>();

    /**
     * @param catalog JSON array of SKU details: productId, type ("inapp" or "subs"), price, title,
     *     description
     */
    public StandInStore(Context context, String catalog) throws JSONException {
        this.context = context;
        this.catalog = new JSONArray(catalog);
    }

    /** Adds an owned purchase, {type, purchase JSON, signature}; for tests only. */
    public synchronized void own(String type, String purchaseData, String signature) {
        owned.add(new String[] {type, purchaseData, signature});
    }

    private JSONObject find(String sku, String type) throws JSONException {
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.getJSONObject(i);
            if (item.getString("productId").equals(sku) && item.optString("type", "inapp").equals(type)) {
                return item;
            }
        }
        return null;
    }

    private static Bundle answer(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                JSONObject item = find(sku, type);
                if (item != null) {
                    // Each detail is the catalog entry's JSON exactly as given, so price, title
                    // and description come only from the catalog and nothing is looked up.
                    details.add(item.toString());
                }
            }
        } catch (JSONException e) {
            return answer(6);
        }
        Bundle bundle = answer(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        try {
            if (find(sku, type) == null) {
                return answer(4);
            }
        } catch (JSONException e) {
            return answer(6);
        }
        Intent screen = new Intent(ACTION_BUY).putExtra("sku", sku);
        Bundle bundle = answer(0);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        // The continuation token is ignored and no INAPP_CONTINUATION_TOKEN is put in the answer,
        // so every owned purchase of the type comes back in one page.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(type)) {
                try {
                    // A purchase whose JSON does not parse still counts as owned, with an empty
                    // SKU beside its data and signature, so the three lists keep the same length.
                    skus.add(new JSONObject(purchase[1]).optString("productId"));
                } catch (JSONException e) {
                    skus.add("");
                }
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle bundle = answer(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String[] purchase : owned) {
            try {
                if (new JSONObject(purchase[1]).optString("purchaseToken").equals(purchaseToken)) {
                    owned.remove(purchase);
                    return 0;
                }
            } catch (JSONException e) {
                // not this one
            }
        }
        return 8;
    }
}
