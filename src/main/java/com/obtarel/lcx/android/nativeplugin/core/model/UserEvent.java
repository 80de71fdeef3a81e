/*
 * Gson parses it from the game's JSON, and missing keys leave fields null. The field names match
 * the keys EventCache writes for a user event, so a stored row parses back into this class, and
 * requestId is the key the cache deletes by.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

/**
 * A user event handed over by the game as JSON, kept in EventCache until it is deleted.
 */
public class UserEvent {
    private String requestId;
    private String eventCategory;
    private String eventId;
    private String payload;
    private String playerState;

    public static UserEvent fromJsonString(String jsonString) {
        return new Gson().fromJson(jsonString, UserEvent.class);
    }

    public String getRequestId() {
        return requestId;
    }

    public String getEventCategory() {
        return eventCategory;
    }

    public String getEventId() {
        return eventId;
    }

    public String getPayload() {
        return payload;
    }

    public String getPlayerState() {
        return playerState;
    }
}
