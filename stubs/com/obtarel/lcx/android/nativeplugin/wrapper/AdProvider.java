/*
 * Gives the OAID from LCXSDK's per-install values. Each reported event takes the next adEvents
 * count, so the first event gets sequence 1.
 */
package com.obtarel.lcx.android.nativeplugin.wrapper;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Stand-in for the CN wrapper plug-in's ad class (the real one reports to Chinese channel ad
 * SDKs and is not part of this project), loaded by core AdProvider: the device's OAID, kept per
 * install, and ad events numbered in the order this install reports them.
 */
public class AdProvider {
    public void getAdvertisingId(Activity activity, com.obtarel.lcx.android.nativeplugin.core.AdProvider.AdProviderCallback callback) {
        callback.onGetAdvertisingId(LCXSDK.installValue(activity, "oaid"));
    }

    /**
     * The payload must be a JSON object.
     */
    public void reportEvent(Activity activity, String eventId, String payload, com.obtarel.lcx.android.nativeplugin.core.AdProvider.AdProviderCallback callback) {
        String[] answer = LCXSDK.outcome("reportEvent", () -> {
            JSONObject event = new JSONObject().put("eventId", LCXSDK.require(eventId, "eventId")).put("payload", new JSONObject(payload));
            int sequence = LCXSDK.prefs(activity).getInt("adEvents", 0) + 1;
            LCXSDK.prefs(activity).edit().putInt("adEvents", sequence).commit();
            return event.put("sequence", sequence).toString();
        });
        callback.onFinishedReportEvent(answer[0], answer[1], answer[2], answer[3]);
    }
}
