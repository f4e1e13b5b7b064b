/*
 * Starts TraActivity with each action extra and checks the result. actionInfo shows a balloon with
 * the version and finishes when the balloon is tapped. actionThanks loads the thanks page in a web
 * dialog, writes a copy stripped of links into the app's external data folder, picks English or
 * Japanese by locale, and finishes on dismiss. actionShare copies share text to the clipboard and
 * sends it through a chooser. FileProvider roots kept in statics are cleared before each test.
 */
package com.galratix.galratixLib.ColorNo33.galratixSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galratix.galratixLib.ColorNo33.TestHost;
import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TraActivityTest {

    @Before
    public void forgetFileProviderRoots() throws Exception {
        TestHost.forgetFileProviderRoots();
    }

    /**
     * Builds the activity from an explicit intent carrying the action, then idles the looper so
     * work posted during setup has run.
     */
    private TraActivity start(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TraActivity.class).putExtra("action", action);
        TraActivity activity = Robolectric.buildActivity(TraActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void actionInfoShowsTheVersionAndClosingItEndsTheScreen() {
        TraActivity activity = start("actionInfo");
        View balloon = activity.findViewById(R.id.rlRoot).findViewWithTag(100);
        String text = ((TextView) balloon.findViewById(R.id.tx4m)).getText().toString();
        // The version label must be followed by ":1.0". The whole balloon text is the failure
        // message.
        assertTrue(text, text.contains(activity.getString(R.string.setting_info_version) + ":1.0"));
        assertFalse(activity.isFinishing());
        balloon.performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Shared by both thanks tests. The page argument names the html file expected for the locale,
     * and its no-link copy is named by inserting _noHttp before .html; for example, thanks-ja.html
     * gives thanks-ja_noHttp.html.
     */
    private String thanksPage(String page) throws Exception {
        // The app's Android/data folder, as on a device where the app has run.
        new File(AppUtils.getExternalDataPath(RuntimeEnvironment.getApplication())).mkdirs();
        TraActivity activity = start("actionThanks");
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogFragment");
        WebView web = (WebView) dialog.getDialog().findViewById(R.id.web);
        // The dialog's web view loads the activity's own thanks URI.
        assertEquals(activity.getThanksUri(), shadowOf(web).getLastLoadedUrl());
        File copy = new File(AppUtils.getExternalDataPath(activity) + "/" + page.replace(".html", "_noHttp.html"));
        String html = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);
        // The copy must contain no href attribute at all.
        assertFalse(html, html.contains("href="));
        dialog.dismiss();
        // Idles so the dismiss callbacks run before the test checks that the screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return html;
    }

    @Test
    public void actionThanksShowsThanksPageAndDismissingEndsTheScreen() throws Exception {
        assertTrue(thanksPage("thanks.html").contains("Special thanks"));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void actionThanksShowsTheJapanesePageUnderJaJp() throws Exception {
        assertTrue(thanksPage("thanks-ja.html").contains("スペシャルサンクス"));
    }

    @Test
    public void actionShareCopiesTheShareTextAndSendsIt() {
        TraActivity activity = start("actionShare");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith(AppUtils.buildShareText(activity)));
        // The copied text ends with the store link's package id, after the built share text.
        assertTrue(copied.endsWith("id=com.galratix.ColorNo33_castle"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose text must equal what went to the clipboard.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(copied, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }
}
