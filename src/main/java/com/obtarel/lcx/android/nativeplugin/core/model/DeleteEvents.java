/*
 * Gson fills requestIds from the JSON key of that name; when the key is absent, the getter returns
 * null, not an empty list.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * The request ids of the cached events to delete, handed over by the game as JSON.
 */
public class DeleteEvents {
    private List<String> requestIds;

    public static DeleteEvents fromJsonString(String jsonString) {
        return new Gson().fromJson(jsonString, DeleteEvents.class);
    }

    public List<String> getRequestIds() {
        return requestIds;
    }
}
