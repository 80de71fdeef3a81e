/*
 * Reads capabilities.json through Util.getJSONObject and returns it as a JSON string. A
 * JSONException is rethrown as an IOException that keeps its message and cause.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

import android.app.Activity;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads the capabilities JSON shipped in the app's assets.
 */
public class JsonUtility {
    private static final String CAPABILITIES_FILE = "capabilities.json";

    /**
     * Malformed JSON is reported as an IOException too.
     */
    public static String loadJsonFromAsset(Activity activity) throws IOException {
        try {
            return Util.getJSONObject(activity, CAPABILITIES_FILE).toString();
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
