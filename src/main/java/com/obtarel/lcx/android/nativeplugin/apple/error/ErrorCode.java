package com.obtarel.lcx.android.nativeplugin.apple.error;

/**
 * Error codes of the Apple sign-in plugin.
 */
public enum ErrorCode {
    APPLE_DEV_OPTION_ERROR
}
