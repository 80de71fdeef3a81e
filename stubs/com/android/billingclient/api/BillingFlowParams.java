package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingFlowParams: the product to buy and the player's obfuscated
 * account id.
 */
public class BillingFlowParams {
    SkuDetails skuDetails;
    String obfuscatedAccountId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        /**
         * Returns the builder's single instance without checks, unlike Play Billing, which
         * requires SkuDetails.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}
