/*
 * Runs the LCXSDK jobs in region WW, where the Google plugin answers for sign-in, Play Billing,
 * FCM and the advertising id. setUp launches the host and runs init, keeping its device-info
 * answer. Purchase tests seed owned purchases through BillingClient.putOwnedPurchase, then follow
 * the game's order: list incomplete purchases, finish them, and list again.
 */
package com.obtarel.lcx.android.nativeplugin.google;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.obtarel.lcx.android.nativeplugin.core.LCXSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.FutureTask;

import host.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The LCXSDK jobs in region WW, where the Google plug-in answers through the stand-ins of Play
 * Billing, Google sign-in, FCM and the advertising id.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest {
    private ActivityController<? extends Activity> unity;
    /**
     * init's answer, parsed once per test so the device-info checks need no second init.
     */
    private JSONObject deviceInfo;

    @Before
    public void setUp() throws Exception {
        unity = UnityHost.launch(null);
        deviceInfo = new JSONObject(call("init", "False").getString("data"));
    }

    private JSONObject call(Object... line) throws Exception {
        return new JSONObject(UnityHost.run(unity, new JSONArray(line)));
    }

    private JSONArray purchases(String consumable) throws Exception {
        // consumable True lists in-app purchases and False lists subscriptions; the list sits
        // under purchases in the JSON string answered as data.
        return new JSONObject(call("getIncompletePurchases", consumable, "session").getString("data")).getJSONArray("purchases");
    }

    private void assertStoreError(String errorCode, JSONObject answer) throws Exception {
        assertFalse(answer.has("data"));
        assertEquals("SYSTEM_ERROR", answer.getString("errorType"));
        assertEquals(errorCode, answer.getString("errorCode"));
    }

    @Test
    public void initAnswersDeviceInfoWithTheAdvertisingId() throws Exception {
        // A lower-case UUID: 8, 4, 4, 4 and 12 hex digits joined by hyphens.
        assertTrue(deviceInfo.getString("advertisingId").matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        assertEquals("GOOGLE", deviceInfo.getString("paymentStoreType"));
    }

    @Test
    public void storeTypesListGoogle() throws Exception {
        assertTrue(call("getStoreType").getString("data").contains("GOOGLE"));
    }

    @Test
    public void signInAnswersTheAccountsIdTokenForTheServer() throws Exception {
        // The third argument is the account the sign-in screen returns. The answer is a JWT, split
        // with limit -1 so that empty parts stay; part 1 is its base64url payload, whose aud names
        // the server's client id.
        String[] token = call("getStoreInfo", "GOOGLE", null, "ann@example.com").getString("data").split("\\.", -1);
        JSONObject claims = new JSONObject(new String(Base64.decode(token[1], Base64.URL_SAFE)));
        assertEquals("ann@example.com", claims.getString("email"));
        assertEquals("425118-gameserver.apps.googleusercontent.com", claims.getString("aud"));
        assertEquals("succeed to sign out", call("signOut").getString("data"));
    }

    @Test
    public void backingOutOfSignInAnswersAnError() throws Exception {
        JSONObject answer = call("getStoreInfo", "GOOGLE", null);
        assertStoreError("GOOGLE_SIGN_IN_ERROR", answer);
        // Backing out answers the generic sign-in code, while the message keeps the status
        // CANCELED after the job name.
        assertEquals("getStoreInfo: CANCELED", answer.getString("errorMessage"));
    }

    @Test
    public void productListHoldsTheKnownIdsOfTheAskedType() throws Exception {
        // The answer keeps ids of the asked type that the store knows: gem_9999 is unknown and
        // vip_monthly is a subscription, so an in-app request returns gem_100 alone.
        JSONArray inApp = new JSONArray(call("getProductList", "gem_100,vip_monthly,gem_9999", "True").getString("data"));
        assertEquals(1, inApp.length());
        assertEquals("gem_100", inApp.getJSONObject(0).getString("productId"));
        JSONArray subs = new JSONArray(call("getProductList", "gem_100,vip_monthly", "False").getString("data"));
        assertEquals(1, subs.length());
        assertEquals("vip_monthly", subs.getJSONObject(0).getString("productId"));
    }

    @Test
    public void unpaidPurchaseAnswersTheStoresCancel() throws Exception {
        // The detail JSON from getProductList goes back inside productDetail; the unpaid purchase
        // answers USER_CANCELED through ErrorCode's mapping and leaves nothing incomplete.
        String detail = new JSONArray(call("getProductList", "gem_100", "True").getString("data")).getString(0);
        String product = new JSONObject().put("productDetail", detail).toString();
        assertStoreError("GOOGLE_BILLING_USER_CANCELED", call("purchase", "user-1", product, "Gems", "100 gems"));
        assertEquals(0, purchases("True").length());
    }

    @Test
    public void incompletePurchasesWaitForTheSignInInFlight() throws Exception {
        Activity activity = unity.get();
        // Sign-in blocks on its screen, so it runs on a thread, and the loop waits up to about
        // five seconds for the screen to start. The listing starts while the sign-in is pending;
        // the account is then delivered on the scripting thread, and the listing's answer is read
        // only after the sign-in's.
        FutureTask<String> signIn = new FutureTask<>(() -> LCXSDK.getStoreInfo(activity, "GOOGLE", null));
        new Thread(signIn).start();
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(10);
        }
        FutureTask<String> listing = new FutureTask<>(() -> LCXSDK.getIncompletePurchases(activity, "True", "session"));
        new Thread(listing).start();
        String token = new JSONObject(UnityHost.onScriptingThread(signIn::get, activity, List.of("ann@example.com"))).getString("data");
        // A JWT has three dot-separated parts: header, payload and signature.
        assertEquals(3, token.split("\\.", -1).length);
        assertEquals("{\"purchases\":[]}", new JSONObject(UnityHost.onScriptingThread(listing::get, activity, List.of())).getString("data"));
    }

    @Test
    public void ownedInAppPurchaseIsListedUntilConsumed() throws Exception {
        // The seeded purchase JSON must come back verbatim as receiptJson.
        String json = BillingClient.putOwnedPurchase(unity.get(), BillingClient.SkuType.INAPP, "gem_500");
        JSONObject listed = purchases("True").getJSONObject(0);
        assertEquals("gem_500", listed.getString("productId"));
        assertEquals(json, listed.getString("receiptJson"));
        // Finishing a consumable consumes it: the answer takes orderId from the purchase JSON and
        // lists the product, and the listing is empty afterwards.
        JSONObject finished = new JSONObject(call("finishPurchaseTransaction", "True", listed.getString("receipt"), json, "gem_500").getString("data"));
        assertEquals(new JSONObject(json).getString("orderId"), finished.getString("orderId"));
        assertEquals("gem_500", finished.getJSONArray("productIds").getString(0));
        assertEquals(0, purchases("True").length());
    }

    @Test
    public void subscriptionIsIncompleteUntilAcknowledgedAndStaysOwned() throws Exception {
        String json = BillingClient.putOwnedPurchase(unity.get(), BillingClient.SkuType.SUBS, "vip_monthly");
        // An unacknowledged subscription shows only in the False listing. Finishing acknowledges
        // it, with an empty receipt accepted, so it leaves the incomplete list while
        // getSubscriptionInfo still lists it as acknowledged.
        assertEquals(0, purchases("True").length());
        assertEquals(json, purchases("False").getJSONObject(0).getString("receiptJson"));
        assertTrue(call("finishPurchaseTransaction", "False", "", json, "vip_monthly").has("data"));
        assertEquals(0, purchases("False").length());
        JSONArray owned = new JSONArray(call("getSubscriptionInfo").getString("data"));
        assertEquals("vip_monthly", owned.getJSONObject(0).getString("productId"));
        assertTrue(owned.getJSONObject(0).getBoolean("acknowledged"));
    }

    @Test
    public void finishingAReceiptTheStoreDoesNotKnowAnswersItsError() throws Exception {
        String receipt = new JSONObject().put("orderId", "GPA.1").put("productId", "gem_100").put("purchaseToken", "forged").toString();
        // A purchase token the store never issued fails for both types with ITEM_NOT_OWNED, mapped
        // from the billing response code.
        assertStoreError("GOOGLE_BILLING_ITEM_NOT_OWNED", call("finishPurchaseTransaction", "True", "", receipt, "gem_100"));
        assertStoreError("GOOGLE_BILLING_ITEM_NOT_OWNED", call("finishPurchaseTransaction", "False", "", receipt, "gem_100"));
    }

    @Test
    public void notificationTokenIsKeptForTheInstall() throws Exception {
        // A FirebaseApp may survive from an earlier test in the same process, and a second
        // initializeApp under the default name would throw, hence the check.
        if (FirebaseApp.getApps(unity.get()).isEmpty()) {
            FirebaseApp.initializeApp(unity.get().getApplicationContext(),
                    new FirebaseOptions.Builder().setApplicationId("1:425118:android:9f1c2d").setApiKey("AIzaTestKey").build());
        }
        String token = call("getNotificationDeviceToken").getString("data");
        assertTrue(token.contains(":APA91b"));
        // The token must carry the :APA91b marker and be the same on a second call.
        assertEquals(token, call("getNotificationDeviceToken").getString("data"));
    }
}
