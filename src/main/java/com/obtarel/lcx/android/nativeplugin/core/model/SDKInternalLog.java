/*
 * Gson parses it from the game's JSON, and keys missing there leave the matching field null. The
 * request id is the same key EventCache deletes entries by.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

/**
 * An SDK internal log entry handed over by the game as JSON, kept in EventCache.
 */
public class SDKInternalLog {
    private String requestId;
    private String category;
    private String payload;

    public static SDKInternalLog fromJsonString(String jsonString) {
        return new Gson().fromJson(jsonString, SDKInternalLog.class);
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCategory() {
        return category;
    }

    public String getPayload() {
        return payload;
    }
}
