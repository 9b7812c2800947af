package com.anjlab.android.iab.v3;

import java.util.Date;

/*
 * Stand-in for the Android In-App Billing v3 library's PurchaseData: what was bought, when, its
 * state and whether the subscription renews itself.
 */
public class PurchaseData {

    public final String productId;
    public final Date purchaseTime;
    public final PurchaseState purchaseState;
    public final boolean autoRenewing;

    public PurchaseData(String productId, Date purchaseTime, PurchaseState purchaseState, boolean autoRenewing) {
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.autoRenewing = autoRenewing;
    }
}
