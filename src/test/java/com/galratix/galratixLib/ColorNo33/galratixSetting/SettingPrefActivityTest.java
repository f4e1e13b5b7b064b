/*
 * Drives the settings screen, a platform PreferenceFragment, by tapping entries located through
 * their keys and checking the intents and side effects each produces. Those effects are:
 * activities started with an action extra, external links, a full backup written to a zip and read
 * back, a copy from an older folder picked through the documents tree picker, and a reset of ad
 * consent. setUp creates the save folder and sets consent before the activity is built.
 * FolderProvider plays the documents provider for the folder-picking tests, serving files under a
 * static base folder that each test sets.
 */
package com.galratix.galratixLib.ColorNo33.galratixSetting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceFragment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.widget.ListView;

import com.galratix.galratixLib.ColorNo33.TestHost;
import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorBoard;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletionStore;
import com.galratix.galratixLib.ColorNo33.galratixManual.manual_list;
import com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling.Util_ActivityBilling;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingPrefActivityTest {

    private Application app;
    private String save;
    private SettingPrefActivity activity;

    /**
     * Consent is set to personalized before the activity starts, so resetAdsConsent has a known
     * status to move away from. The save folder must exist before the backup tests write files
     * under it.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        save = TestHost.saveFolder(app);
        new File(save).mkdirs();
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        activity = Robolectric.buildActivity(SettingPrefActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the entry of the list that shows the preference with this key. */
    private void tap(String key) {
        // Finds the fragment filling the content view, then walks its list adapter until an item
        // is the very Preference object for the key. The loop has no bound, so a key that is
        // absent or hidden is never matched and the walk runs past the adapter's end.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getListView();
        int position = 0;
        while (list.getAdapter().getItem(position) != fragment.findPreference(key)) position++;
        // The clicked view is passed as null, so only the position picks the preference.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entriesStartWhatTheyOffer() {
        // Each row holds a preference key, the activity class it should start, and the action
        // extra it should carry, or null for entries that send no extra.
        Object[][] rows = {
                {"manual", manual_list.class, null}, {"noads", Util_ActivityBilling.class, null},
                {"thanks", TraActivity.class, "actionThanks"}, {"share", TraActivity.class, "actionShare"},
                {"info", TraActivity.class, "actionInfo"}};
        for (Object[] row : rows) {
            tap((String) row[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The key is used as the message, so a failing row names itself.
            assertEquals((String) row[0], ((Class<?>) row[1]).getName(), started.getComponent().getClassName());
            assertEquals(row[2], started.getStringExtra("action"));
        }
        // External links are checked only by intent action and URI scheme, not by their address.
        String[][] links = {{"review", Intent.ACTION_VIEW, "https"}, {"mail", Intent.ACTION_SENDTO, "mailto"}, {"privacyPolicy", Intent.ACTION_VIEW, "https"}};
        for (String[] link : links) {
            tap(link[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[2], started.getData().getScheme());
        }
    }

    @Test
    public void pixelModeShowsEveryEntryButTheManual() {
        // The screen is rebuilt after panel mode is switched off, so it is created in pixel mode,
        // where the manual entry must be absent.
        ColorBoard.setPanelMode(app, false);
        activity = Robolectric.buildActivity(SettingPrefActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findPreference("manual"));
        tap("noads");
        assertEquals(Util_ActivityBilling.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backupSaveThenLoadBringsBackEveryFile() throws Exception {
        // The linked map keeps insertion order. The keys cover the four top-level folders with
        // text and binary contents, including a nested user/fig path.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("comp/comp.txt", "a\n".getBytes(StandardCharsets.UTF_8));
        files.put("fig/z_fig_castle__1.png", new byte[]{1, 2, 3});
        files.put("order/z_fig_castle__2.txt", "5,6".getBytes(StandardCharsets.UTF_8));
        files.put("user/mine_colBN33", new byte[]{7, 8});
        files.put("user/fig/mine.png", new byte[]{9, 10});
        for (Map.Entry<String, byte[]> f : files.entrySet()) FileUtils.writeByteArrayToFile(new File(save + f.getKey()), f.getValue());
        // The zip is placed in the cache directory, outside the save folder that is wiped between
        // save and load.
        Uri zip = Uri.fromFile(new File(app.getCacheDir(), "backup.zip"));

        tap("backupSave");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // Answering the create-document picker with the zip URI is what makes the activity write
        // the backup.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(zip));
        // The four folders are wiped, so every byte checked afterwards must have come back from
        // the zip.
        for (String dir : new String[]{"comp", "fig", "order", "user"}) FileUtils.deleteDirectory(new File(save + dir));

        tap("backupLoad");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(zip));
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            assertArrayEquals(f.getKey(), f.getValue(), FileUtils.readFileToByteArray(new File(save + f.getKey())));
        }
        assertEquals(app.getString(R.string.toast_setting_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadFromOldFolderCopiesThePickedFolderAndMergesComp() throws Exception {
        // The current completion list holds "mine". After the load it must hold both "mine" and
        // the old folder's "old", which shows comp.txt is merged rather than overwritten.
        FileUtils.writeStringToFile(new File(save + "comp/comp.txt"), "mine\n", StandardCharsets.UTF_8);
        // The provider serves files under base, and the picked tree's document id is the app id,
        // so the folder named old is the one being picked.
        FolderProvider.base = new File(app.getCacheDir(), "picked");
        File old = new File(FolderProvider.base, AppUtils.getAppId());
        FileUtils.writeStringToFile(new File(old, "comp/comp.txt"), "old\n", StandardCharsets.UTF_8);
        FileUtils.writeByteArrayToFile(new File(old, "fig/z_fig_castle__1.png"), new byte[]{4, 5});
        // Registers the provider under the authority that the tree URI built in loadFromOldFolder
        // names.
        Robolectric.setupContentProvider(FolderProvider.class, "test.documents");

        TraActivity tra = loadFromOldFolder("test.documents");

        assertArrayEquals(new byte[]{4, 5}, FileUtils.readFileToByteArray(new File(save + "fig/z_fig_castle__1.png")));
        assertEquals(new HashSet<>(Arrays.asList("mine", "old")), CompletionStore.loadCompleted());
        assertEquals(app.getString(R.string.toast_setting_success), ShadowToast.getTextOfLatestToast());
        // The TraActivity that ran the copy finishes itself afterwards.
        assertTrue(tra.isFinishing());
    }

    /** Taps the entry, closes its explanation and picks the app's folder in the provider of this authority. */
    private TraActivity loadFromOldFolder(String authority) {
        // Robolectric only records started activities, so the recorded intent is replayed into a
        // new TraActivity by hand.
        tap("loadFromOldFolder");
        TraActivity tra = Robolectric.buildActivity(TraActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the explanation balloon is what opens the tree picker.
        tra.findViewById(R.id.rlRoot).findViewWithTag(100).performClick();
        Intent picker = shadowOf(tra).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(tra).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(authority, AppUtils.getAppId())));
        return tra;
    }

    @Test
    public void loadFromOldFolderPickedInDownloadsCopiesItsFiles() throws Exception {
        // The Downloads app's documents provider, listed as the system lists it; its document ids are not only digits.
        String downloads = "com.android.providers.downloads.documents";
        FolderProvider.base = new File(app.getCacheDir(), "picked");
        FileUtils.writeByteArrayToFile(new File(FolderProvider.base, AppUtils.getAppId() + "/fig/z_fig_castle__1.png"), new byte[]{4, 5});
        // The provider is registered both as a content provider and, in the package manager, with
        // an intent filter for PROVIDER_INTERFACE. As a result, lookups of documents providers by
        // that action find it under the Downloads authority.
        Robolectric.setupContentProvider(FolderProvider.class, downloads);
        ProviderInfo info = new ProviderInfo();
        info.packageName = app.getPackageName();
        info.name = FolderProvider.class.getName();
        info.authority = downloads;
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(app, FolderProvider.class),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

        TraActivity tra = loadFromOldFolder(downloads);

        assertArrayEquals(new byte[]{4, 5}, FileUtils.readFileToByteArray(new File(save + "fig/z_fig_castle__1.png")));
        assertEquals(app.getString(R.string.toast_setting_success), ShadowToast.getTextOfLatestToast());
        assertTrue(tra.isFinishing());
    }

    @Test
    public void resetAdsConsentAsksAgain() {
        tap("resetAdsConsent");
        // Consent goes back to unknown, and a dialog is shown to ask again.
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).getConsentStatus());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The documents app's side of a picked folder: serves the tree under base by document id (its path). */
    public static class FolderProvider extends ContentProvider {
        /**
         * Static so a test can point it at its own folder before Robolectric creates the provider.
         * Its value persists for later tests in the same process.
         */
        static File base;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            String[] ids = {id};
            if ("children".equals(uri.getLastPathSegment())) {
                ids = new File(base, id).list();
                for (int i = 0; i < ids.length; i++) ids[i] = id + "/" + ids[i];
            }
            for (String each : ids) {
                File f = new File(base, each);
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, each).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file at base plus the document id read-only, whatever mode was requested.
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Only query and openFile do any work; the remaining overrides return true, null or zero.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
