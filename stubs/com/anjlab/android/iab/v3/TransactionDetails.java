package com.anjlab.android.iab.v3;

/*
 * Stand-in for the Android In-App Billing v3 library's TransactionDetails: the record of one
 * purchase. Making one does not make anything owned; see BillingProcessor.
 */
public class TransactionDetails {

    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(PurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }
}
