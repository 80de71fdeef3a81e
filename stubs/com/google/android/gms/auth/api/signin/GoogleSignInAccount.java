/*
 * Keeps only the id token.
 */
package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's signed-in account (play-services-auth): its id token.
 */
public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
