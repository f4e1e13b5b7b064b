/*
 * Starts MainActivity under Robolectric with a save folder from TestHost and drives it through its
 * buttons, tabs, grid, back key and activity results. Each test checks tab titles, grid counts,
 * started intents, toasts, preferences and hint balloons. Setup is written before start:
 * preferences such as isPanelMode, text files like comp/comp.txt under the save folder, user
 * figure bitmaps, and static fields of AssetPackLoader and FigureManager that persist between
 * tests. The helpers share the main looper; idle advances its clock so posted work runs before
 * assertions, and hint finds HintPopup balloons under rlRoot by their Integer tag.
 */
package com.galratix.galratixLib.ColorNo33;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.assetpack.AssetPackLoader;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapStore;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorBoard;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The main screen's jobs, run from the screen as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;
    private String save;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Statics that Robolectric keeps from earlier tests: the pack-missing flags, and the chosen save folder.
        AssetPackLoader.pixelMissing = AssetPackLoader.svgMissing = false;
        save = TestHost.saveFolder(app);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MainActivity start() {
        // Granted before the build, so startup runs with storage access already in place; the
        // first test instead grants after the request.
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle(3000);
        return a;
    }

    private void write(String path, String text) throws Exception {
        // commons-io creates missing parent folders and writes the text as UTF-8.
        FileUtils.writeStringToFile(new File(save + path), text, StandardCharsets.UTF_8);
    }

    // A user figure as the camera screen saves it: one pixel a cell, two colours.
    private static Bitmap cells() {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        b.setPixel(0, 0, Color.BLUE);
        return b;
    }

    private static List<String> tabs(Activity a) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    private static RecyclerView grid(MainActivity a) {
        ViewPager pager = a.getViewPager();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Here the root view of the fragment showing the pager's current page is taken as the
            // grid itself.
            if (f.getArguments().getInt("page") == pager.getCurrentItem() && f.getView() != null) return (RecyclerView) f.getView();
        }
        return null;
    }

    private static void tapFigure(MainActivity a, int index) {
        // Figure index 0 is adapter position 2, after the grid's two leading entries.
        grid(a).findViewHolderForAdapterPosition(index + 2).itemView.findViewById(R.id.imageView2).performClick();
        idle(500);
    }

    private static void back(Activity a) {
        // Only the key-down event is sent; a second of looper time lets its handling finish.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1000);
    }

    private static View hint(Activity a, int tag) {
        // Balloons carry an int tag boxed to Integer, and findViewWithTag compares with equals, so
        // the int passed here finds them.
        return a.findViewById(R.id.rlRoot).findViewWithTag(tag);
    }

    @Test
    public void startShowsTheGroupsTheGridAndTheIconRowAskingForStorageOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity a = controller.get();
        // Captured before any grant, so this is the request the activity made by itself at start.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(app).grantPermissions(STORAGE);
        // Simulates the user granting both permissions in the dialog, with request code 1.
        a.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(3000);
        controller.pause().resume();
        idle(3000);

        // The same request object after pause and resume shows that no second request was made.
        assertSame(request, shadowOf(a).getLastRequestedPermission());
        assertFalse(a.isFinishing());
        assertEquals(Arrays.asList("Panels"), tabs(a));
        // One panel figure plus two leading entries; the icon row holds 13 entries.
        assertEquals(1 + 2, grid(a).getAdapter().getItemCount());
        assertEquals(13, ((RecyclerView) a.findViewById(R.id.rvIcons)).getAdapter().getItemCount());
    }

    @Test
    public void aNewUserStaysInPanelModeAfterLeavingAPanelFigure() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity a = controller.setup().visible().get();
        idle(3000);
        tapFigure(a, 0);
        // The colouring screen's intent names the tapped figure, which sets the thumbnail's file
        // name below.
        String name = shadowOf(a).getNextStartedActivity().getStringExtra("imageName");
        // Leaving the figure saves its thumbnail, as the colouring screen does.
        new File(save + "fig").mkdirs();
        try (FileOutputStream out = new FileOutputStream(save + "fig/" + name + ".png")) {
            cells().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().resume();
        idle(3000);
        // After the thumbnail appears and the screen resumes, panel mode is still on and only its
        // group is listed.
        assertTrue(ColorBoard.isPanelMode(a));
        assertEquals(Arrays.asList("Panels"), tabs(a));
    }

    @Test
    public void aSecondStartShowsTheFirstRowBelowTheTabsFromTheFirstFrame() {
        // The first run is started and finished; the second is only set up, not made visible, so
        // its first layout is what gets checked.
        start().finish();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tabs = a.findViewById(R.id.tabs);
        // Position 2 is the first figure row; its top must meet the tabs' bottom.
        assertEquals(tabs.getBottom(), grid(a).findViewHolderForAdapterPosition(2).itemView.getTop());
    }

    @Test
    public void myGalleryWithNothingToListFlipsAndBack() throws Exception {
        prefs().edit().putBoolean("isPanelMode", false).commit();
        // The only completed entry is gone__1; with it the gallery must still flip to edit mode
        // and back.
        write("comp/comp.txt", "gone__1\n");
        MainActivity a = start();
        a.findViewById(R.id.btnGallery).performClick();
        idle(1000);
        assertEquals(FigureManager.MODE_EDIT, FigureManager.getMode());
        back(a);
        // Back restores the browse tabs.
        assertEquals(Arrays.asList("Pack", "Castle"), tabs(a));
    }

    @Test
    public void myGalleryFlipsBackAndEachModeKeepsItsPage() throws Exception {
        prefs().edit().putBoolean("isPanelMode", false).commit();
        new File(save + "user/fig").mkdirs();
        new File(save + "fig").mkdirs();
        // A user figure with a thumbnail named for it, plus one completed pack figure, give the
        // three tabs asserted below.
        BitmapStore.saveBitmap(cells(), save + "user/u_colBN33");
        try (FileOutputStream out = new FileOutputStream(save + "fig/099_user__100_u_colBN33.png")) {
            cells().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        write("comp/comp.txt", "05_pack__001\n");
        MainActivity a = start();
        // The pack that replaces the bundled figures lists them too, finished or not.
        assertEquals(Arrays.asList("My pictures", "Pack", "Castle"), tabs(a));
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();

        a.findViewById(R.id.btnGallery).performClick();
        idle(1000);
        assertEquals(FigureManager.MODE_EDIT, FigureManager.getMode());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtMyGallery).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rvIcons).getVisibility());
        // My Gallery opens on page 0, whatever page browse mode had selected.
        assertEquals(0, a.getViewPager().getCurrentItem());

        back(a);
        assertEquals(FigureManager.MODE_BROWSE, FigureManager.getMode());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rvIcons).getVisibility());
        // Back returns to page 1, the page selected before flipping, so each mode keeps its own
        // page.
        assertEquals(1, a.getViewPager().getCurrentItem());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.btnGallery).performClick();
        idle(1000);
        // The on-screen back button must act like the back key.
        a.findViewById(R.id.btnBack).performClick();
        idle(1000);
        assertEquals(FigureManager.MODE_BROWSE, FigureManager.getMode());
        assertEquals(1, a.getViewPager().getCurrentItem());
    }

    @Test
    public void panelPixelSwitchShowsTheOtherModesGroupsAndItsHint() {
        // Pixel mode to start, with both show flags preset to true.
        prefs().edit().putBoolean("isPanelMode", false).putBoolean("flagShowPanelMode", true).putBoolean("flagShowPixelMode", true).commit();
        MainActivity a = start();
        assertEquals(Arrays.asList("Castle"), tabs(a));

        a.findViewById(R.id.btnModePanelPixel).performClick();
        idle(2000);
        assertTrue(ColorBoard.isPanelMode(a));
        assertEquals(Arrays.asList("Panels"), tabs(a));
        // Tag 99 is the mode-switch balloon; its image is checked by the drawable resource it was
        // created from.
        ImageView image = hint(a, 99).findViewById(R.id.ivHint);
        assertEquals(R.drawable.explain007_chose_panel_mode, shadowOf(image.getDrawable()).getCreatedFromResId());

        a.findViewById(R.id.btnModePanelPixel).performClick();
        idle(2000);
        assertFalse(ColorBoard.isPanelMode(a));
        // After the second switch three tabs are listed, where the first start showed only Castle.
        assertEquals(Arrays.asList("Pack", "Panels", "Castle"), tabs(a));
        image = hint(a, 99).findViewById(R.id.ivHint);
        assertEquals(R.drawable.explain007_chose_pixel_mode, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFigureOnTheHideListStaysOffTheGridInBothModesUntilItIsFinished() throws Exception {
        // What hide.txt would list: two pixel figures, one of them finished, and the panel figure.
        FigureManager.hiddenNames = new HashSet<>(Arrays.asList("z_fig_castle__1", "z_fig_castle__2", "z_fig_06_panel__001"));
        // Set along with hiddenNames so the preset set stands as the loaded hide list.
        FigureManager.hideListLoaded = true;
        try {
            prefs().edit().putBoolean("isPanelMode", false).putBoolean("flagShowPanelMode", true).putBoolean("flagShowPixelMode", true).commit();
            write("comp/comp.txt", "castle__2\n");
            MainActivity a = start();
            assertEquals(Arrays.asList("Pack", "Castle"), tabs(a));
            ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
            idle(500);
            // The Castle page holds a single figure; per the comment above, the finished castle__2
            // stays while its hidden partner is left off.
            assertEquals(1 + 2, grid(a).getAdapter().getItemCount());

            a.findViewById(R.id.btnModePanelPixel).performClick();
            idle(2000);
            assertTrue(ColorBoard.isPanelMode(a));
            // In panel mode the hidden, unfinished panel figure leaves no group at all, so there
            // are no tabs.
            assertEquals(new ArrayList<String>(), tabs(a));
        } finally {
            // Cleared in finally so the preset list does not leak into later tests through the
            // static.
            FigureManager.hiddenNames = null;
        }
    }

    @Test
    public void helpPagesStepWithNextAndBackAndClose() {
        MainActivity a = start();
        a.findViewById(R.id.btnHatena).performClick();
        idle(500);
        ViewPager pages = a.getViewer().getViewPager();
        View dialog = a.getViewer().getView();
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(a.getString(R.string.view_indicator_close), ((TextView) dialog.findViewById(R.id.text_left)).getText().toString());
        assertEquals(a.getString(R.string.view_indicator_next), ((TextView) dialog.findViewById(R.id.text_right)).getText().toString());
        // Right steps forward and left steps back; right on the last page closes the viewer, so
        // isAdded turns false.
        dialog.findViewById(R.id.text_right).performClick();
        idle(500);
        assertEquals(1, pages.getCurrentItem());
        dialog.findViewById(R.id.text_left).performClick();
        idle(500);
        assertEquals(0, pages.getCurrentItem());
        dialog.findViewById(R.id.text_right).performClick();
        idle(500);
        dialog.findViewById(R.id.text_right).performClick();
        idle(500);
        assertFalse(a.getViewer().isAdded());
    }

    @Test
    public void everyThirdTapOffersAVideoRefusedItComesAgainRewardedTheFigureOpens() throws Exception {
        prefs().edit().putBoolean("isPanelMode", false).commit();
        write("comp/comp.txt", "castle__1\ncastle__2\n");
        MainActivity a = start();
        ShadowActivity shadow = shadowOf(a);
        tapFigure(a, 0);
        // getNextStartedActivity takes the intent off the queue, so each check sees only what the
        // latest tap started.
        assertEquals(ColorByNumberActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        tapFigure(a, 0);
        assertNotNull(shadow.getNextStartedActivity());

        // The third tap starts nothing and shows the video offer popup instead.
        tapFigure(a, 0);
        assertNull(shadow.getNextStartedActivity());
        PopupWindow offer = shadowOf(app).getLatestPopupWindow();
        assertTrue(offer.isShowing());
        offer.getContentView().findViewById(R.id.btnCancel).performClick();
        // After Cancel, the next tap again starts nothing and shows a new popup.
        tapFigure(a, 0);
        assertNull(shadow.getNextStartedActivity());
        PopupWindow again = shadowOf(app).getLatestPopupWindow();
        assertTrue(again != offer && again.isShowing());

        again.getContentView().findViewById(R.id.btnVideo).performClick();
        idle(500);
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(ColorByNumberActivity.class.getName(), opened.getComponent().getClassName());
        // The rewarded video opens the tapped figure, the first figure of the group on the current
        // page.
        assertEquals(FigureManager.getFiguresForGroup(FigureManager.getGroupName(a.getViewPager().getCurrentItem())).get(0).name, opened.getStringExtra("imageName"));
    }

    @Test
    public void aFetchedPackShowsTheLoadingHintWithItsPercentThenItsFigures() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity a = controller.get();
        // Unlike start, permissions are granted only after the build, and the looper has not been
        // idled yet.
        shadowOf(app).grantPermissions(STORAGE);
        assertEquals(Arrays.asList("Castle"), tabs(a));
        Set<String> messages = new HashSet<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one main-looper task at a time, up to 200, until the Panels tab appears, recording
        // balloon 100's text after each task so intermediate percentages are caught.
        for (int i = 0; i < 200 && !tabs(a).contains("Panels"); i++) {
            looper.runOneTask();
            View hint = hint(a, 100);
            if (hint != null) messages.add(((TextView) hint.findViewById(R.id.tx4m)).getText().toString());
        }
        // The loading text must reach 100% and also show some value from 1 to 99.
        assertTrue(messages.toString(), messages.contains(a.getString(R.string.onDemandPack_loading, "100%")));
        // matches covers the whole text, so it must end in 1 to 99 and a percent sign after a
        // non-digit: "x 42%" matches, while "x 100%" and "x 0%" do not.
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.matches(".*\\D([1-9]|[1-9][0-9])%")));
        idle(1000);
        // A second later the balloon is gone and the fetched figure is listed.
        assertNull(hint(a, 100));
        assertEquals(Arrays.asList("Panels"), tabs(a));
        assertEquals(1 + 2, grid(a).getAdapter().getItemCount());
    }

    @Test
    public void aFinishedPixelFigureBringsThePixelPackOnceTheSvgPackIsThere() throws Exception {
        prefs().edit().putBoolean("isPanelMode", false).commit();
        shadowOf(app).grantPermissions(STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle(3000);
        MainActivity a = controller.get();
        assertEquals(Arrays.asList("Castle"), tabs(a));
        // The colouring screen stores the finished figure, which raises the user type to 22.
        write("comp/comp.txt", "castle__1\n");
        // The pause and resume let the activity see the entry just written.
        controller.pause().resume();
        idle(3000);
        // The svg figure's pixel figure, made once the pixel pack is there, is listed too.
        assertEquals(Arrays.asList("Pack", "Panels", "Castle"), tabs(a));
        // No loading balloon remains once the pack's figures are listed.
        assertNull(hint(a, 100));
    }

    @Test
    public void backKeyAsksForARatingOnceManyAreDoneAndStoresEachAnswer() throws Exception {
        StringBuilder done = new StringBuilder();
        // Twenty-one finished castle figures, castle__0 to castle__20.
        for (int i = 0; i < 21; i++) done.append("castle__").append(i).append('\n');
        write("comp/comp.txt", done.toString());
        // Each pair holds a button id name and the value askForRatingDate must hold after it:
        // today's date string for bLater, -1 for bNo.
        String[][] answers = {{"bLater", AppUtils.getDateString()}, {"bNo", "-1"}};
        for (String[] answer : answers) {
            // Cleared each round so the rating popup is offered again.
            prefs().edit().remove("askForRatingDate").commit();
            MainActivity a = start();
            // The first back is taken by the rating popup, so the activity stays.
            back(a);
            assertFalse(a.isFinishing());
            PopupWindow rating = shadowOf(app).getLatestPopupWindow();
            // The button's id is looked up from its name at run time.
            rating.getContentView().findViewById(a.getResources().getIdentifier(answer[0], "id", a.getPackageName())).performClick();
            assertEquals(answer[1], prefs().getString("askForRatingDate", null));
            // With an answer stored, the second back finishes the activity.
            back(a);
            assertTrue(a.isFinishing());
        }
    }

    /** The system's document picker: a folder of the shared storage as the tree "primary:<path>". */
    public static class PickerProvider extends ContentProvider {
        /**
         * Expects a document segment, as document and children URIs built on a tree carry; the id
         * is the segment after it.
         */
        private static String id(Uri uri) {
            List<String> path = uri.getPathSegments();
            return path.get(path.indexOf("document") + 1);
        }

        private static File file(String id) {
            // Strips the primary: prefix and resolves the rest under external storage, so
            // primary:Download/mine maps to Download/mine there.
            return new File(Environment.getExternalStorageDirectory(), id.substring("primary:".length()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            List<String> ids = new ArrayList<>();
            // A URI ending in children lists each file of the folder as id/name; any other URI
            // describes the document itself.
            if (!"children".equals(uri.getLastPathSegment())) ids.add(id(uri));
            else for (String name : file(id(uri)).list()) ids.add(id(uri) + "/" + name);
            for (String id : ids) {
                // Folders report the directory MIME type, files a generic binary type.
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file(id).getName())
                        .add(Document.COLUMN_MIME_TYPE, file(id).isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void searchExplainsThenImportsThePickedFoldersFiguresIntoMyPictures() throws Exception {
        // Created under the external storage documents authority, which the tree URI below names.
        Robolectric.buildContentProvider(PickerProvider.class).create("com.android.externalstorage.documents");
        File picked = new File(Environment.getExternalStorageDirectory(), "Download/mine");
        picked.mkdirs();
        BitmapStore.saveBitmap(cells(), picked + "/a_colBN33");
        BitmapStore.saveBitmap(cells(), picked + "/b_colBN33");
        // A non-figure file beside the two figures; the imported count below is 2.
        FileUtils.writeStringToFile(new File(picked, "notes.txt"), "x", StandardCharsets.UTF_8);
        prefs().edit().putBoolean("isPanelMode", false).commit();
        MainActivity a = start();
        assertEquals(Arrays.asList("Castle"), tabs(a));

        a.findViewById(R.id.btnSearch).performClick();
        // Search shows balloon 100 first, and tapping it launches the folder picker for a result.
        hint(a, 100).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Download/mine");
        // Returns the picked tree as the picker would; the app reads it through PickerProvider.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        idle(500);

        assertEquals(a.getString(R.string.toast_imported, 2), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(save + "user/a_colBN33").exists() && new File(save + "user/b_colBN33").exists());
        // Both figures land in user/, and a My pictures tab appears before Castle.
        assertEquals(Arrays.asList("My pictures", "Castle"), tabs(a));
    }

    @Test
    public void anIconOfTheIconRowOpensItsPage() {
        MainActivity a = start();
        RecyclerView icons = a.findViewById(R.id.rvIcons);
        // Position 1 of the icon row opens its store page through a view intent.
        icons.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.ColorNo33_landscape", page.getDataString());
    }
}
