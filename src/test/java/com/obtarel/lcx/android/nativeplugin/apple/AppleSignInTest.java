/*
 * Drives LCXSDK's Apple sign-in the way the game's scripts do: each call sends a JSON array of job
 * name and arguments through UnityHost.run and parses the answer. Arguments after the app id
 * script what the sign-in screen hands back (a token, nothing, an empty token or an extra state),
 * and each test checks the plugin's answer to that result. Every test starts from a freshly
 * launched host with init already run.
 */
package com.obtarel.lcx.android.nativeplugin.apple;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.obtarel.lcx.android.nativeplugin.core.LCXSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import host.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign in with Apple through the Unity host, which plays SignInWebViewActivity and the LCX
 * server's page, and the plugin's answers to each result of that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppleSignInTest {
    private ActivityController<? extends Activity> unity;

    @Before
    public void setUp() throws Exception {
        unity = UnityHost.launch(null);
        call("init", "False");
    }

    /**
     * Jobs expected to answer nothing go through UnityHost.run directly instead, since a null
     * answer cannot be parsed here.
     */
    private JSONObject call(Object... line) throws Exception {
        return new JSONObject(UnityHost.run(unity, new JSONArray(line)));
    }

    private static void assertError(String errorCode, JSONObject answer) throws Exception {
        assertEquals(errorCode, answer.getString("errorCode"));
        assertEquals("SYSTEM_ERROR", answer.getString("errorType"));
        assertFalse(answer.has("data"));
    }

    @Test
    public void signInGivesTheTokenThenSignsOut() throws Exception {
        // The answer must be exactly one key, data, holding the returned token; signOut afterwards
        // succeeds.
        assertEquals("{\"data\":\"id-token\"}", call("getStoreInfo", "APPLE", "app", "id-token").toString());
        assertEquals("succeed to sign out", call("signOut").getString("data"));
    }

    @Test
    public void backOrAnotherStateIsCancelled() throws Exception {
        assertError("APPLE_SIGN_IN_CANCELED_ERROR", call("getStoreInfo", "APPLE", "app"));
        // With no result the screen was backed out of, and a second extra argument is an
        // unexpected state; both count as cancellation, not as an error.
        assertError("APPLE_SIGN_IN_CANCELED_ERROR", call("getStoreInfo", "APPLE", "app", "id-token", "forged"));
    }

    @Test
    public void bareCallbackIsAnErrorAndClosesTheScreen() throws Exception {
        // An empty token is a bare callback and answers an error; the screen is then built
        // directly to see it close when that callback URL starts loading, with no load completing.
        assertError("APPLE_SIGN_IN_ERROR", call("getStoreInfo", "APPLE", "app", ""));
        Intent intent = new Intent().putExtra("serverDomain", "http://127.0.0.1:8080").putExtra("serverAppId", "app");
        Activity screen = Robolectric.buildActivity(SignInWebViewActivity.class, intent).setup().get();
        WebView webView = screen.findViewById(R.id.web_view);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "lcx-app://", null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alwaysFinishActivitiesOpensNothing() throws Exception {
        // #setting lines configure the host, not the SDK; with always_finish_activities on, a
        // started screen would be destroyed when left, so the plugin must refuse before starting
        // one.
        UnityHost.run(unity, new JSONArray("[\"#setting\", \"always_finish_activities\", 1]"));
        assertError("APPLE_DEV_OPTION_ERROR", call("getStoreInfo", "APPLE", "app"));
        assertNull(shadowOf(unity.get()).getNextStartedActivityForResult());
    }

    @Test
    public void onActivityResultReachesThePlugin() throws Exception {
        // The sign-in stores APPLE as the provider, so the later onActivityResult is routed to the
        // Apple plugin, which answers null.
        call("getStoreInfo", "APPLE", "app", "id-token");
        // With the plugin missing or mismatched this answers CORE_STORE_PLUGIN_ERROR.
        assertNull(UnityHost.run(unity, new JSONArray("[\"onActivityResult\", 1111, -1, \"lcx-app://\"]")));
    }

    @Test
    public void otherRequestCodesLeaveTheSignInWaiting() throws Exception {
        Activity activity = unity.get();
        // getStoreInfo blocks until its screen reports back, so it runs on its own thread; the
        // loop waits at most 500 × 10 ms, about five seconds, for the screen to start.
        FutureTask<String> signIn = new FutureTask<>(() -> LCXSDK.getStoreInfo(activity, "APPLE", "app"));
        new Thread(signIn).start();
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(10);
        }
        // A result under another request code must be ignored; onScriptingThread then delivers the
        // real token, and the waiting sign-in must answer with it within ten seconds.
        LCXSDK.onActivityResult(activity, StoreProvider.APPLE_SIGN_IN + 1, Activity.RESULT_CANCELED, null);
        UnityHost.onScriptingThread(() -> "", activity, Collections.singletonList("id-token"));
        assertEquals("{\"data\":\"id-token\"}", signIn.get(10, TimeUnit.SECONDS));
    }
}
