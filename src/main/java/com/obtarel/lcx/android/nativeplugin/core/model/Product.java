/*
 * Holds only the product JSON string that Gson fills in, which purchase passes unchanged to the
 * store.
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

/**
 * The product to purchase, read by Gson. productDetail is the store's product JSON, one entry of
 * getProductList's answer.
 */
public class Product {
    private String productDetail;

    public String getProductDetail() {
        return productDetail;
    }
}
