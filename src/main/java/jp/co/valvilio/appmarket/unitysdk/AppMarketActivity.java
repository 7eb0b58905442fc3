/*
 * Receives billing requests from Unity, runs each one through an IabHelper on the UI thread, and
 * answers asynchronously by sending JSON results to the Unity object and method fixed in setUp.
 * setUp must succeed first, because each other request method answers with a "helper is null"
 * error while mHelper is unset. Requests pass checkBlocking, which keeps a shared start time so a
 * new request within BLOCK_MSEC of an unanswered one is refused; callbackUnity clears that time
 * whenever a reply goes out. The listeners record purchases by SKU in mPurchases, which consume
 * later reads, and pass every reply through callbackUnity, which sends a header and then the body
 * in numbered packets.
 */
package jp.co.valvilio.appmarket.unitysdk;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.common.android.IabResult;
import jp.co.valvilio.appmarket.common.android.Inventory;
import jp.co.valvilio.appmarket.common.android.LogUtil;
import jp.co.valvilio.appmarket.common.android.Purchase;
import jp.co.valvilio.appmarket.common.android.SkuDetails;
import jp.co.valvilio.appmarket.common.android.TimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity activity that bridges in-app billing requests to the IabHelper and
 * reports the results back to a Unity game object.
 */
public class AppMarketActivity extends UnityPlayerActivity {

    //----------------------------------
    // Defines
    //----------------------------------
    private static final long BLOCK_MSEC = 15000;
    // (arbitrary) request code for the purchase flow
    private static final int RC_REQ_PURCHASE = 10001;

    /**
     * Remembers which request started the pending inventory query, because both queries report to
     * the same listener and only this value decides whether the reply goes out as queryInventory
     * or querySkuDetails.
     */
    private enum QueryInventorySpec {
        INVENTORY, // queryInventory()
        SKU_DETAILS // querySkuDetails()
    };

    /**
     * Each LABEL is the text Unity sees: the prefix of the header message in callbackUnity and,
     * for ERROR replies, the first array element naming the request that failed.
     */
    private enum CallbackSpec
    {
        SET_UP("setUp"),
        QUERY_INVENTORY("queryInventory"),
        QUERY_SKU_DETAILS("querySkuDetails"),
        LAUNCH_PURCHASE_FLOW("launchPurchaseFlow"),
        LAUNCH_SUBSCRIPTION_PURCHASE_FLOW("launchSubscriptionPurchaseFlow"),
        CONSUME("consume"),
        ERROR("error");

        public final String LABEL;

        CallbackSpec(String LABEL) {
            this.LABEL = LABEL;
        }
    }


    //----------------------------------
    // Instance
    //----------------------------------
    private static AppMarketActivity sInstance = null;


    /**
     * Created by setUp and set to null in onDestroy; each listener checks it and drops its reply
     * when it is null, so nothing reaches Unity after the activity is gone.
     */
    private IabHelper mHelper;
    /**
     * Target object and method for UnitySendMessage, set by the last setUp that passed its
     * blocking check.
     */
    private String mGameObjectName = null;
    private String mMethodName = null;
    /**
     * Start time of the unanswered request from TimeUtil.now(); 0 marks no pending request, which
     * lets the next check through as long as TimeUtil.now() exceeds BLOCK_MSEC.
     */
    private long mBlockStartAt = 0;
    /**
     * Latest Purchase per SKU, filled by both query replies and by purchase replies; a newer entry
     * for the same SKU replaces the older one, and the consume listener does not remove entries.
     */
    private Map<String, Purchase> mPurchases = new HashMap<>();
    private QueryInventorySpec mQueryInventorySpec = QueryInventorySpec.INVENTORY;

