/*
 * Checks the no-ads billing wrapper against the billing client. A stored isNoAds flag is
 * overwritten with false when the client reports no purchase. A purchase flow that ends without
 * payment changes nothing. A purchase recorded before connecting is read as owned, acknowledged
 * and written back to preferences. Each connect builds a fresh wrapper, starts its connection and
 * idles the looper so that onReady has run before the assertions.
 */
package com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoAdsBillingTest {

    /**
     * Every connect shares one activity and one preferences object, so each wrapper reads and
     * writes the same default preferences file.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    /**
     * Counts onReady calls across all connects made by the test.
     */
    private int readyCalls;

    private NoAdsBilling connect() {
        NoAdsBilling billing = new NoAdsBilling(activity) {
            @Override
            public void onReady() {
                readyCalls++;
            }
        };
        billing.startConnection();
        shadowOf(Looper.getMainLooper()).idle();
        return billing;
    }

    @Test
    public void unpaidUntilAPurchaseIsRecorded() {
        // Seeding true shows that the flag is recomputed from the client rather than read back
        // from storage.
        prefs.edit().putBoolean("isNoAds", true).commit();
        NoAdsBilling billing = connect();
        assertEquals(1, readyCalls);
        assertNotNull(billing.getPrice());
        assertFalse(billing.isNoAds());
        // Reading with a default of true means a false result can only come from a written value.
        assertFalse(prefs.getBoolean("isNoAds", true));

        // The purchase flow ends without payment.
        billing.launchPurchaseFlow(billing.getSkuDetails());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(billing.isNoAds());
        assertFalse(prefs.getBoolean("isNoAds", true));
        // The connection is ended before the purchase is recorded, so the next connect opens a new
        // connection that sees the purchase.
        billing.endConnection();

        Purchase purchase = BillingClient.recordPurchase(activity, "001_noads");
        assertFalse(purchase.isAcknowledged());
        billing = connect();
        assertTrue(billing.isNoAds());
        assertTrue(prefs.getBoolean("isNoAds", false));
        // The purchase was unacknowledged before it was recorded and is acknowledged after
        // connecting, so connecting is what acknowledged it.
        assertTrue(purchase.isAcknowledged());
    }
}
