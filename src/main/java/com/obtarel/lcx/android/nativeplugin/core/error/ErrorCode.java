/*
 * Reported as text through name(), so renaming a constant changes what callers receive.
 */
package com.obtarel.lcx.android.nativeplugin.core.error;

/**
 * Error codes of the core, reported by name in a Result's errorCode.
 */
public enum ErrorCode {
    CORE_LOAD_JSON_ERROR,
    CORE_STORE_PLUGIN_ERROR,
    CORE_NO_AVAILABLE_STORE_TYPE_ERROR,
    CORE_SUBSCRIPTION_NOT_SUPPORT_ERROR,
    CORE_UNDEFINED_ERROR
}
