/*
 * A null intent, or one carrying neither token nor status, fails with INTERNAL_ERROR. The account
 * holds only the id token.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google sign-in's entry point (play-services-auth), whose account screen needs
 * Google Play services: the client opens AccountPickerActivity, and the screen's result intent
 * gives the account, or the status the sign-in failed with as an ApiException.
 */
public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(AccountPickerActivity.EXTRA_ID_TOKEN)) {
            return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(AccountPickerActivity.EXTRA_ID_TOKEN)));
        }
        int status = data == null ? CommonStatusCodes.INTERNAL_ERROR
                : data.getIntExtra(AccountPickerActivity.EXTRA_STATUS, CommonStatusCodes.INTERNAL_ERROR);
        return Tasks.forException(new ApiException(new Status(status)));
    }
}
