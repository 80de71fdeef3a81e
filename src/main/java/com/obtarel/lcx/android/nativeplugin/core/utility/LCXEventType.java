/*
 * Stored as text in EventCache's type column to tell the entries apart.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

/**
 * Kinds of entries kept in EventCache.
 */
public enum LCXEventType {
    USER_EVENT,
    SDK_INTERNAL_LOG
}
