// Stand-in for Google Play billing, which is not served here. It answers unpaid:
// no prices, no purchases, and every purchase or acknowledgement is refused.
package com.fenvavex.app;

import android.app.Activity;

import java.util.Map;

final class GooglePlayBillingManager {
    interface Listener {
        void onCatalog(Map<String, String> prices);

        void onPurchaseReady(String productId, String purchaseToken);

        void onMessage(String message, boolean error);
    }

    private final Listener listener;

    GooglePlayBillingManager(Activity activity, Listener listener) {
        this.listener = listener;
    }

    void purchase(String plan) {
        listener.onMessage("Google Play billing is not available in this build.", true);
    }

    void acknowledgeVerifiedPurchase(String purchaseToken) {
        listener.onMessage("Google Play billing is not available in this build.", true);
    }

    void restorePurchases() {
    }

    void close() {
    }
}
