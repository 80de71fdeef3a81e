package com.unity3d.player;

/**
 * Stand-in for the BuildConfig that the Unity build generates: NOTIFICATION_CONFIG is the Base64
 * JSON of the Firebase settings, given at start as the system property unity.notificationConfig
 * (empty when none is given).
 */
public final class BuildConfig {
    public static String NOTIFICATION_CONFIG = System.getProperty("unity.notificationConfig", "");

    private BuildConfig() {
    }
}
