/*
 * Built from a store purchase, keeping only its first product id. Gson writes it as one object,
 * either as a purchase's answer or as an entry of IncompletePurchases.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

/**
 * A store purchase: receipt is the store's signature or receipt string and receiptJson the
 * store's purchase JSON, both handed back later to finishPurchaseTransaction.
 */
public class PurchaseResult {
    private String productId;
    private String receipt;
    private String receiptJson;

    public PurchaseResult(String productId, String receipt, String receiptJson) {
        this.productId = productId;
        this.receipt = receipt;
        this.receiptJson = receiptJson;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
