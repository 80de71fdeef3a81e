/*
 * Wraps the unfinished purchases so Gson writes them as one object holding a purchases array, each
 * entry a PurchaseResult's fields.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * The purchases the store still holds unfinished.
 */
public class IncompletePurchases {
    private List<PurchaseResult> purchases;

    public IncompletePurchases(List<PurchaseResult> purchases) {
        this.purchases = purchases;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
