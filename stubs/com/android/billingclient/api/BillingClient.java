// Stand-in for Play Billing's client, 3.x shape (no store here). It connects at once and answers
// unpaid: the store offers no products and no purchase is ever reported, unless a test's own call
// to reportTestPurchase hands one to the current client's listener. Callbacks run on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static BillingClient current;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener listener;
    private final ArrayList<String> unconsumed = new ArrayList<>();
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Play Billing's build throws without a listener or enablePendingPurchases; this one
         * checks neither.
         */
        public BillingClient build() {
            current = new BillingClient(listener);
            return current;
        }
    }

    /** A test's own call: the store reports this purchase to the newest client's listener. */
    public static void reportTestPurchase(Purchase purchase) {
        final BillingClient c = current;
        c.unconsumed.add(purchase.getPurchaseToken());
        MAIN.post(() -> c.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                Collections.singletonList(purchase)));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * isReady is true before setup finishes, unlike Play Billing; disconnection is never reported.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        MAIN.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        MAIN.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK),
                new ArrayList<SkuDetails>()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Play Billing opens its purchase screen; this shows none and answers ITEM_UNAVAILABLE.
        return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
    }

    /**
     * Always empty, even after reportTestPurchase, unlike Play Billing's owned purchases.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<Purchase>());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        int code = unconsumed.remove(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        MAIN.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), token));
    }
}
