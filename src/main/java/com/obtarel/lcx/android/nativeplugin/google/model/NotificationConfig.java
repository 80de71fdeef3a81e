/*
 * Two Firebase settings with no setters or constructor, so both stay null unless filled
 * reflectively from JSON keys of the same names.
 */
package com.obtarel.lcx.android.nativeplugin.google.model;

/**
 * Firebase settings read by Gson from the decoded NOTIFICATION_CONFIG JSON.
 */
public class NotificationConfig {
    private String applicationId;
    private String apiKey;

    public String getApplicationId() {
        return applicationId;
    }

    public String getApiKey() {
        return apiKey;
    }
}
