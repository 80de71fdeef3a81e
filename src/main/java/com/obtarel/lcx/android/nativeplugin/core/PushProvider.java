/*
 * Looks up the Google plugin's PushProvider class by name and calls its getNotificationDeviceToken
 * on a new instance, after checking that the requested type is FCM. The token itself comes from
 * the plugin through the callback.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;

import com.obtarel.lcx.android.nativeplugin.core.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;
import com.obtarel.lcx.android.nativeplugin.core.utility.PushProviderType;
import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;
import com.obtarel.lcx.android.nativeplugin.core.utility.Util;

import java.lang.reflect.Method;

/**
 * Bridges the core to the push plugin class, found by name at run time like StoreProvider.
 */
public class PushProvider {
    private static final String CLASS_NAME_PUSH_PROVIDER = ".PushProvider";

    /**
     * Callback for the notification device token.
     */
    public interface PushProviderCallback {
        void onGetNotificationDeviceToken(String data, String errorMessage, String errorType, String errorCode);
    }

    /**
     * FCM is served by the Google plugin. Every failure is still reported through the callback,
     * since the caller waits for it.
     */
    public static void getNotificationDeviceToken(Activity activity, String type, PushProviderCallback callback) {
        try {
            // The comparison is exact and case-sensitive against the enum's name, so "fcm" or a
            // null type is rejected and reported like any other failure.
            if (!PushProviderType.FCM.name().equals(type)) {
                throw new IllegalArgumentException("Unsupported push provider type: " + type);
            }
            Class<?> providerClass = Class.forName(StoreType.GOOGLE.getPackageName() + CLASS_NAME_PUSH_PROVIDER);
            Method method = providerClass.getMethod("getNotificationDeviceToken", Activity.class, PushProviderCallback.class);
            // newInstance needs a public no-argument constructor; exceptions thrown inside the
            // plugin also reach the catch.
            method.invoke(providerClass.newInstance(), activity, callback);
        } catch (Exception e) {
            // Reported as SYSTEM_ERROR with CORE_STORE_PLUGIN_ERROR, even for an unsupported type.
            callback.onGetNotificationDeviceToken(null, Result.getErrorMessage(e, Util.getMethodName()), ErrorType.SYSTEM_ERROR.name(), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        }
    }
}
