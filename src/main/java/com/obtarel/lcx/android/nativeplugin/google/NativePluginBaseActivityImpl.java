/*
 * Receives the forwarded activity callbacks, all of them empty except onActivityResult. That
 * method picks out the sign-in screen's result by its request code and turns it into one Result
 * for getStoreInfo: the id token on success, or a SYSTEM_ERROR with the GOOGLE_SIGN_IN_ERROR code.
 */
package com.obtarel.lcx.android.nativeplugin.google;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.obtarel.lcx.android.nativeplugin.core.LCXSDK;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;
import com.obtarel.lcx.android.nativeplugin.google.error.ErrorCode;

/**
 * The Unity activity's events that UnityActivity and LCXSDK forward to the Google plugin; only
 * the sign-in screen's result is handled.
 */
public class NativePluginBaseActivityImpl {

    public void onRestart(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    /**
     * Answers getStoreInfo: the signed-in account's id token, or the sign-in's failure
     * (cancelled included).
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results from other screens are ignored, so only the sign-in started by
        // StoreProvider.getStoreInfo reaches LCXSDK.setResult.
        if (requestCode != StoreProvider.GOOGLE_SIGN_IN) {
            return;
        }
        try {
            // getResult rethrows the sign-in task's failure as the ApiException, so a failed or
            // cancelled sign-in lands in the catch.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            LCXSDK.setResult(new Result(account.getIdToken(), null, null, null));
        } catch (ApiException e) {
            // The message is "getStoreInfo: " followed by the status code's name from
            // CommonStatusCodes.
            LCXSDK.setResult(new Result(null, Result.getErrorMessage(CommonStatusCodes.getStatusCodeString(e.getStatusCode()), "getStoreInfo"),
                    ErrorType.SYSTEM_ERROR.name(), ErrorCode.GOOGLE_SIGN_IN_ERROR.name()));
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
