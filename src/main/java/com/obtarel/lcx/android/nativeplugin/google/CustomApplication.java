/*
 * Initializes Firebase when the process starts, from a Base64-encoded JSON config stored in a
 * BuildConfig field, then registers a notification channel on Android 8.0 and later. The Firebase
 * step is skipped when the decoded config is empty. Reflection failures are printed without
 * stopping the channel setup.
 */
package com.obtarel.lcx.android.nativeplugin.google;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Base64;

import com.obtarel.lcx.android.nativeplugin.google.model.NotificationConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.gson.Gson;

import java.lang.reflect.Field;

public class CustomApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            Class<?> cls;
            // Falls back to the Unity player's BuildConfig when the package has no BuildConfig
            // class of its own.
            try {
                cls = Class.forName(this.getPackageName() + ".BuildConfig");
            } catch (ClassNotFoundException e) {
                cls = Class.forName("com.unity3d.player.BuildConfig");
            }
            Field field = cls.getField("NOTIFICATION_CONFIG");
            // The field is static, so it is read with a null receiver.
            String base64EncodedConfig = (String) field.get(null);
            String configString = new String(Base64.decode(base64EncodedConfig, Base64.DEFAULT));
            if (!configString.isEmpty()) {
                Gson gson = new Gson();
                NotificationConfig config = gson.fromJson(configString, NotificationConfig.class);
                // Builds the default Firebase app from only the application ID and API key in the
                // decoded config.
                FirebaseApp.initializeApp(
                        getApplicationContext(),
                        new FirebaseOptions.Builder()
                                .setApplicationId(config.getApplicationId())
                                .setApiKey(config.getApiKey())
                                .build());
            }
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        // Android 8.0以上は通知に必須
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Notifications posted later must name this channel ID; calling
            // createNotificationChannel again with an existing ID does not change its importance.
            NotificationChannel channel = new NotificationChannel(
                    "notification_channel_id",
                    "notification_channel",
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
