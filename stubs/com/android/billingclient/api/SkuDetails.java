/*
 * Keeps only the JSON; unlike the real class, there are no getters for price, title or type.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing's SkuDetails: one product of the store's catalogue, as its JSON.
 */
public class SkuDetails {
    private final String originalJson;
    final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
