/*
 * Starts the sign-in WebView activity for a result, or reports an error through LCXSDK when the
 * device's always-finish-activities developer option is on. The calling activity receives the
 * outcome in onActivityResult under request code APPLE_SIGN_IN.
 */
package com.obtarel.lcx.android.nativeplugin.apple;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.obtarel.lcx.android.nativeplugin.apple.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.LCXSDK;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;

public class StoreProvider {
    /**
     * Request code passed to startActivityForResult and used to match the returned result.
     */
    public static final int APPLE_SIGN_IN = 1111;

    /**
     * This method is used to get storeInfo.
     *
     * @param activity activity that starts SignInWebViewActivity
     * @param serverDomain domain of the server
     * @param serverAppId App Id on the server
     */
    public static void getStoreInfo(Activity activity, final String serverDomain, final String serverAppId) {

        // Reads the global setting, treating an unset value as 0 (off).
        int alwaysFinishActivities = Settings.Global.getInt(activity.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
        if (alwaysFinishActivities == 0) {
            Intent intent = new Intent(activity, SignInWebViewActivity.class);
            intent.putExtra("serverDomain", serverDomain);
            intent.putExtra("serverAppId", serverAppId);

            activity.startActivityForResult(intent, APPLE_SIGN_IN);

        } else {
            // No activity is launched on this path; the error Result carries no data, a message,
            // the SYSTEM_ERROR type and the APPLE_DEV_OPTION_ERROR code.
            Result result = new Result(null,
                            "ALWAYS_FINISH_ACTIVITIES in developers option is ON. Please set OFF.",
                            ErrorType.SYSTEM_ERROR.name(),
                            ErrorCode.APPLE_DEV_OPTION_ERROR.name());
            LCXSDK.setResult(result);
        }
    }
}
