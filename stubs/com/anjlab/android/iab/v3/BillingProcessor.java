package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the Android In-App Billing v3 library's BillingProcessor. There is no billing
 * service behind it, so it answers as for a user who has paid for nothing:
 * - initialize() marks it initialized and posts handler.onBillingInitialized() to the main looper.
 * - No product listings (getSubscriptionListingDetails returns null).
 * - Owned purchases come only from the private static map "owned" (product id to
 *   TransactionDetails), which is empty and has no public way in. Tests may fill it by reflection
 *   to act as a paid user; the getters, isSubscribed and isValidTransactionDetails consult it.
 * - subscribe() and updateSubscription() cannot buy: they post
 *   handler.onBillingError(BILLING_UNAVAILABLE = 3, null) to the main looper and return false.
 * - handleActivityResult() handles nothing and returns false.
 * Nothing is posted to the handler after release().
 */
public class BillingProcessor {

    /** Receives the billing results, on the main looper. */
    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private static final int BILLING_UNAVAILABLE = 3;

    // Purchases owned on this device, by product id. Filled only by tests, by reflection.
    private static final Map<String, TransactionDetails> owned = new HashMap<>();

    private final IBillingHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean initialized;
    private boolean released;

    public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        this.handler = handler;
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    /** There is no service to bind to; the activity is not needed. */
    public void connect(Activity activity) {
    }

    public void initialize() {
        if (released || initialized) {
            return;
        }
        initialized = true;
        post(handler::onBillingInitialized);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The owned map is the only store, so there is nothing to reload; true when initialized. */
    public boolean loadOwnedPurchasesFromGoogle() {
        return initialized;
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        synchronized (owned) {
            return owned.get(productId);
        }
    }

    /** True only for an owned, successfully purchased transaction. */
    public boolean isValidTransactionDetails(TransactionDetails details) {
        if (details == null || details.purchaseInfo == null || details.purchaseInfo.purchaseData == null) {
            return false;
        }
        PurchaseData data = details.purchaseInfo.purchaseData;
        return data.purchaseState == PurchaseState.PurchasedSuccessfully
                && details == getSubscriptionTransactionDetails(data.productId);
    }

    /** No store to list from: always null. */
    public List<SkuDetails> getSubscriptionListingDetails(ArrayList<String> productIds) {
        return null;
    }

    public List<String> listOwnedSubscriptions() {
        synchronized (owned) {
            return new ArrayList<>(owned.keySet());
        }
    }

    public boolean isSubscribed(String productId) {
        return isValidTransactionDetails(getSubscriptionTransactionDetails(productId));
    }

    public boolean subscribe(Activity activity, String productId) {
        post(() -> handler.onBillingError(BILLING_UNAVAILABLE, null));
        return false;
    }

    public boolean updateSubscription(Activity activity, String oldProductId, String productId) {
        post(() -> handler.onBillingError(BILLING_UNAVAILABLE, null));
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        released = true;
        initialized = false;
    }

    private void post(Runnable callback) {
        mainHandler.post(() -> {
            if (!released && handler != null) {
                callback.run();
            }
        });
    }
}
