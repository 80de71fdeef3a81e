/*
 * Each getInstance call makes a new object over FirebaseApp.getInstance(), where the real one
 * gives a single shared instance. getToken always completes at once, and its token stays keyed by
 * application id until the preferences file is cleared.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase Cloud Messaging's entry point (firebase-messaging), whose registration
 * token comes from Google's servers. It needs the default FirebaseApp, as the real one does;
 * getToken() gives a token made for this app install under that app's application id, kept in a
 * preferences file of the stand-in's own as FCM keeps it until the app is uninstalled.
 */
public class FirebaseMessaging {
    private static final String TOKENS = "fcm_stand_in_tokens";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences tokens = app.getApplicationContext().getSharedPreferences(TOKENS, Context.MODE_PRIVATE);
            String key = app.getOptions().getApplicationId();
            String token = tokens.getString(key, null);
            if (token == null) {
                token = random(16) + ":APA91b" + random(102);
                tokens.edit().putString(key, token).commit();
            }
            return Tasks.forResult(token);
        }
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
