/*
 * The sign-in intent carries only the server client id.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Google sign-in's client (play-services-auth): its sign-in intent opens the
 * stand-in's account screen, AccountPickerActivity.
 */
public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, AccountPickerActivity.class)
                .putExtra(AccountPickerActivity.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    }
}
