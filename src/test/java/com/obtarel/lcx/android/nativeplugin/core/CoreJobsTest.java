/*
 * Calls the core LCXSDK jobs by name through the Unity host and checks their JSON answers, the
 * SharedPreferences they write, the log and the host's console output. setUp sets capabilities for
 * region WW with log level 3. Capabilities are shared state, so a later updateCapabilities in a
 * test changes the region, sandbox or log level for every call after it.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import host.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The core LCXSDK jobs, called as the game's scripts call them through the Unity host.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    /**
     * Left without its closing brace so tests can append keys such as Sandbox, or swap the region
     * or level text, before closing it.
     */
    private static final String WW = "{\"PublishRegion\":\"WW\",\"LCXServerDomain\":\"http://127.0.0.1:8080\",\"LogLevel\":3";
    private ActivityController<? extends Activity> unity;

    @Before
    public void setUp() throws Exception {
        unity = UnityHost.launch(null);
        call("updateCapabilities", WW + "}");
    }

    private JSONObject call(Object... line) throws Exception {
        return new JSONObject(UnityHost.run(unity, new JSONArray(line)));
    }

    @Test
    public void capabilitiesAndRegionRules() throws Exception {
        // The capabilities come back as a JSON string inside data, so they are parsed a second
        // time.
        JSONObject asset = new JSONObject(call("getCapabilitiesJson").getString("data"));
        assertEquals("WW", asset.getString("PublishRegion"));
        assertEquals("http://127.0.0.1:8080", asset.getString("LCXServerDomain"));
        // In WW these two jobs acknowledge with OK; CNRegionTest shows the CN wrapper answering
        // the same jobs with details.
        assertEquals("OK", call("governmentSignInNotify", "client", "access", "refresh").getString("data"));
        assertEquals("OK", call("reportAdEvent", "{\"eventId\":\"e\",\"payload\":\"{}\"}").getString("data"));

        // Switching to CN answers an empty object, and the very next call already sees the new
        // region.
        assertEquals("{}", call("updateCapabilities", WW.replace("WW", "CN") + "}").toString());
        JSONObject subscriptions = call("getSubscriptionInfo");
        assertEquals("CORE_SUBSCRIPTION_NOT_SUPPORT_ERROR", subscriptions.getString("errorCode"));
        assertEquals("SYSTEM_ERROR", subscriptions.getString("errorType"));
    }

    @Test
    public void deviceInfo() throws Exception {
        JSONObject info = new JSONObject(call("getDeviceInfo").getString("data"));
        assertEquals("com.obtarel.a12026696", info.getString("packageName"));
        assertEquals("GOOGLE", info.getString("paymentStoreType"));
        assertEquals("FCM", info.getString("pushProviderType"));
        // WW device info carries no IMEI key; CNRegionTest shows one there.
        assertFalse(info.has("imei"));
        JSONObject frequent = new JSONObject(call("getFrequentlyDeviceInfo").getString("data"));
        // The frequent info repeats part of the full info, so the locale must agree between them.
        assertEquals(info.getString("locale"), frequent.getString("locale"));
        // The advertising id comes with these once init has read it.
        frequent.remove("advertisingId");
        assertEquals("[carrier, locale, networkType, timezone]", sortedKeys(frequent));
    }

    /**
     * JSONObject key order is not fixed, so the keys are collected and sorted before comparing
     * them as one string.
     */
    private static String sortedKeys(JSONObject object) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        java.util.Collections.sort(keys);
        return keys.toString();
    }

    @Test
    public void notificationEnabledAndStoreTypes() throws Exception {
        assertEquals("YES", call("isNotificationEnabled").getString("data"));
        // The shadow NotificationManager turns notifications off; the job answers the strings YES
        // and NO.
        shadowOf(unity.get().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("NO", call("isNotificationEnabled").getString("data"));
        assertEquals("[GOOGLE, APPLE, CN]", call("getStoreType").getString("data"));
    }

    @Test
    public void signInSessionTokenIsKeptEncrypted() throws Exception {
        // Before any save, loading gives no data.
        assertFalse(call("loadSignInSessionToken").has("data"));
        assertEquals("{}", call("saveSignInSessionToken", "token-1", "user-9", "GOOGLE").toString());
        assertEquals("token-1", call("loadSignInSessionToken").getString("data"));
        // The token is stored encrypted under SignInSessionToken, so the raw value differs while
        // loading returns the plain token; the user id is kept as plain text under LCXUserId.
        String stored = unity.get().getSharedPreferences("LCXNativePlugin", Context.MODE_PRIVATE).getString("SignInSessionToken", null);
        assertNotEquals("token-1", stored);
        assertEquals("user-9", unity.get().getSharedPreferences("LCXNativePlugin", Context.MODE_PRIVATE).getString("LCXUserId", null));
        // Longer than one RSA block.
        String longToken = "x".repeat(600);
        // A round trip at this length checks that saving splits the token across blocks and
        // loading joins them back in order.
        call("saveSignInSessionToken", longToken, "user-9", "GOOGLE");
        assertEquals(longToken, call("loadSignInSessionToken").getString("data"));
        // A null token is an error, but the user id is saved before it.
        assertEquals("CORE_UNDEFINED_ERROR", call("saveSignInSessionToken", null, "user-10", "GOOGLE").getString("errorCode"));
        assertEquals("user-10", unity.get().getSharedPreferences("LCXNativePlugin", Context.MODE_PRIVATE).getString("LCXUserId", null));
    }

    @Test
    public void userEventsAndInternalLogsAreStoredApart() throws Exception {
        // Twelve events are stored; getUserEvents answers at most ten, oldest first, so u1 to u10.
        for (int i = 1; i <= 12; i++) {
            call("storeUserEvent", new JSONObject().put("requestId", "u" + i).put("eventCategory", "battle")
                    .put("eventId", "start").put("payload", "{\"n\":" + i + "}").put("playerState", "{}").toString());
        }
        call("storeSDKInternalLog", "{\"requestId\":\"l1\",\"category\":\"net\",\"payload\":\"503\"}");
        call("storeSDKInternalLog", "{\"requestId\":\"l2\",\"category\":\"buy\",\"payload\":\"ok\"}");

        JSONArray events = new JSONArray(call("getUserEvents").getString("data"));
        assertEquals(10, events.length());
        assertEquals("u1", events.getJSONObject(0).getString("requestId"));
        // payload comes back as the same JSON string it was stored as, not as a nested object.
        assertEquals("{\"n\":1}", events.getJSONObject(0).getString("payload"));
        // u1 and u2 go, while l1 is an internal-log id that the user-event delete must leave
        // alone, since the logs still number two below; the ten events now run u3 to u12.
        call("deleteUserEvents", "{\"requestIds\":[\"u1\",\"u2\",\"l1\"]}");
        events = new JSONArray(call("getUserEvents").getString("data"));
        assertEquals("u3", events.getJSONObject(0).getString("requestId"));
        assertEquals("u12", events.getJSONObject(9).getString("requestId"));

        JSONArray logs = new JSONArray(call("getSDKInternalLogs").getString("data"));
        assertEquals(2, logs.length());
        // Removing l2 leaves l1, whose category is net.
        call("deleteSDKInternalLogs", "{\"requestIds\":[\"l2\"]}");
        logs = new JSONArray(call("getSDKInternalLogs").getString("data"));
        assertEquals(1, logs.length());
        assertEquals("net", logs.getJSONObject(0).getString("category"));
    }

    @Test
    public void clientSecretIsTheSigningCertificateHashOutsideSandbox() throws Exception {
        // SHA-1 fingerprint of example/certificate.pem.
        assertEquals("2095a594e3e6a3c3125fe590a28836fbd19f7247", call("getClientSecret").getString("data"));
        // With Sandbox true the secret becomes an empty string, not an error.
        call("updateCapabilities", WW + ",\"Sandbox\":true}");
        assertEquals("", call("getClientSecret").getString("data"));
    }

    @Test
    public void signOutNotifyReachesTheGame() throws Exception {
        // The host prints UnitySendMessage calls to System.out, so output is captured here;
        // finally restores it even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            // The notify returns nothing; the game gets the message.
            assertNull(UnityHost.run(unity, new JSONArray(new Object[]{"SignOutNotifyFromNative", "expired", null, null, null})));
        } finally {
            System.setOut(out);
        }
        // Sent to object LCXNativePlugin, method OnSignOutEvent, with the reason wrapped as data;
        // the captured text doubles as the failure message.
        assertTrue(captured.toString(), captured.toString().contains("UnitySendMessage LCXNativePlugin.OnSignOutEvent {\"data\":\"expired\"}"));
    }

    @Test
    public void logLevelGatesTheLog() throws Exception {
        call("updateCapabilities", WW.replace("\"LogLevel\":3", "\"LogLevel\":0") + "}");
        // ShadowLog is cleared after the capability change so that change's own logging cannot
        // count; level 0 must then log nothing under LCXSDK.
        ShadowLog.clear();
        call("getStoreType");
        assertTrue(ShadowLog.getLogsForTag("LCXSDK").isEmpty());
        call("updateCapabilities", WW + "}");
        call("getStoreType");
        // At level 3 the first entry is the job name, a colon and a space, with nothing after it
        // for a job without arguments.
        assertEquals("getStoreType: ", ShadowLog.getLogsForTag("LCXSDK").get(0).msg);
    }
}
