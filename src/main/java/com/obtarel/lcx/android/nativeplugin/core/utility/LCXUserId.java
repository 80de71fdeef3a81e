/*
 * Writes the user id synchronously with commit into the same preferences file that KeyStoreManager
 * uses, under its own key. A null id removes the stored value.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

import android.content.Context;

/**
 * Keeps the LCX user id in the plugin's SharedPreferences.
 */
public class LCXUserId {
    private static final String PREFERENCES_NAME = "LCXNativePlugin";
    private static final String USER_ID_KEY = "LCXUserId";

    public static void setLCXUserId(Context context, String userId) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(USER_ID_KEY, userId)
                .commit();
    }
}
