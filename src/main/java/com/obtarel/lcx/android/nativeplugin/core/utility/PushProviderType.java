/*
 * FCM is the only provider; google.PushProvider fetches its token.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

/**
 * Push notification services the plugin can get a device token from.
 */
public enum PushProviderType {
    FCM
}
