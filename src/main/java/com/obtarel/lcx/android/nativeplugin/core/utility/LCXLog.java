/*
 * Only d is offered. A LogLevel of 2 or 3 writes debug messages, while 0 or 4 and above silences
 * them, and nothing is logged before LCXSDK has capabilities.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

import android.util.Log;

import com.obtarel.lcx.android.nativeplugin.core.LCXSDK;
import com.obtarel.lcx.android.nativeplugin.core.model.Capabilities;

/**
 * Debug log gated by the capabilities' LogLevel, an Android log priority threshold (0 = off).
 */
public class LCXLog {

    /**
     * Logs only once capabilities are loaded and LogLevel is between 1 and Log.DEBUG.
     */
    public static void d(String tag, String msg) {
        Capabilities capabilities = LCXSDK.getCapabilities();
        if (capabilities != null && capabilities.getLogLevel() > 0 && capabilities.getLogLevel() <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
