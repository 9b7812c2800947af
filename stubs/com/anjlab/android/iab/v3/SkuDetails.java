package com.anjlab.android.iab.v3;

/*
 * Stand-in for the Android In-App Billing v3 library's SkuDetails: a product's listing with its
 * price. The stand-in BillingProcessor lists no products, so it never makes one.
 */
public class SkuDetails {

    public final String productId;
    public final String priceText;
    public final String currency;
    public final Double priceValue;

    public SkuDetails(String productId, String priceText, String currency, Double priceValue) {
        this.productId = productId;
        this.priceText = priceText;
        this.currency = currency;
        this.priceValue = priceValue;
    }
}
