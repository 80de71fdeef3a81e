/*
 * Loads a plugin class by name and calls its ad methods reflectively on a fresh instance, so the
 * core compiles without the plugin. Results come only through the callback: the plugin must call
 * it, and any failure to find, build or call the plugin is reported through it instead.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;

import com.obtarel.lcx.android.nativeplugin.core.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;
import com.obtarel.lcx.android.nativeplugin.core.utility.StoreType;
import com.obtarel.lcx.android.nativeplugin.core.utility.Util;

import java.lang.reflect.Method;

/**
 * Bridges the core to the store plugin's ad class, found by name at run time like StoreProvider.
 */
public class AdProvider {
    /**
     * Appended to a store package name, so the class looked up is that package's AdProvider.
     */
    private static final String CLASS_NAME_AD_PROVIDER = ".AdProvider";

    /**
     * Callback for ad event reports and the advertising id.
     */
    public interface AdProviderCallback {
        void onFinishedReportEvent(String data, String errorMessage, String errorType, String errorCode);

        void onGetAdvertisingId(String id);
    }

    /**
     * Any failure reports a null id, so init goes on without one.
     */
    public static void getAdvertisingId(Activity activity, StoreType storeType, AdProviderCallback callback) {
        try {
            // The store type chooses the package; newInstance needs a public no-argument
            // constructor.
            Class<?> providerClass = Class.forName(storeType.getPackageName() + CLASS_NAME_AD_PROVIDER);
            Method method = providerClass.getMethod("getAdvertisingId", Activity.class, AdProviderCallback.class);
            method.invoke(providerClass.newInstance(), activity, callback);
        } catch (Exception e) {
            // Exceptions thrown inside the plugin's own method are caught here too.
            callback.onGetAdvertisingId(null);
        }
    }

    /**
     * Only the CN region reports ad events, so the CN plugin is used.
     */
    public static void reportEvent(Activity activity, String eventId, String payload, AdProviderCallback callback) {
        try {
            // The store type is not consulted here.
            Class<?> providerClass = Class.forName(StoreType.CN.getPackageName() + CLASS_NAME_AD_PROVIDER);
            Method method = providerClass.getMethod("reportEvent", Activity.class, String.class, String.class, AdProviderCallback.class);
            method.invoke(providerClass.newInstance(), activity, eventId, payload, callback);
        } catch (Exception e) {
            // Every failure, including one thrown inside the plugin, is reported as SYSTEM_ERROR
            // with CORE_STORE_PLUGIN_ERROR.
            callback.onFinishedReportEvent(null, Result.getErrorMessage(e, Util.getMethodName()), ErrorType.SYSTEM_ERROR.name(), ErrorCode.CORE_STORE_PLUGIN_ERROR.name());
        }
    }
}
