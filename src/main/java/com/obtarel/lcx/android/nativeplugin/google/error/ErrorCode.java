/*
 * Maps the plugin's Google failures to names: the sign-in and push-token codes stand alone, while
 * each billing constant records the BillingResponseCode it mirrors, so a raw billing result can be
 * turned back into a constant.
 */
package com.obtarel.lcx.android.nativeplugin.google.error;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

/**
 * Error codes of the Google plugin: sign-in, the push token, and Play Billing's response codes
 * by name.
 */
public enum ErrorCode {
    GOOGLE_SIGN_IN_ERROR,
    GOOGLE_PUSH_TOKEN_ERROR,
    GOOGLE_BILLING_SERVICE_TIMEOUT(BillingResponseCode.SERVICE_TIMEOUT),
    GOOGLE_BILLING_FEATURE_NOT_SUPPORTED(BillingResponseCode.FEATURE_NOT_SUPPORTED),
    GOOGLE_BILLING_SERVICE_DISCONNECTED(BillingResponseCode.SERVICE_DISCONNECTED),
    GOOGLE_BILLING_USER_CANCELED(BillingResponseCode.USER_CANCELED),
    GOOGLE_BILLING_SERVICE_UNAVAILABLE(BillingResponseCode.SERVICE_UNAVAILABLE),
    GOOGLE_BILLING_UNAVAILABLE(BillingResponseCode.BILLING_UNAVAILABLE),
    GOOGLE_BILLING_ITEM_UNAVAILABLE(BillingResponseCode.ITEM_UNAVAILABLE),
    GOOGLE_BILLING_DEVELOPER_ERROR(BillingResponseCode.DEVELOPER_ERROR),
    GOOGLE_BILLING_ERROR(BillingResponseCode.ERROR),
    GOOGLE_BILLING_ITEM_ALREADY_OWNED(BillingResponseCode.ITEM_ALREADY_OWNED),
    GOOGLE_BILLING_ITEM_NOT_OWNED(BillingResponseCode.ITEM_NOT_OWNED);

    /**
     * Null for the two codes with no billing counterpart; boxed as Integer so that null can mark
     * them.
     */
    private final Integer responseCode;

    ErrorCode() {
        this(null);
    }

    ErrorCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * The code for a Play Billing response code other than OK; an unknown one is
     * GOOGLE_BILLING_ERROR.
     */
    public static ErrorCode fromBillingResponseCode(int responseCode) {
        for (ErrorCode code : values()) {
            // The null check must stay first: comparing a null Integer with an int unboxes it and
            // would throw NullPointerException on the first two constants. For example,
            // USER_CANCELED stops at GOOGLE_BILLING_USER_CANCELED, and a code that no constant
            // records falls through to the return below.
            if (code.responseCode != null && code.responseCode == responseCode) {
                return code;
            }
        }
        return GOOGLE_BILLING_ERROR;
    }
}
