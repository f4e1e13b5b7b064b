/*
 * Exercises the billing screen as a user sees it. With no purchase, the screen shows the free
 * option, the $1.99 price and the buy row; the detail button opens an explanation balloon; and a
 * buy that ends unpaid leaves everything unchanged. With a purchase recorded before launch, it
 * shows the no-ads option, hides the buy row and opens a balloon saying so. Each launch idles the
 * main looper before the screen is read.
 */
package com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.galratix.ColorNo33_castle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilActivityBillingTest {

    private Util_ActivityBilling activity;

    private Util_ActivityBilling open() {
        activity = Robolectric.buildActivity(Util_ActivityBilling.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads the current text of the TextView with this id.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the text of the balloon attached under the root by tag 100, or null when none is
     * shown.
     */
    private String balloon() {
        View balloon = activity.findViewById(R.id.rlRoot).findViewWithTag(100);
        return balloon == null ? null : ((TextView) balloon.findViewById(R.id.tx4m)).getText().toString();
    }

    @Test
    public void showsTheFreeOptionAndPriceAndBuyingEndsUnpaid() {
        open();
        assertEquals(activity.getString(R.string.view_billing_yourOption_free), text(R.id.txYourOptionList));
        assertEquals("$1.99", text(R.id.txPriceNoAds));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll1).getVisibility());
        // No balloon appears on a free launch, while the purchased case below opens one without
        // any tap.
        assertNull(balloon());

        activity.findViewById(R.id.btnDetailNoAds).performClick();
        assertEquals(activity.getString(R.string.view_billing_detail_noAds), balloon());

        activity.findViewById(R.id.btnBuyNoAds).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the activity's billing field directly to confirm that nothing was bought.
        assertFalse(activity.billing.isNoAds());
        assertEquals(activity.getString(R.string.view_billing_yourOption_free), text(R.id.txYourOptionList));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll1).getVisibility());
    }

    @Test
    public void aRecordedPurchaseShowsNoAdsAndItsBalloon() {
        // Recorded against the application before the activity is built, so the first connection
        // already finds the purchase.
        BillingClient.recordPurchase(RuntimeEnvironment.getApplication(), "001_noads");
        open();
        assertEquals(activity.getString(R.string.view_billing_yourOption_noAds), text(R.id.txYourOptionList));
        // INVISIBLE rather than GONE, so the buy row still keeps its space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll1).getVisibility());
        assertEquals(activity.getString(R.string.view_billing_youAreNoAds), balloon());
    }
}
