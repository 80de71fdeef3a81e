/*
 * Makes a random UUID once and stores it. Unlike the real client, Info has no
 * isLimitAdTrackingEnabled, and no checked exceptions are thrown.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client (play-services-ads-identifier), which
 * asks the device's Play services: the id is made once for the device and kept (here in a
 * preferences file of the stand-in's own), and, as the real client, it refuses the main thread.
 */
public class AdvertisingIdClient {
    private static final String STORE = "adid_stand_in";

    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getAdvertisingIdInfo must not be called on the main thread");
        }
        synchronized (AdvertisingIdClient.class) {
            SharedPreferences store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
            String id = store.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                store.edit().putString("id", id).commit();
            }
            return new Info(id);
        }
    }

    /**
     * The advertising id.
     */
    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
