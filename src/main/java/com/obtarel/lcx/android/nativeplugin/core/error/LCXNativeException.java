/*
 * Pairs a message with an error code's name, so reflective bridges such as CNWrapper can pass a
 * plugin's code through unchanged.
 */
package com.obtarel.lcx.android.nativeplugin.core.error;

/**
 * Checked exception that carries the name of an error code, so callers can report it as is.
 */
public class LCXNativeException extends Exception {
    private final String errorCodeName;

    public LCXNativeException(String message, String errorCodeName) {
        super(message);
        this.errorCodeName = errorCodeName;
    }

    public String getErrorCodeName() {
        return errorCodeName;
    }
}
