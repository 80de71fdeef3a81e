/*
 * Holds the plugin's configuration flags and round-trips them through Gson, so the JSON keys are
 * the capitalised field names as written, such as PublishRegion and LCXServerDomain. The public
 * constructor leaves Sandbox false until setSandbox is called. A null input to fromJsonString
 * yields an instance whose strings are null, whose flags are false and whose LogLevel is 0.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import android.util.Log;

import com.google.gson.Gson;

public class Capabilities {
    private static final String TAG = "Capabilities";
    private boolean Sandbox;
    private String PublishRegion;
    private String LCXServerDomain;
    private boolean SignInMockMode;
    private boolean PurchaseMockMode;
    private int LogLevel;

    public Capabilities(String publishRegion, String lcxServerDomain, boolean signInMockMode, boolean purchaseMockMode, int logLevel) {
        this.PublishRegion = publishRegion;
        this.LCXServerDomain = lcxServerDomain;
        this.SignInMockMode = signInMockMode;
        this.PurchaseMockMode = purchaseMockMode;
        this.LogLevel = logLevel;
    }

    private Capabilities() {
    }

    public String getPublishRegion() {
        return this.PublishRegion;
    }

    public String getLCXServerDomain() {
        return this.LCXServerDomain;
    }

    public boolean isSignInMockMode() {
        return this.SignInMockMode;
    }

    public boolean isPurchaseMockMode() {
        return this.PurchaseMockMode;
    }

    public int getLogLevel() {
        return this.LogLevel;
    }

    public void setSandbox(boolean isSandbox) {
        this.Sandbox = isSandbox;
    }

    public boolean isSandbox() {
        return this.Sandbox;
    }

    public String toJsonString() {
        // Gson skips the static TAG and, by default, leaves out fields whose value is null.
        return new Gson().toJson(this);
    }

    public static Capabilities fromJsonString(String jsonString) {
        Gson gson = new Gson();
        if (jsonString != null) {
            return gson.fromJson(jsonString, Capabilities.class);
        }
        Log.w(TAG, "Capability does not exist.");
        return new Capabilities();
    }
}
