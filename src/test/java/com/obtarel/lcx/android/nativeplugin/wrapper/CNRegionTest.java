/*
 * Runs the region-dependent LCXSDK jobs after setUp switches capabilities to region CN, so the CN
 * wrapper plug-in answers. The wrapper keeps its state in the cn_wrapper preferences, which
 * channel reads back, so answers such as the OAID, push token and government access token are
 * compared with what it saved. The sign-in saves CN as the store type, which later routes activity
 * callbacks through LCXSDK to the wrapper.
 */
package com.obtarel.lcx.android.nativeplugin.wrapper;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import host.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The region-dependent LCXSDK jobs in region CN, where the CN wrapper plug-in answers.
 */
@RunWith(RobolectricTestRunner.class)
public class CNRegionTest {
    private ActivityController<? extends Activity> unity;

    @Before
    public void setUp() throws Exception {
        unity = UnityHost.launch(null);
        call("updateCapabilities", "{\"PublishRegion\":\"CN\",\"LCXServerDomain\":\"http://127.0.0.1:8080\",\"LogLevel\":3}");
    }

    private JSONObject call(Object... line) throws Exception {
        return new JSONObject(UnityHost.run(unity, new JSONArray(line)));
    }

    /**
     * For jobs whose data is itself a JSON object string.
     */
    private JSONObject data(Object... line) throws Exception {
        return new JSONObject(call(line).getString("data"));
    }

