/*
 * Reads the advertising id on a new thread and hands it to the callback on that same thread rather
 * than the main one, so the callback must switch threads itself for UI work. Any failure is logged
 * and answered as a null id, so the callback always runs exactly once.
 */
package com.obtarel.lcx.android.nativeplugin.google;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obtarel.lcx.android.nativeplugin.core.AdProvider.AdProviderCallback;
import com.obtarel.lcx.android.nativeplugin.core.utility.LCXLog;

/**
 * The Google advertising id for core.AdProvider, which finds this class by name. The id is read
 * on a thread of its own, since Play services refuse the main thread.
 */
public class AdProvider {
    private static final String TAG = AdProvider.class.getSimpleName();

    /**
     * Answers the id, or null when it cannot be read.
     */
    public void getAdvertisingId(final Activity activity, final AdProviderCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
                } catch (Exception e) {
                    LCXLog.d(TAG, "getAdvertisingId: " + e.getMessage());
                }
                callback.onGetAdvertisingId(id);
            }
        }, "AdvertisingId").start();
    }
}
