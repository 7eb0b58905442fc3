/*
 * Wraps the in-app billing service for the app's store screens. startSetup binds the service; once
 * it connects, mService serves every later call, and dispose unbinds it and stops all answers.
 * Inventory queries and consumes take a snapshot of the service, work on a new thread and post
 * their answer to the main looper through answer(). A purchase is split in two: launchPurchaseFlow
 * records the request code, item type and listener and opens the store screen.
 * handleActivityResult later matches the result to that record, verifies the signature and clears
 * the record. Calls made before setup succeeds, or after dispose, answer "not set up".
 */
package jp.co.valvilio.appmarket.common.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Speaks Google Play's in-app billing API version 3. Queries and consumes run on a worker thread;
 * every listener is called on the UI thread, and none after dispose().
 */
public class IabHelper {
    /**
     * These are the store's response codes this class tests or produces; USER_CANCELED is made
     * locally from a canceled screen, and ERROR also stands for local failures such as a
     * RemoteException.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Sent to the service as the item type and kept on each Purchase and SkuDetails.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Passed as the API version in every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * The key under which every store Bundle and buy result Intent carries its response code.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so answer() runs listeners there whatever thread posts.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Volatile because worker threads and posted runnables read it while dispose writes it.
     */
    private volatile boolean mDisposed = false;
    private volatile IInAppBillingService mService;
    /**
     * Kept so dispose can unbind; null whenever no bind is in place.
     */
    private ServiceConnection mServiceConn;

