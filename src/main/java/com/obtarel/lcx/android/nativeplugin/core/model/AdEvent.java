/*
 * Gson fills the private fields from the JSON keys eventId and payload; a key that is absent
 * leaves its field null.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

/**
 * An ad event handed over by the game as JSON, reported through AdProvider.
 */
public class AdEvent {
    private String eventId;
    private String payload;

    public static AdEvent fromJsonString(String jsonString) {
        return new Gson().fromJson(jsonString, AdEvent.class);
    }

    public String getEventId() {
        return eventId;
    }

    public String getPayload() {
        return payload;
    }
}
