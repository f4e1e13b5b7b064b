/*
 * Drives the manual list screen under Robolectric. It taps each of the five rows in turn and
 * checks what each one opens: two slideshow viewers with 4 and 10 pages, two guide balloons where
 * the second replaces the first, and a licence dialog that loads a bundled HTML asset. It then
 * checks that every row title has turned grey. The helpers read the shared activity and list
 * fields, so both must be set before the first tap, and each tap idles the main looper so work
 * posted by the click has run before the assertions.
 */
package com.galratix.galratixLib.ColorNo33.galratixManual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualListTest {

    private manual_list activity;
    private ListView list;

    /**
     * Passes the row index as both the position and the id. Idling afterwards lets handlers posted
     * by the click run before the caller asserts.
     */
    private void tapRow(int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the balloon attached under the root layout by its tag 100. Returns null when no
     * balloon is shown, and that null is what proves a tap closed it.
     */
    private TextView balloonText() {
        View balloon = activity.findViewById(R.id.rlRoot).findViewWithTag(100);
        return balloon == null ? null : (TextView) balloon.findViewById(R.id.tx4m);
    }

    @Test
    public void eachRowOpensWhatItOffersAndGreysItsTitle() throws Exception {
        activity = Robolectric.buildActivity(manual_list.class).setup().get();
        list = (ListView) activity.findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idle();
        // Five rows must be laid out as children, because tapRow reaches each row through
        // getChildAt with the row index.
        assertEquals(5, list.getChildCount());

        // The two help slideshows.
        tapRow(0);
        assertEquals(4, activity.getViewer().getViewPager().getAdapter().getCount());
        // Dismissed before the next tap, which opens a viewer of its own.
        activity.getViewer().dismiss();
        tapRow(1);
        assertEquals(10, activity.getViewer().getViewPager().getAdapter().getCount());
        activity.getViewer().dismiss();

        // The two guide balloons: one at a time, with its guide picture; a tap closes it.
        tapRow(2);
        assertEquals(activity.getString(R.string.manual011_comment1), balloonText().getText().toString());
        tapRow(3);
        assertEquals(activity.getString(R.string.manual012_comment1), balloonText().getText().toString());
        RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.rlRoot);
        // Two children after two balloon taps means the second balloon replaced the first instead
        // of stacking on it.
        assertEquals(2, root.getChildCount());
        View balloon = root.findViewWithTag(100);
        assertEquals(View.VISIBLE, balloon.findViewById(R.id.ivHint).getVisibility());
        balloon.performClick();
        assertNull(balloonText());

        // The licence page.
        tapRow(4);
        manual_list.LicenseDialog dialog = (manual_list.LicenseDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(manual_list.LicenseDialog.class.getSimpleName());
        WebView web = (WebView) dialog.getDialog().findViewById(R.id.web);
        assertEquals("file:///android_asset/license.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset proves that license.html is really bundled, since the web view shadow
        // only records the URL it was given.
        activity.getAssets().open("license.html").close();

        // Every row was tapped once above, so every title must now carry the grey colour resource.
        int gray = ContextCompat.getColor(activity, R.color.gray);
        for (int i = 0; i < 5; i++) {
            assertEquals(gray, ((TextView) list.getChildAt(i).findViewById(R.id.txt)).getCurrentTextColor());
        }
    }
}