    // the pending purchase flow
    private int mRequestCode;
    private String mPurchasingItemType;
    /**
     * Non-null only while a buy screen is pending; its being set is what lets handleActivityResult
     * accept a result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64EncodedPublicKey the app's X.509 public key in base64, which verifies the
     *        store's signatures
     */
    public IabHelper(Context ctx, String base64EncodedPublicKey) {
        // Binding, unbinding and the package name all use the application context, so ctx itself
        // is not kept.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64EncodedPublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            LogUtil.d(this, message);
        }
    }

    /**
     * Binds to the billing service; the listener gets whether in-app billing is supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // If dispose ran before the connection arrived, the service is not kept and no
                // listener is called.
                if (mDisposed) {
                    return;
                }
                // asInterface can yield null, which is reported as billing unavailable.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
                } else {
                    try {
                        // Only in-app support is checked; a non-zero code becomes a failed result
                        // with that code, for example 3 gives "Billing v3 not supported."
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "Billing v3 not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while setting up.");
                    }
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is cleared; later calls answer "not set up" until the service
                // connects again.
                mService = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which bindService requires for service intents.
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // Refused permission is treated like a failed bind.
            bound = false;
        }
        if (!bound) {
            mServiceConn = null;
            // This failure answer runs synchronously inside startSetup, not through answer().
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds from the billing service; no listener is called after this.
     */
    public void dispose() {
        logDebug("Disposing.");
        // Set first, so answers already posted but not yet run are dropped when they run.
        mDisposed = true;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        // Workers already started keep their own snapshot of the service and finish, but their
        // answers are dropped.
        mService = null;
        mPurchaseListener = null;
    }

    private void answer(Runnable r) {
        // mDisposed is read when the runnable runs, not when it is posted.
        mUiHandler.post(() -> {
            if (!mDisposed) {
                r.run();
            }
        });
    }

    private static IabResult notSetUp() {
        return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "IAB helper is not set up.");
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        // Asks for no SKUs beyond those already owned.
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * On a worker thread: the owned purchases of both item types and, when asked, the details of
     * the owned SKUs and moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // kept for the worker, which dispose() must not leave without a service
        final IInAppBillingService service = mService;
        if (service == null) {
            // Even this early failure is posted, so the listener never runs inside the call.
            answer(() -> listener.onQueryInventoryFinished(notSetUp(), null));
            return;
        }
        // The steps run as in-app purchases, then subscription purchases, then in-app and
        // subscription details. The first non-zero code stops the chain and becomes the result;
        // for example a subscription getPurchases returning 3 yields result 3 and no inventory.
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                int response = queryPurchases(service, inventory, ITEM_TYPE_INAPP);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    response = queryPurchases(service, inventory, ITEM_TYPE_SUBS);
                }
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                    response = querySkuDetails(service, inventory, ITEM_TYPE_INAPP, moreSkus);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        response = querySkuDetails(service, inventory, ITEM_TYPE_SUBS, moreSkus);
                    }
                }
                result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory.");
            } catch (RemoteException | JSONException e) {
                LogUtil.e(e);
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
            }
            final IabResult r = result;
            // A partly filled inventory is withheld on failure; the listener gets null.
            final Inventory inv = r.isSuccess() ? inventory : null;
            answer(() -> listener.onQueryInventoryFinished(r, inv));
        }).start();
    }

    private int queryPurchases(IInAppBillingService service, Inventory inventory, String itemType)
            throws RemoteException, JSONException {
        String continueToken = null;
        // Pages through owned items: the first request passes a null token, and the loop goes on
        // while the store returns a continuation token.
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are read as parallel by index.
            for (int i = 0; i < data.size(); i++) {
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
                } else {
                    // A purchase failing verification is logged and left out; the query itself
                    // still succeeds.
                    LogUtil.w(this, "Purchase signature verification failed: " + data.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null);
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService service, Inventory inventory, String itemType, List<String> moreSkus)
            throws RemoteException, JSONException {
        // The list holds owned SKUs of every type queried so far plus moreSkus without duplicates;
        // for example owned [a] and moreSkus [a, b] give [a, b]. The same list is sent for each
        // item type.
        ArrayList<String> skus = new ArrayList<>(inventory.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        if (skus.isEmpty()) {
            // With nothing to ask for, no service call is made.
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        // Details are keyed by SKU, so a later entry for the same SKU replaces an earlier one.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(itemType, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the store's buy screen; its answer comes back through handleActivityResult.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Failures in this method call the listener synchronously, before it returns.
        if (mService == null) {
            listener.onIabPurchaseFinished(notSetUp(), null);
            return;
        }
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = buy.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Recorded before the screen starts, so a fast result can still be matched.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            LogUtil.e(e);
            // Clearing the listener makes handleActivityResult ignore results until the next
            // launch.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent."), null);
        }
    }

    /**
     * @return false for any other request code than the pending purchase's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // mRequestCode starts at 0, so the listener check is what prevents matching before any
        // launch.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so one result answers at most once and the listener
        // may start a new flow.
        mPurchaseListener = null;

        // A missing Intent or a missing code counts as ERROR.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
        // A canceled screen reports USER_CANCELED whatever the response code says.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Purchase purchase = null;
            try {
                if (verifyPurchase(purchaseData, signature)) {
                    purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                }
            } catch (JSONException e) {
                LogUtil.e(e);
            }
            // A null purchase here covers both a failed signature check and unparsable purchase
            // JSON.
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                        "Signature verification failed."), null);
            } else {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        } else {
            // A store OK paired with an unexpected result code becomes ERROR; otherwise the
            // store's code is kept, for example RESULT_OK with code 7 gives result 7.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
                    ? BILLING_RESPONSE_RESULT_ERROR : response, "Purchase failed, result " + resultCode), null);
        }
        return true;
    }

    /**
     * On a worker thread: consumes the purchase by its token. A null purchase answers not owned.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService service = mService;
        // The null purchase is checked first, so it answers ITEM_NOT_OWNED even when the helper is
        // not set up.
        if (purchase == null || service == null) {
            final IabResult r = purchase == null ? new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                    "No purchase to consume.") : notSetUp();
            answer(() -> listener.onConsumeFinished(purchase, r));
            return;
        }
        new Thread(() -> {
            IabResult result;
            try {
                // The token comes from purchaseToken; it is empty when the field is missing.
                int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while consuming.");
            }
            final IabResult r = result;
            answer(() -> listener.onConsumeFinished(purchase, r));
        }).start();
    }

    /**
     * SHA1withRSA over the purchase data, with the app's public key.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        // A missing key, purchase or signature counts as unverified, with no exception thrown.
        if (purchaseData == null || signature == null || mSignatureBase64 == null) {
            return false;
        }
        try {
            // The key is decoded on every check; malformed base64 throws IllegalArgumentException,
            // which is caught below as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtil.w(this, "Signature check failed: " + e);
            return false;
        }
    }
}
