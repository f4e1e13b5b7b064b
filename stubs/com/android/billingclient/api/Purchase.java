// Stands in for Google Play Billing's Purchase: a purchased product with its token and acknowledgement.
package com.android.billingclient.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final Context context;
    private final String sku;
    private final String purchaseToken;

    Purchase(Context context, String sku, String purchaseToken) {
        this.context = context;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    // The tokens of acknowledged purchases, kept on the device.
    static SharedPreferences acknowledged(Context context) {
        return context.getApplicationContext().getSharedPreferences("billing_acknowledged", Context.MODE_PRIVATE);
    }

    public int getPurchaseState() {
        // Always PURCHASED here; the library can also report PENDING.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged(context).getBoolean(purchaseToken, false);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }
}
