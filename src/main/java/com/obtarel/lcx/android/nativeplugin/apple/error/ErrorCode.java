/*
 * Reported by name as a Result's errorCode, as onActivityResult does.
 */
package com.obtarel.lcx.android.nativeplugin.apple.error;

/**
 * Error codes of the Apple sign-in plugin.
 */
public enum ErrorCode {
    APPLE_DEV_OPTION_ERROR,
    APPLE_SIGN_IN_CANCELED_ERROR,
    APPLE_SIGN_IN_ERROR
}
