package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingClientStateListener: the connection to the store's service.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
