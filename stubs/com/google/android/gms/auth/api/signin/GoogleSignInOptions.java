/*
 * DEFAULT_SIGN_IN has no client id; requestIdToken sets it, and it is the only option kept.
 */
package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's options (play-services-auth): here only the OAuth client id of
 * the server that the account's id token is for.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    final String serverClientId;

    private GoogleSignInOptions(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    /**
     * Builds options from a base set.
     */
    public static final class Builder {
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            this.serverClientId = options.serverClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId);
        }
    }
}
