package com.anjlab.android.iab.v3;

/*
 * Stand-in for the Android In-App Billing v3 library's PurchaseInfo: wraps the PurchaseData of one
 * purchase.
 */
public class PurchaseInfo {

    public final PurchaseData purchaseData;

    public PurchaseInfo(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }
}