    /**
     * Returns null before onCreate and after onDestroy, so callers must check the result.
     */
    public static AppMarketActivity getInstance() {
        return sInstance;
    }



    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        try {
            AppMarketActivity.sInstance = this;
        } catch (Exception e) {
            LogUtil.e(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtil.i(this, "onDestroy");

        // Cleared before the helper is disposed so getInstance stops returning an activity that is
        // being torn down.
        sInstance = null;

        LogUtil.i(this, "Destroying helper.");
        if (mHelper != null) {
            // Setting mHelper to null afterwards also makes later listener callbacks return early
            // and later requests report "helper is null".
            mHelper.dispose();
            mHelper = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase flows are started with RC_REQ_PURCHASE, so their results arrive here and are
        // offered to the helper first; results it does not claim, or any result when there is no
        // helper, go to the Unity player activity.
        LogUtil.i(this, "onActivityResult " + requestCode + ", " + resultCode + ", " + data);
        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            LogUtil.i(this, "onActivityResult handled by IABUtil.");
        }
    }



    /**
     * Any exception here, including a missing name, is caught below and reported as an ERROR with
     * the setUp label instead of propagating to the caller.
     */
    public void setUp(final String base64EncodedPublicKey, final String gameObjectName, final String methodName) {
        LogUtil.i(this, "setUp " + LogUtil.extract(base64EncodedPublicKey) + ", " + LogUtil.extract(gameObjectName) + ", " + LogUtil.extract(methodName));

        try {
            // Names are checked before the blocking check, so a missing name never starts a
            // blocking window.
            if (gameObjectName == null) { throw new RuntimeException("null gameObjectName");}
            if (methodName == null) { throw new RuntimeException("null methodName"); }

            if (!checkBlocking(CallbackSpec.SET_UP)) { return; }

            // Stored only after the block check passes, so a refused setUp keeps the previous
            // target.
            this.mGameObjectName = gameObjectName;
            this.mMethodName = methodName;

            mHelper = new IabHelper(this, base64EncodedPublicKey);

            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);

            // Setup starts on the UI thread; its outcome comes back through
            // mSetUpFinishedListener, whose SET_UP reply ends the blocking window.
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            mHelper.startSetup(mSetUpFinishedListener);
                        }
                    });
        } catch (Exception e) {
            LogUtil.e(e);
            // The error reply is guarded on its own because callbackUnity can throw JSONException.
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.SET_UP.LABEL);
                paramsJson.put("unexpected error " + e.getMessage());
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e2) {
                LogUtil.e(e2);
            }
        }
    }


    public void queryInventory() throws JSONException {
        LogUtil.i(this, "queryInventory");

        // Each request method answers a missing helper with a pair of its label and "helper is
        // null", e.g. ["queryInventory","helper is null"], and returns before the blocking check.
        if (mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.QUERY_INVENTORY.LABEL);
                paramsJson.put("helper is null");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e2) {
                LogUtil.e(e2);
            }
            return;
        }

        if (!checkBlocking(CallbackSpec.QUERY_INVENTORY)) { return; }

        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Must be set before the query starts, since mGotInventoryListener reads
                        // it to pick the reply label and shape.
                        mQueryInventorySpec = QueryInventorySpec.INVENTORY;
                        mHelper.queryInventoryAsync(true, mGotInventoryListener);
                    }
                });
    }


    /**
     * The result returns through onActivityResult and mPurchaseFinishedListener; payload is handed
     * to the helper unchanged.
     */
    public void launchPurchaseFlow(final String itemId, final String payload) throws JSONException {
        LogUtil.i(this, "launchPurchaseFlow " + itemId + ", " + payload);


        if (mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
                paramsJson.put("helper is null");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e2) {
                LogUtil.e(e2);
            }
            return;
        }

        if (!checkBlocking(CallbackSpec.LAUNCH_PURCHASE_FLOW)) { return; }

        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mHelper.launchPurchaseFlow(AppMarketActivity.this, itemId, RC_REQ_PURCHASE,
                                mPurchaseFinishedListener, payload);
                    }
                });
    }

    /**
     * Uses the same request code and listener as launchPurchaseFlow; the listener tells the two
     * apart only by the returned purchase's item type.
     */
    public void launchSubscriptionPurchaseFlow(final String itemId, final String payload) throws JSONException {
        LogUtil.i(this, "launchSubscriptionPurchaseFlow " + itemId + ", " + payload);

        if (mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
                paramsJson.put("helper is null");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e2) {
                LogUtil.e(e2);
            }
            return;
        }

        if (!checkBlocking(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW)) { return; }

        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mHelper.launchSubscriptionPurchaseFlow(AppMarketActivity.this, itemId,
                                RC_REQ_PURCHASE, mPurchaseFinishedListener, payload);
                    }
                });
    }


    public void querySkuDetails(final String[] itemIds) throws JSONException {
        LogUtil.i(this, "querySkuDetails " + LogUtil.extract(itemIds));

        if (mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.QUERY_SKU_DETAILS.LABEL);
                paramsJson.put("helper is null");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e2) {
                LogUtil.e(e2);
            }
            return;
        }

        if (!checkBlocking(CallbackSpec.QUERY_SKU_DETAILS)) { return; }

        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        List<String> moreSkus = new ArrayList<String>();
                        // Copies the array into the List that queryInventoryAsync takes; an empty
                        // array yields an empty list.
                        for (String sku : itemIds) {
                            moreSkus.add(sku);
                        }

                        // Switches the listener to SKU_DETAILS mode, so this reply carries a map
                        // from SKU to details instead of the inventory object.
                        mQueryInventorySpec = QueryInventorySpec.SKU_DETAILS;
                        mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
                    }
                });
    }


    public void consume(final String itemId) throws JSONException {
        LogUtil.i(this, "consume " + itemId);

        if (mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.CONSUME.LABEL);
                paramsJson.put("helper is null");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e2) {
                LogUtil.e(e2);
            }
            return;
        }

        if (!checkBlocking(CallbackSpec.CONSUME)) { return; }

        // Read on the calling thread before posting; purchase is null when no query or purchase
        // reply in this activity has recorded itemId, and that null is passed to consumeAsync as
        // is.
        final Purchase purchase = mPurchases.get(itemId);

        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                });
    }






    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {

            LogUtil.i(this, "onQueryInventoryFinished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                LogUtil.w(this, "mHelper is null");
                return;
            }

            // Purchases are recorded in both modes, so either query makes owned items available to
            // consume.
            if (inventory != null) {
                for (Purchase p : inventory.getAllPurchases()) {
                    mPurchases.put(p.getSku(), p);
                }
            }

            try {

                JSONArray paramsJson = new JSONArray();
                paramsJson.put(result.toJSON());
                // INVENTORY mode replies [result, inventory], or just [result] when inventory is
                // null.
                if (QueryInventorySpec.INVENTORY.equals(AppMarketActivity.this.mQueryInventorySpec)) {

                    if (inventory != null) {
                        paramsJson.put(inventory.toJSON());
                    }
                    callbackUnity(CallbackSpec.QUERY_INVENTORY, paramsJson);

                } else if (QueryInventorySpec.SKU_DETAILS.equals(AppMarketActivity.this.mQueryInventorySpec)) {

                    if (inventory != null) {
                        // Example: SKUs "a" and "b" give [result, {"a": detailsA, "b": detailsB}].
                        Map<String, SkuDetails> skus = inventory.getSkuMap();
                        JSONObject o = new JSONObject();
                        for (String k : skus.keySet()) {
                            o.put(k, skus.get(k).toJSON());
                        }
                        paramsJson.put(o);
                    }
                    callbackUnity(CallbackSpec.QUERY_SKU_DETAILS, paramsJson);
                }
            } catch (Exception e) {
                // If an exception is thrown before callbackUnity runs, nothing reaches Unity and
                // mBlockStartAt stays set until BLOCK_MSEC has passed; the early return for a null
                // helper above has the same effect.
                LogUtil.e(e);
            }
        }
    };

    private IabHelper.OnIabSetupFinishedListener mSetUpFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(final IabResult result)
        {
            LogUtil.i(this, "onIabSetupFinished " + result);

            if (mHelper == null) {
                LogUtil.w(this, "mHelper is null");
                return;
            }

            try {
                JSONArray paramsJson = new JSONArray();
                // Reply is [result]; a failed setup still answers with the SET_UP label, so Unity
                // must read the result to tell success from failure.
                paramsJson.put(result.toJSON());
                callbackUnity(CallbackSpec.SET_UP, paramsJson);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    };

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {

            LogUtil.i(this, "onIabPurchaseFinished: " + result + ", purchase: " + purchase);

            if (mHelper == null) {
                return;
            }

            // Storing the purchase lets a later consume(itemId) find it without another inventory
            // query.
            if (purchase != null) {
                mPurchases.put(purchase.getSku(), purchase);
            }

            try {

                JSONArray paramsJson = new JSONArray();
                paramsJson.put(result.toJSON());
                if (purchase != null) {
                    paramsJson.put(purchase.toJSON());
                }

                // A reply without a purchase goes out under the launchPurchaseFlow label whichever
                // flow was started; any item type other than "inapp" is reported as a
                // subscription.
                if (purchase == null || purchase.getItemType().equals("inapp")) {
                    callbackUnity(CallbackSpec.LAUNCH_PURCHASE_FLOW, paramsJson);

                } else {
                    callbackUnity(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW, paramsJson);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    };

    // Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            LogUtil.d(this, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null) {
                return;
            }

            try {

                JSONArray paramsJson = new JSONArray();
                paramsJson.put(result.toJSON());
                // Reply is [result, purchase], or [result] when purchase is null.
                if (purchase != null) {
                    paramsJson.put(purchase.toJSON());
                }

                callbackUnity(CallbackSpec.CONSUME, paramsJson);

            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    };

    /**
     * Sends the result to the Unity game object.
     * A first message "label:packetCount" is sent, then the JSON body is split into
     * packets of at most 1024 characters that are sent one after another on a separate thread.
     */
    private void callbackUnity(final CallbackSpec callbackSpec, final JSONArray paramsJsonArr) throws JSONException
    {
        LogUtil.i(this, "callbackUnity " + callbackSpec + ", " + paramsJsonArr);
        final String body = paramsJsonArr.toString(0);

        final int MAX_PACKET_LENGTH = 1024;
        final List<String> packets = new ArrayList<String>();
        // Splits the body into fixed slices; e.g. a 2500-character body gives packets of 1024,
        // 1024 and 452 characters and the header "consume:3", and Unity must join them in order.
        for (int i = 0; i < body.length(); i += MAX_PACKET_LENGTH) {
            int remain = body.length() - i;
            int len = remain < MAX_PACKET_LENGTH ? remain : MAX_PACKET_LENGTH;
            packets.add(body.substring(i, i + len));
        }

        final String firstMessage = callbackSpec.LABEL + ":" + packets.size();
        LogUtil.i(this, "firstMessage " + firstMessage);
        LogUtil.i(this, "body: " + body);

        // The header is sent on the caller's thread before the sender thread starts, so Unity
        // learns the packet count before any packet arrives.
        UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, firstMessage);

        // Sending packets to unity in a thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (String packet : packets) {
                    try {
                        LogUtil.i(this, "packet: " + packet);
                        UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, packet);
                        // Waits 50 ms after each packet; an interrupt is only logged and the loop
                        // goes on with the next packet.
                        Thread.sleep(50);

                    } catch (InterruptedException e) {
                        LogUtil.e(e);
                    }
                }
            }
        });
        // The reset below runs right after the thread starts, not after the last packet is
        // delivered, so a new request can be accepted while packets are still being sent.
        t.start();

        // Every callback, including ERROR, reaches this reset, so any reply to Unity ends the
        // blocking window.
        // Unblock
        this.mBlockStartAt = 0;
    }

    /**
     * Blocks a request while the previous request started less than BLOCK_MSEC ago
     * and has not been answered yet; a blocked request is reported as an error.
     *
     * @param spec specifies which request is checked
     * @return true if not being blocked. otherwise false
     */
    private boolean checkBlocking(final CallbackSpec spec) throws JSONException
    {
        // Example: a request at 1000 ms followed by one at 6000 ms gives diff 5000, below 15000,
        // so the second is refused with an ERROR pair of its label and "blocked. duplicated
        // request.".
        long diff = TimeUtil.now() - mBlockStartAt;
        if (diff < BLOCK_MSEC) {
            LogUtil.i(this, "blocked. elapsed " + diff + " / " + BLOCK_MSEC + " msec");

            JSONArray arr = new JSONArray();
            arr.put(spec.LABEL);
            arr.put("blocked. duplicated request.");
            callbackUnity(CallbackSpec.ERROR, arr);

            return false;
        }

        // Starts the window for this request; it ends when callbackUnity sends a reply or once
        // BLOCK_MSEC has elapsed.
        mBlockStartAt = TimeUtil.now();
        return true;
    }

}
