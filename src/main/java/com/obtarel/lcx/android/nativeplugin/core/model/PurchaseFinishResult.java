/*
 * Built after a consume or acknowledge succeeds. The product ids are echoed back as the caller
 * gave them and are not read from the purchase.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * The store's answer to finishing a purchase: its order id and the finished product ids.
 */
public class PurchaseFinishResult {
    private String orderId;
    private List<String> productIds;

    public PurchaseFinishResult(String orderId, List<String> productIds) {
        this.orderId = orderId;
        this.productIds = productIds;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
