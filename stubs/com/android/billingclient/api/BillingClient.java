// Stands in for Google Play Billing's BillingClient: no Play Store here, so it answers unpaid; only a test's own recordPurchase call adds a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    // The store's catalogue: the one in-app product and its price.
    private static final String[][] PRODUCTS = {{"001_noads", "$1.99"}};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean connected;
    private Context context;

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with or without a listener or enablePendingPurchases; the library's build throws
         * IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            BillingClient client = new BillingClient();
            client.listener = listener;
            client.context = context;
            return client;
        }
    }

    // The purchases the store holds for this user, token to product id, kept on the device; empty unless a test records one.
    private static SharedPreferences purchases(Context context) {
        return context.getApplicationContext().getSharedPreferences("billing_purchases", Context.MODE_PRIVATE);
    }

    // Only for tests: the store records a paid purchase of sku for this user.
    public static Purchase recordPurchase(Context context, String sku) {
        String token = "token-" + sku + "-" + purchases(context).getAll().size();
        purchases(context).edit().putString(token, sku).commit();
        return new Purchase(context, sku, token);
    }

    private BillingResult result() {
        return new BillingResult(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * Setup always finishes OK and onBillingServiceDisconnected is never called; the library can
     * report an error or a lost service.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result());
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String[] product : PRODUCTS) {
            if (connected && params.getSkusList().contains(product[0])) {
                list.add(new SkuDetails(product[0], product[1]));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onSkuDetailsResponse(result(), list);
            }
        });
    }

    /**
     * skuType is ignored: every recorded purchase comes back, where the library returns only
     * purchases of the requested type.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener l) {
        final List<Purchase> list = new ArrayList<>();
        for (String token : purchases(context).getAll().keySet()) {
            if (connected) {
                list.add(new Purchase(context, purchases(context).getString(token, null), token));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onQueryPurchasesResponse(result(), list);
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && purchases(context).contains(params.getPurchaseToken())) {
                    Purchase.acknowledged(context).edit().putBoolean(params.getPurchaseToken(), true).commit();
                }
                l.onAcknowledgePurchaseResponse(result());
            }
        });
    }

    // The payment sheet can't be shown here, so every flow ends as the user leaving it unpaid.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result();
    }
}
