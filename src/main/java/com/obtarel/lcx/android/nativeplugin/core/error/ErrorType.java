/*
 * Its name() is what AdProvider, PushProvider and the Apple plugin report.
 */
package com.obtarel.lcx.android.nativeplugin.core.error;

/**
 * Kind of error reported in a Result's errorType.
 */
public enum ErrorType {
    SYSTEM_ERROR
}
