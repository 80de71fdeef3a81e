/*
 * Checks the app's start and deep links. Application.onCreate decodes the Base64
 * NOTIFICATION_CONFIG from BuildConfig into Firebase options and creates a notification channel.
 * The Unity activity hands the data URI of each launch or new intent to Adjust and forwards new
 * intents to Firebase Messaging.
 */
package jp.co.obtarel.pyxis;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Base64;

import com.adjust.sdk.SharedPreferencesManager;
import com.google.firebase.FirebaseApp;
import com.unity3d.player.BuildConfig;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Firebase and the notification channel, and Adjust deep links.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startSetsUpFirebaseAndTheNotificationChannel() {
        Application app = RuntimeEnvironment.getApplication();
        // Firebase apps left by earlier tests are deleted so that onCreate builds the default app
        // from this config.
        for (FirebaseApp firebase : FirebaseApp.getApps(app)) {
            firebase.delete();
        }
        String config = "{\"applicationId\":\"1:42:android:ab\",\"apiKey\":\"key-7\"}";
        // NO_WRAP keeps the Base64 on one line; the field is reset in finally so later tests do
        // not start Firebase from it.
        BuildConfig.NOTIFICATION_CONFIG = Base64.encodeToString(config.getBytes(), Base64.NO_WRAP);
        try {
            app.onCreate();
        } finally {
            BuildConfig.NOTIFICATION_CONFIG = "";
        }
        assertEquals("1:42:android:ab", FirebaseApp.getInstance().getOptions().getApplicationId());
        assertEquals("key-7", FirebaseApp.getInstance().getOptions().getApiKey());
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("notification_channel_id");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void deepLinksReachAdjustAndNewIntentsAreForwarded() throws Exception {
        ActivityController<PyxisUnityActivity> unity = UnityHost.launch("pyxis://launch?ref=a");
        // Adjust keeps the deep link in its own preferences, read back through
        // SharedPreferencesManager.
        SharedPreferencesManager adjust = new SharedPreferencesManager(unity.get());
        assertEquals("pyxis://launch?ref=a", adjust.getDeeplinkUrl());

        UnityHost.run(unity, new JSONArray("[\"#newIntent\", \"pyxis://open?ref=b\"]"));
        assertEquals("pyxis://open?ref=b", adjust.getDeeplinkUrl());
        // The new intent is also started as Firebase's MessageForwardingService with the RECEIVE
        // action and the same data URI.
        Intent forwarded = shadowOf(unity.get().getApplication()).getNextStartedService();
        assertEquals("com.google.firebase.messaging.MessageForwardingService", forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("pyxis://open?ref=b", forwarded.getDataString());
    }
}