    private String channel(String key) {
        return unity.get().getSharedPreferences("cn_wrapper", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void initWithTheCNAssetUsesTheWrapperAndItsOAID() throws Exception {
        // #assets points the host at the built CN asset package, so init takes the wrapper path:
        // the advertising id is the wrapper's saved OAID and the payment store is the channel's.
        UnityHost.run(unity, new JSONArray(new Object[]{"#assets", "target/example-cn.ap_"}));
        JSONObject info = data("init", "True");
        assertEquals(channel("oaid"), info.getString("advertisingId"));
        assertEquals("ALIPAY", info.getString("paymentStoreType"));
    }

    @Test
    public void storeTypesAndDeviceInfoComeFromTheChannel() throws Exception {
        assertTrue(call("getStoreType").getString("data").contains("CN"));
        // The shadow TelephonyManager reports a fixed IMEI, which CN device info includes, unlike
        // WW.
        shadowOf(unity.get().getSystemService(TelephonyManager.class)).setImei("356938035643809");
        JSONObject info = data("getDeviceInfo");
        // Four fields are joined into one string so that a failure shows all of them.
        assertEquals("ALIPAY JPUSH cnof-0017 356938035643809", info.getString("paymentStoreType") + " "
                + info.getString("pushProviderType") + " " + info.getString("affCode") + " " + info.getString("imei"));
    }

    @Test
    public void signInKeepsTheAccountAndSignOutEndsIt() throws Exception {
        // A second sign-in keeps the account but issues a fresh token; the first signOut names the
        // account it ends, and a second finds none left.
        JSONObject first = data("getStoreInfo", "CN", "");
        JSONObject second = data("getStoreInfo", "CN", "");
        assertEquals(first.getString("accountId"), second.getString("accountId"));
        assertNotEquals(first.getString("token"), second.getString("token"));
        assertEquals("signed out " + first.getString("accountId"), call("signOut").getString("data"));
        assertEquals("CN_NOT_SIGNED_IN", call("signOut").getString("errorCode"));
    }

    @Test
    public void productListAnswersTheKnownIdsInOrder() throws Exception {
        // Unknown gem_9999 drops out and the rest keep the asked order, gem_300 then gem_60;
        // gem_60 costs 6,000,000 micros, that is 6.00.
        JSONArray products = new JSONArray(call("getProductList", "gem_300,gem_9999,gem_60", "True").getString("data"));
        assertEquals(2, products.length());
        assertEquals("gem_300", products.getJSONObject(0).getString("productId"));
        assertEquals(6000000, products.getJSONObject(1).getLong("priceAmountMicros"));
    }

    @Test
    public void purchaseIsNeverPaid() throws Exception {
        // productDetail holds an escaped JSON string, as getProductList would answer it.
        String gem = "{\"productDetail\":\"{\\\"productId\\\":\\\"gem_60\\\"}\"}";
        // A known product is never paid for, an unknown one is CN_PRODUCT_NOT_FOUND, and neither
        // leaves an incomplete purchase.
        assertEquals("CN_PURCHASE_UNPAID", call("purchase", "user-1", gem, "60 Gems", "body").getString("errorCode"));
        assertEquals("CN_PRODUCT_NOT_FOUND", call("purchase", "user-1", gem.replace("gem_60", "gem_1"), "t", "b").getString("errorCode"));
        assertEquals("{\"purchases\":[]}", call("getIncompletePurchases", "True", "s").getString("data"));
    }

    @Test
    public void ownedPurchaseIsListedUntilFinished() throws Exception {
        // Seeds an owned gem_300 order in the wrapper and returns its order id, which the listed
        // receiptJson must carry.
        String orderId = LCXSDK.putOwnedPurchase(unity.get(), "gem_300");
        JSONObject owned = data("getIncompletePurchases", "True", "s").getJSONArray("purchases").getJSONObject(0);
        assertEquals(orderId, new JSONObject(owned.getString("receiptJson")).getString("orderId"));
        String receipt = owned.getString("receipt");
        String json = owned.getString("receiptJson");

        // The receipt must match the listed one, so a forged receipt is not found. The real one
        // answers the order id and product list, empties the listing, and cannot be finished
        // twice.
        assertEquals("CN_PURCHASE_NOT_FOUND", call("finishPurchaseTransaction", "True", "forged", json, "gem_300").getString("errorCode"));
        JSONObject finished = data("finishPurchaseTransaction", "True", receipt, json, "gem_300");
        assertEquals(orderId + " [\"gem_300\"]", finished.getString("orderId") + " " + finished.getJSONArray("productIds"));
        assertEquals("{\"purchases\":[]}", call("getIncompletePurchases", "True", "s").getString("data"));
        assertEquals("CN_PURCHASE_NOT_FOUND", call("finishPurchaseTransaction", "True", receipt, json, "gem_300").getString("errorCode"));
    }

    @Test
    public void pushTokenIsKeptPerInstall() throws Exception {
        String token = call("getNotificationDeviceToken").getString("data");
        // The token is the prefix shown plus the wrapper's saved pushToken, and it repeats
        // unchanged on the next call.
        assertEquals("jpush:" + channel("pushToken"), token);
        assertEquals(token, call("getNotificationDeviceToken").getString("data"));
    }

    @Test
    public void governmentNotificationsNeedASignedInPlayer() throws Exception {
        // Purchase notify is invalid before any sign-in notify, and sign-in notify is invalid with
        // an empty access token. After a valid one, purchases add up: 6.00 then 30.00 gives a
        // total of 36.00, and a non-numeric amount is a channel error.
        assertEquals("CN_INVALID_PARAMETER", call("governmentPurchaseNotify", "gem_60", "6.00").getString("errorCode"));
        assertEquals("CN_INVALID_PARAMETER", call("governmentSignInNotify", "client-9", "", "refresh").getString("errorCode"));
        assertEquals("client-9", data("governmentSignInNotify", "client-9", "access", "refresh").getString("clientId"));
        call("governmentPurchaseNotify", "gem_60", "6.00");
        assertEquals("36.00", data("governmentPurchaseNotify", "gem_300", "30.00").getString("total"));
        assertEquals("CN_CHANNEL_ERROR", call("governmentPurchaseNotify", "gem_60", "six").getString("errorCode"));

        // Refreshing accepts the refresh token from the sign-in notify, not another string; it
        // answers a new access token, different from the one passed in, which the wrapper saves as
        // govAccessToken.
        assertEquals("CN_INVALID_PARAMETER", call("governmentRefreshAccessToken", "stale").getString("errorCode"));
        String accessToken = data("governmentRefreshAccessToken", "refresh").getString("accessToken");
        assertEquals(accessToken, channel("govAccessToken"));
        assertNotEquals("access", accessToken);
    }

    @Test
    public void adEventsAreNumberedAndNeedAJsonPayload() throws Exception {
        // The first ad event gets sequence 1 and the next gets 2; a payload that is not JSON is a
        // channel error.
        assertEquals(1, data("reportAdEvent", "{\"eventId\":\"tutorial\",\"payload\":\"{\\\"step\\\":5}\"}").getInt("sequence"));
        JSONObject second = data("reportAdEvent", "{\"eventId\":\"level_up\",\"payload\":\"{}\"}");
        assertEquals("level_up 2", second.getString("eventId") + " " + second.getInt("sequence"));
        assertEquals("CN_CHANNEL_ERROR", call("reportAdEvent", "{\"eventId\":\"e\",\"payload\":\"step 5\"}").getString("errorCode"));
    }

    @Test
    public void activityEventsReachTheWrapper() throws Exception {
        // The wrapper reports each forwarded call on System.out, so output is captured here and
        // restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            // No store type is saved yet: the Unity activity forwards to the wrapper.
            UnityHost.run(unity, new JSONArray(new Object[]{"#restart"}));
            UnityHost.run(unity, new JSONArray(new Object[]{"#newIntent", "pyxis://campaign"}));
            // Saved as CN by the sign-in: LCXSDK forwards to the wrapper.
            call("getStoreInfo", "CN", "");
            // A null configuration is still forwarded; the log line names only the activity.
            UnityHost.run(unity, new JSONArray(new Object[]{"onConfigurationChanged", null}));
            UnityHost.run(unity, new JSONArray(new Object[]{"onActivityResult", 7, -1, "cnpay://done"}));
            UnityHost.run(unity, new JSONArray(new Object[]{"onRequestPermissionsResult", 3, new JSONArray("[\"p\"]"), new JSONArray("[0]")}));
        } finally {
            System.setOut(out);
        }
        String log = captured.toString();
        // Each line names the activity class and the call's arguments, with arrays printed as
        // lists such as [p] and [0].
        assertTrue(log, log.contains("CN wrapper onRestart: PyxisUnityActivity"));
        assertTrue(log, log.contains("CN wrapper onNewIntent: PyxisUnityActivity pyxis://campaign"));
        assertTrue(log, log.contains("CN wrapper onConfigurationChanged: PyxisUnityActivity"));
        assertTrue(log, log.contains("CN wrapper onActivityResult: PyxisUnityActivity 7 -1 cnpay://done"));
        assertTrue(log, log.contains("CN wrapper onRequestPermissionsResult: PyxisUnityActivity 3 [p] [0]"));
    }
}
