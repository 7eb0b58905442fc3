/*
 * Drives AppMarketActivity under Robolectric against a StandInStore bound to the component
 * "com.android.vending"/"Billing", and checks what the activity sends back to Unity by reading the
 * messages UnityPlayer records. Every answer arrives as a header "label:count" followed by count
 * packets of at most 1024 characters, and answer() joins them into a JSON array whose first object
 * carries the response code. Each test except the guard test calls the setUp() helper before any
 * billing call. A purchase flow needs the main looper idled before closeStoreScreen() can deliver
 * the store screen's result. Purchases count only when signed with the shared key pair whose
 * public half setUp() hands to the activity.
 */
package jp.co.valvilio.appmarket.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StandInStore;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppMarketActivityTest {
    /**
     * Two products of different types, "coin" as inapp and "pass" as subs; the tests rely on that
     * split and on "none" being absent.
     */
    private static final String CATALOG = "[{\"productId\":\"coin\",\"type\":\"inapp\",\"price\":\"$1\",\"title\":\"Coin\",\"description\":\"A coin\"},"
            + "{\"productId\":\"pass\",\"type\":\"subs\",\"price\":\"$5\",\"title\":\"Pass\",\"description\":\"A month\"}]";
    private static KeyPair keys;

    private StandInStore store;
    private AppMarketActivity activity;
    /**
     * Index of the next UnityPlayer message that next() will return; it only moves forward, so
     * each message is consumed once.
     */
    private int read;

    @Before
    public void startActivity() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        Application app = RuntimeEnvironment.getApplication();
        store = new StandInStore(app, CATALOG);
        // Makes the activity's bindService for this component connect to the StandInStore, whose
        // catalog and owned purchases the tests control.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
        activity = Robolectric.buildActivity(AppMarketActivity.class).setup().get();
        // Reading starts after the messages already recorded, so earlier output, including any
        // sent while the activity was created, is never taken for an answer.
        read = UnityPlayer.messages().size();
    }

    /** Waits for the next answer to Unity, "label:count" and its packets; returns the joined body. */
    private String answer(String label) throws Exception {
        String header = next();
        assertTrue(header, header.startsWith(label + ":"));
        StringBuilder body = new StringBuilder();
        // The count follows the colon: with label "consume" and header "consume:2", substring(8)
        // gives "2", so two packets are read.
        for (int i = Integer.parseInt(header.substring(label.length() + 1)); i > 0; i--) {
            String packet = next();
            assertTrue(packet.length() <= 1024);
            body.append(packet);
        }
        return body.toString();
    }

    private String next() throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so callbacks the activity posted there can run and send their answer.
        for (int waited = 0; waited < 5000; waited += 10) {
            List<String[]> messages = UnityPlayer.messages();
            if (messages.size() > read) {
                // Element 2 of a message is its text; element 0 names the game object, as the
                // setUp test checks.
                return messages.get(read++)[2];
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    private static int response(String body) throws Exception {
        // The code sits in the first element of the answer array; the tests expect 0 on success
        // and a distinct code for each failure.
        return new JSONArray(body).getJSONObject(0).getInt("response");
    }

    private void setUp() throws Exception {
        // The key is passed as Base64 of its X.509 encoding with no line breaks, together with the
        // game object and method that receive the answers.
        activity.setUp(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), "Market", "OnMarket");
        assertEquals(0, response(answer("setUp")));
    }

    private static String signed(String data, KeyPair by) throws Exception {
        // Signs the UTF-8 bytes of the exact JSON text. The activity checks the signature against
        // that same text, so any other text or another key makes the check fail.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(by.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /**
     * The same sku and token always give the same text, so a test can sign one call's result and
     * hand the store an identical one.
     */
    private static String purchase(String sku, String token) {
        return "{\"orderId\":\"o-" + token + "\",\"packageName\":\"p\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"d\",\"purchaseToken\":\"" + token + "\"}";
    }

    /** The host's part: the store's screen started for the buy ends with this result. */
    private void closeStoreScreen(int resultCode, Intent data) {
        // The purchase flow opens the store's screen through an intent sender with request code
        // 10001. Feeding the result back under that code is what makes the activity answer
        // launchPurchaseFlow.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(10001, request.requestCode);
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
    }

    @Test
    public void setUpConnectsToTheStore() throws Exception {
        setUp();
        // read - 1 is the last packet answer() consumed, so this checks that the answer went to
        // the game object named in setUp.
        assertEquals("Market", UnityPlayer.messages().get(read - 1)[0]);
    }

    @Test
    public void queryInventoryFindsNothingOwned() throws Exception {
        setUp();
        activity.queryInventory();
        String body = answer("queryInventory");
        assertEquals(0, response(body));
        // The second element maps each owned sku to its purchase; it is empty here because a fresh
        // store owns nothing.
        assertEquals(0, new JSONArray(body).getJSONObject(1).getJSONObject("purchases").length());
    }

    @Test
    public void querySkuDetailsListsTheCatalogsItems() throws Exception {
        setUp();
        activity.querySkuDetails(new String[] {"coin", "pass", "none"});
        JSONObject details = new JSONArray(answer("querySkuDetails")).getJSONObject(1);
        assertEquals("$1", details.getJSONObject("coin").getString("price"));
        assertEquals("subs", details.getJSONObject("pass").getString("type"));
        assertFalse(details.has("none"));
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        setUp();
        activity.launchPurchaseFlow("coin", "payload");
        // Idling runs the posted flow, so the intent sender request exists before
        // closeStoreScreen() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        closeStoreScreen(Activity.RESULT_CANCELED, null);
        String body = answer("launchPurchaseFlow");
        // A cancelled screen with no data answers 1 and adds no purchase element.
        assertEquals(1, response(body));
        assertEquals(1, new JSONArray(body).length());
    }

    @Test
    public void subscriptionPurchaseAsksForASubscription() throws Exception {
        setUp();
        // "coin" is inapp, so asking for it as a subscription is refused at once with 4, and there
        // is no store screen to close.
        activity.launchSubscriptionPurchaseFlow("coin", "payload");
        assertEquals(4, response(answer("launchPurchaseFlow")));
        activity.launchSubscriptionPurchaseFlow("pass", "payload");
        shadowOf(Looper.getMainLooper()).idle();
        closeStoreScreen(Activity.RESULT_CANCELED, null);
        assertEquals(1, response(answer("launchPurchaseFlow")));
    }

    @Test
    public void consumeOfNothingOwnedFails() throws Exception {
        setUp();
        activity.consume("coin");
        assertEquals(8, response(answer("consume")));
    }

    @Test
    public void ownedPurchasesNeedTheirSignatureAndCanBeConsumed() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair other = generator.generateKeyPair();
        // Only the first of the three owned purchases is signed with the key setUp() passes. "gem"
        // is signed by another pair, and "pass" carries a fixed string not made by signed(), so
        // the inventory keeps just "coin".
        store.own("inapp", purchase("coin", "t1"), signed(purchase("coin", "t1"), keys));
        store.own("inapp", purchase("gem", "t2"), signed(purchase("gem", "t2"), other));
        store.own("subs", purchase("pass", "t3"), "bm90IGEgc2lnbmF0dXJl");
        setUp();
        activity.queryInventory();
        JSONObject purchases = new JSONArray(answer("queryInventory")).getJSONObject(1).getJSONObject("purchases");
        assertEquals(1, purchases.length());
        assertEquals("t1", purchases.getJSONObject("coin").getString("purchaseToken"));

        // Consuming returns the consumed purchase as the second element and removes it from the
        // store, so the next inventory is empty.
        activity.consume("coin");
        String consumed = answer("consume");
        assertEquals(0, response(consumed));
        assertEquals("coin", new JSONArray(consumed).getJSONObject(1).getString("productId"));
        activity.queryInventory();
        assertEquals(0, new JSONArray(answer("queryInventory")).getJSONObject(1).getJSONObject("purchases").length());
    }

    @Test
    public void paidPurchaseNeedsItsSignature() throws Exception {
        setUp();
        // The extras a store screen returns on a paid buy: response 0, the purchase text and its
        // signature.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase("coin", "t9"))
                .putExtra("INAPP_DATA_SIGNATURE", signed(purchase("coin", "t9"), keys));
        activity.launchPurchaseFlow("coin", "d");
        shadowOf(Looper.getMainLooper()).idle();
        closeStoreScreen(Activity.RESULT_OK, paid);
        JSONArray body = new JSONArray(answer("launchPurchaseFlow"));
        assertEquals(0, body.getJSONObject(0).getInt("response"));
        assertEquals("inapp", body.getJSONObject(1).getString("itemType"));
        assertEquals("t9", body.getJSONObject(1).getString("purchaseToken"));

        // The key is the same but the signature covers other text, so verifying the t9 purchase
        // fails: the answer is 6 with no purchase element.
        paid.putExtra("INAPP_DATA_SIGNATURE", signed(purchase("gem", "t9"), keys));
        activity.launchPurchaseFlow("coin", "d");
        shadowOf(Looper.getMainLooper()).idle();
        closeStoreScreen(Activity.RESULT_OK, paid);
        body = new JSONArray(answer("launchPurchaseFlow"));
        assertEquals(6, body.getJSONObject(0).getInt("response"));
        assertEquals(1, body.length());
    }

    @Test
    public void guardsAnswerWithAnError() throws Exception {
        // Before setUp() there is no helper, so the call is answered under the label "error" with
        // the method name and the reason.
        activity.queryInventory();
        assertEquals("[\"queryInventory\",\"helper is null\"]", new JSONArray(answer("error")).toString());
        // A null game object name or method name is refused the same way, and the message names
        // the one that is null.
        activity.setUp("key", null, "OnMarket");
        assertEquals("unexpected error null gameObjectName", new JSONArray(answer("error")).getString(1));
        activity.setUp("key", "Market", null);
        assertEquals("unexpected error null methodName", new JSONArray(answer("error")).getString(1));

        setUp();
        activity.queryInventory();
        // The inventory query is still pending, so this second request is refused as a duplicate,
        // while the first one still answers 0.
        activity.querySkuDetails(new String[] {"coin"});
        // the refusal's packet is sent before the looper lets the inventory's answer through
        Thread.sleep(200);
        assertEquals("[\"querySkuDetails\",\"blocked. duplicated request.\"]", new JSONArray(answer("error")).toString());
        assertEquals(0, response(answer("queryInventory")));
    }

    @Test
    public void longAnswerComesInPackets() throws Exception {
        // Thirty catalog entries make the details answer longer than 2048 characters, so it must
        // arrive in at least three packets of at most 1024 characters.
        StringBuilder catalog = new StringBuilder("[");
        String[] skus = new String[30];
        for (int i = 0; i < skus.length; i++) {
            skus[i] = "item" + i;
            catalog.append(i == 0 ? "" : ",").append("{\"productId\":\"item").append(i)
                    .append("\",\"type\":\"inapp\",\"price\":\"$").append(i).append("\",\"title\":\"Item\",\"description\":\"An item of the long catalog\"}");
        }
        // Rebinding before setUp() makes the helper connect to the long catalog instead of the one
        // bound in @Before.
        store = new StandInStore(RuntimeEnvironment.getApplication(), catalog.append("]").toString());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), store);
        setUp();
        activity.querySkuDetails(skus);
        String body = answer("querySkuDetails");
        assertTrue(body.length() > 2 * 1024);
        assertEquals(30, new JSONArray(body).getJSONObject(1).length());
    }
}
