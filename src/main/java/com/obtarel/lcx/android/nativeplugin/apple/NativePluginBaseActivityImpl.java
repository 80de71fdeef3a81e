/*
 * Turns the Apple sign-in screen's activity result into the Result that LCXSDK.setResult receives;
 * the other forwarded events need no work and are left empty. Requests other than APPLE_SIGN_IN
 * are ignored, so other plugins' results never become sign-in outcomes.
 */
package com.obtarel.lcx.android.nativeplugin.apple;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.obtarel.lcx.android.nativeplugin.apple.error.ErrorCode;
import com.obtarel.lcx.android.nativeplugin.core.LCXSDK;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;

/**
 * The Apple plugin's part of the Unity activity's events, which UnityActivity and LCXSDK.on*
 * forward by class name: it hands SignInWebViewActivity's answer to the waiting getStoreInfo.
 */
public class NativePluginBaseActivityImpl {

    public void onRestart(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    /**
     * Only APPLE_SIGN_IN is ours. RESULT_OK carries the ID token; RESULT_CANCELED means the user
     * backed out or the state did not match; anything else is SignInWebViewActivity's RESULT_NG.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != StoreProvider.APPLE_SIGN_IN) {
            return;
        }
        // On RESULT_OK the token is read from the storeAccountIdToken extra of data, so this
        // branch needs data to be present.
        if (resultCode == Activity.RESULT_OK) {
            LCXSDK.setResult(new Result(data.getStringExtra("storeAccountIdToken"), null, null, null));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Both failures are SYSTEM_ERROR; only the error code tells a cancel from a failure.
            LCXSDK.setResult(new Result(null, Result.getErrorMessage("Apple sign-in was cancelled.", "getStoreInfo"),
                    ErrorType.SYSTEM_ERROR.name(), ErrorCode.APPLE_SIGN_IN_CANCELED_ERROR.name()));
        } else {
            // The raw code goes into the message, so a code of 5 reads "Apple sign-in failed,
            // result code 5."
            LCXSDK.setResult(new Result(null, Result.getErrorMessage("Apple sign-in failed, result code " + resultCode + ".", "getStoreInfo"),
                    ErrorType.SYSTEM_ERROR.name(), ErrorCode.APPLE_SIGN_IN_ERROR.name()));
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
