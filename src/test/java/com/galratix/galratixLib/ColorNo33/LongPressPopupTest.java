/*
 * Drives MainActivity in Robolectric by long-pressing figures on the visible grid page and tapping
 * the buttons of the popup that appears, with isPanelMode both false and true. start stores the
 * mode before building the activity, grid finds the RecyclerView of the fragment the pager shows,
 * and longPress returns the content of the latest popup window. Each test then checks what the
 * buttons leave behind: started share intents, files under the save folder from TestHost,
 * CompletionStore records, toasts and the grid's item count.
 */
package com.galratix.galratixLib.ColorNo33;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapStore;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletionStore;
import com.galratix.galratixLib.ColorNo33.galratixGridView.ImageView2;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/** The grid's long-press popup, pressed as a user would, in pixel and panel mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LongPressPopupTest {
    private Application app;
    private String save;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.forgetFileProviderRoots();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // save is a string prefix; relative paths are appended straight onto it, as in save +
        // "share/tmp.png".
        save = TestHost.saveFolder(app);
    }

    private static void idle() {
        // Advances the main looper's clock three seconds and runs each task that falls due, so the
        // popup, toasts and file work the app posts happen before assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private MainActivity start(boolean panel) {
        // Written before the activity is built, so it is in place at creation; controller is kept
        // for the lifecycle calls in the last test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isPanelMode", panel).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity a = controller.get();
        idle();
        return a;
    }

    private static RecyclerView grid(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Several page fragments can exist at once, so the one whose page argument equals the
            // current item and that has a view is chosen.
            if (f.getArguments().getInt("page") == a.getViewPager().getCurrentItem() && f.getView() != null) {
                return (RecyclerView) f.getView().findViewById(R.id.gridview);
            }
        }
        return null;
    }

    /** Long-presses the figure at index and returns the popup's buttons. */
    private View longPress(MainActivity a, int index) {
        // Figures start two adapter positions in: with one figure the grid counts 1 + 2 items, so
        // figure index 0 sits at position 2.
        grid(a).findViewHolderForAdapterPosition(index + 2).itemView.findViewById(R.id.imageView2).performLongClick();
        idle();
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** The long-pressed figure, as the grid stores it. */
    private String pressed() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("imageName", null);
    }

    private static void press(View popup, int id) {
        popup.findViewById(id).performClick();
        idle();
    }

    private Bitmap read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private void png(String path) throws Exception {
        File file = new File(save + path);
        file.getParentFile().mkdirs();
        // A 4×4 red PNG; the tests only need a file at that path.
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void sharePictureSendsThePngAndDownloadWritesItInBothModes() throws Exception {
        for (boolean panel : new boolean[]{false, true}) {
            MainActivity a = start(panel);
            // Deleted first so the stream read below must come from this press, not from the other
            // mode's pass.
            new File(save + "share/tmp.png").delete();
            press(longPress(a, 0), R.id.btnSharePicture);
            Intent send = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", stream.getScheme());
            assertTrue(stream.getPath().endsWith("share/tmp.png"));
            assertNotNull(read(stream));
            // The share text carries the store link along with the picture.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
        }

        // From API 30 a pixel figure goes to the gallery; a panel figure is drawn to share/<name>_s.png.
        MainActivity a = start(false);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The shadow resolver hands this stream to whatever the app opens for writing at item 1 of
        // the primary external images table, so the written picture can be decoded from it.
        shadowOf(a.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1"), gallery);
        press(longPress(a, 0), R.id.btnDownload);
        assertNotNull(BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size()));
        // The ok string as a toast marks a finished download.
        assertEquals(a.getString(R.string.alertDialog_common_ok), ShadowToast.getTextOfLatestToast());

        a = start(true);
        press(longPress(a, 0), R.id.btnDownload);
        // Panel mode writes a file named after the long-pressed figure instead of using the media
        // store.
        assertNotNull(BitmapFactory.decodeFile(save + "share/" + pressed() + "_s.png"));
    }

    /** The media store of a phone whose shared storage can't be written: it takes no new picture. */
    public static class FullMediaStore extends ContentProvider {
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void downloadThatTheGalleryRefusesLeavesTheFigureFramed() {
        // Registered under the media store's authority, so the download's insert reaches
        // FullMediaStore and gets null.
        Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);
        MainActivity a = start(false);
        press(longPress(a, 0), R.id.btnDownload);
        ImageView2 figure = grid(a).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageView2);
        // Position 2 is figure 0; after the refused download both its frame and its icon are still
        // drawn.
        assertTrue(figure.drawFrame && figure.drawIcon);
    }

    @Test
    public void resetExplainsOnATapAndClearsProgressAndCompletionOnALongPress() throws Exception {
        View popup = longPress(start(false), 0);
        String name = pressed();
        CompletionStore.markComplete(name);
        png("fig/" + name + ".png");
        // A short tap only explains the button through a toast; the completion record must survive
        // it.
        press(popup, R.id.btnReset);
        assertEquals(app.getString(R.string.view_popup_long_click_short_reset), ShadowToast.getTextOfLatestToast());
        assertTrue(CompletionStore.loadCompleted().contains(name));
        // The long press does the reset: the pixel figure's completion mark and its fig/<name>.png
        // file both go.
        popup.findViewById(R.id.btnReset).performLongClick();
        assertFalse(CompletionStore.loadCompleted().contains(name));
        assertFalse(new File(save + "fig/" + name + ".png").exists());

        popup = longPress(start(true), 0);
        name = pressed();
        CompletionStore.markSvgComplete(name);
        // Panel figures keep their own state, an svg completion mark and order/<name>.txt, and the
        // same long press clears both.
        FileUtils.writeStringToFile(new File(save + "order/" + name + ".txt"), "0\n", StandardCharsets.UTF_8);
        popup.findViewById(R.id.btnReset).performLongClick();
        assertFalse(CompletionStore.loadSvgCompleted().contains(name));
        assertFalse(new File(save + "order/" + name + ".txt").exists());
    }

    @Test
    public void aUserFigureSharesItsWorksheetAndIsDeletedOnALongPress() throws Exception {
        File figure = new File(save + "user/u_colBN33");
        figure.getParentFile().mkdirs();
        Bitmap cells = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
        cells.eraseColor(Color.BLUE);
        // A 4-column, 6-row figure in one blue colour, stored where the app lists user figures.
        BitmapStore.saveBitmap(cells, figure.getPath());
        MainActivity a = start(false);
        for (int i = 0; i < FigureManager.getGroupCount(); i++) {
            // Tab index i is taken to show group i, so selecting it opens the user group's page.
            if (FigureManager.getGroupName(i).equals("user")) ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(i).select();
        }
        idle();
        // One figure plus the two leading entries.
        assertEquals(1 + 2, grid(a).getAdapter().getItemCount());

        View popup = longPress(a, 0);
        // A user figure's popup has no info button.
        assertNull(popup.findViewById(R.id.btnInfo));
        press(popup, R.id.btnShareWorkSheet);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        Bitmap sheet = read(streams.get(0));
        assertEquals(Color.BLUE, sheet.getPixel(0, 0));
        // The sheet keeps the figure's 4:6 shape at 320 per 4 columns: 320 * 6 / 4 = 480 rows.
        assertEquals(320 * 6 / 4, sheet.getHeight());
        // The second stream is the figure file itself.
        assertTrue(streams.get(1).getPath().endsWith("user/u_colBN33"));

        popup = longPress(a, 0);
        press(popup, R.id.btnDelete);
        assertEquals(app.getString(R.string.view_popup_long_click_short_delete), ShadowToast.getTextOfLatestToast());
        // As with reset, a short tap only explains, and the file stays.
        assertTrue(figure.exists());
        popup.findViewById(R.id.btnDelete).performLongClick();
        idle();
        assertFalse(figure.exists());
        // Only the two leading entries remain once the group's single figure is deleted.
        assertEquals(2, grid(a).getAdapter().getItemCount());
        // Home and return: the emptied group's page is gone.
        controller.pause().stop().restart().start().resume();
        idle();
        // The activity must survive returning to a group that has no figures left.
        assertFalse(a.isFinishing());
    }
}
