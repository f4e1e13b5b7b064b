/*
 * Robolectric tests of panel mode, where ColorByNumberActivity shows an svg pack figure whose
 * numbered regions are filled by tapping their numbers. Setup fetches the OnDemandPack_svg asset
 * pack and turns ColorBoard's panel mode on. Each test opens the figure NAME, either directly
 * (imageId -4, empty path) or through the intent that a tap on the main screen produced. The
 * helpers read the view's private ColorBoard by reflection, using its labels, regionColors, hidden
 * flags, palette and colorToIndex, to pick the right colour and tap point for every region. Files
 * under order/, fig/, comp/ and share/ are read back to check what pausing, finishing, sharing and
 * resetting write.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galratix.galratixLib.ColorNo33.TestHost;
import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.MainActivity;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Colouring the svg pack's figure in panel mode (Zoom_view_svg), driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PanelColoringTest {

    /**
     * The main-screen test checks that the tapped item carries this name.
     */
    private static final String NAME = "06_panel__001";
    private ActivityController<ColorByNumberActivity> controller;
    private ColorByNumberActivity activity;
    /**
     * The zoom view, set by open(Intent). board() reads its fields.
     */
    private View view;

    /** The svg pack is fetched and panel mode chosen, as on the main screen; storage is there. */
    @Before
    public void panelModeWithTheSvgPack() throws Exception {
        TestHost.forgetFileProviderRoots();
        AppUtils.storageType = 0;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // The 1000 ms idle after the fetch lets the pack arrive before any test opens the figure
        // or the main screen.
        AssetPackManagerFactory.getInstance(app).fetch(Collections.singletonList("OnDemandPack_svg"));
        idle(1000);
        ColorBoard.setPanelMode(app, true);
    }

    /** A tap on the figure on the main screen, with storage granted as the user would. */
    private Intent tapOnMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted before MainActivity is built, so its list can load.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle(3000);
        // Only the fragment whose "page" argument matches the pager's current item and that has a
        // view gets the tap, on its list item at adapter position 2.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("page") == main.getViewPager().getCurrentItem() && f.getView() != null) {
                ((RecyclerView) f.getView()).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageView2).performClick();
            }
        }
        idle(500);
        // The started intent is returned rather than followed, so the caller opens it under its
        // own controller.
        return shadowOf(main).getNextStartedActivity();
    }

    private void open() throws Exception {
        // kind -4 with an empty path names the svg figure, as the main-screen intent does.
        open(new Intent(RuntimeEnvironment.getApplication(), ColorByNumberActivity.class)
                .putExtra("imageId", -4).putExtra("imageName", NAME).putExtra("imagePath", ""));
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(ColorByNumberActivity.class, intent).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.zoom_view);
        render();
    }

    private static void idle(long ms) {
        TestHost.idle(ms);
    }

    /** Frames drawn until the board (drawn, then its region map, both on the worker) shows its colour buttons; a finished one shows its picture alone. */
    private void render() throws Exception {
        LinearLayout llBtn = activity.findViewById(R.id.llBtn);
        View comp = activity.findViewById(R.id.btnComp);
        // The loop draws at least 3 frames. It then keeps drawing while the buttons or the region
        // map are missing, unless btnComp is showing, up to 300 frames. A finished figure
        // therefore stops after 3 frames.
        for (int k = 0; k < 300 && (k < 3 || (llBtn.getChildCount() == 0 || board().regionMap == null) && comp.getVisibility() != View.VISIBLE); k++) {
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            idle(50);
            // The real sleep gives the worker named above wall-clock time between frames.
            Thread.sleep(20);
        }
    }

    private ColorBoard board() {
        // board is private in the view, so it is read by reflection.
        return ReflectionHelpers.getField(view, "board");
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Taps the number of region i, as it is drawn with the whole figure in view. */
    private void tapNumber(int i) {
        float[] labels = board().labels;
        // labels holds three floats per region: x at i*3 and y at i*3+1. The figure is square and
        // as wide as the view, so (height - width) / 2 centres it. For example, a 1080x1920 view
        // with a label y of 300 is tapped at y 720.
        tap(labels[i * 3], (view.getHeight() - view.getWidth()) / 2f + labels[i * 3 + 1]);
    }

    private void selectColor(int index) {
        LinearLayout llBtn = activity.findViewById(R.id.llBtn);
        ((LinearLayout) llBtn.getChildAt(index)).getChildAt(1).performClick();
    }

    /** The regions that carry a number. */
    private List<Integer> regions() {
        List<Integer> list = new ArrayList<>();
        // Hidden regions carry no number and are never counted or filled.
        for (int i = 0; i < board().regionColors.length; i++) if (!board().hidden[i]) list.add(i);
        return list;
    }

    private void fill(List<Integer> regions) {
        for (int i : regions) {
            // colorToIndex maps a region's colour to the position of its button in llBtn.
            selectColor(board().colorToIndex.get(board().regionColors[i]));
            tapNumber(i);
        }
    }

    private String total() {
        return ((TextView) activity.findViewById(R.id.txtTotalCount)).getText().toString();
    }

    private static File saved(String path) {
        return new File(AppUtils.getSaveDirectory() + path);
    }

    private View popupView(int id) {
        return TestHost.shownPopupView(activity, id);
    }

    private void openAndFinish() throws Exception {
        open();
        fill(regions());
        // Filling every region finishes the figure, and the idle with garbage collection gives the
        // completion work its 3 s.
        TestHost.idleCollectingGarbage(3000);
    }

    @Test
    public void figureIsColouredToTheEndWithProgressKeptAcrossPause() throws Exception {
        Intent tapped = tapOnMainScreen();
        assertEquals(NAME, tapped.getStringExtra("imageName"));
        open(tapped);
        List<Integer> regions = regions();
        assertEquals(board().palette.size(), ((LinearLayout) activity.findViewById(R.id.llBtn)).getChildCount());
        assertEquals("0/" + regions.size() + "(0%)", total());

        int half = regions.size() / 2;
        // Fills exactly half the regions, so the counter and the order file must both show half.
        fill(regions.subList(0, half));
        String before = total();
        assertTrue(before, before.startsWith(half + "/"));
        controller.pause();
        // The order file holds one line per filled region after the pause.
        assertEquals(half, FileUtils.readLines(saved("order/" + NAME + ".txt"), "UTF-8").size());
        assertTrue(saved("fig/" + NAME + ".png").exists());
        controller.resume();
        render();
        assertEquals(before, total());
        assertTrue(board().filled[regions.get(0)]);
        // After the resume, the grid toggle is expected to be on.
        assertTrue(((ToggleButton) activity.findViewById(R.id.togGridShowHide)).isChecked());

        fill(regions.subList(half, regions.size()));
        idle(3000);
        assertEquals(regions.size() + "/" + regions.size() + "(100%)", total());
        // Panel completions go to a list of their own (comp/comp_svg.txt), separate from the pixel
        // one.
        assertTrue(CompletionStore.loadSvgCompleted().contains(NAME));
        assertTrue(FileUtils.readFileToString(saved("comp/comp_svg.txt"), "UTF-8").contains(NAME));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnComp).getVisibility());
        assertNotNull(popupView(R.id.btnSharePicture));
    }

    /** Two fingers spread from the centre, twice: the figure zooms in a few times over. */
    private void zoomIn() throws Exception {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        for (int pinch = 0; pinch < 2; pinch++) {
            long t = SystemClock.uptimeMillis();
            // The first finger goes down at (cx - 70, cy - 70). The second then joins at the
            // mirrored point, and both move apart by 8.5 px per step, from 70 to 155 px from the
            // centre.
            touch(MotionEvent.ACTION_DOWN, cx - 70, cy - 70);
            for (int step = 0; step <= 10; step++) {
                float d = 70 + step * 8.5f;
                MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
                pc[0].x = cx - d; pc[0].y = cy - d; pc[1].x = cx + d; pc[1].y = cy + d;
                // Step 0 is the second pointer's down and step 10 its up, both with pointer index
                // 1 shifted into the action. The steps between are moves.
                int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN : step == 10 ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_MOVE;
                if (step == 0 || step == 10) action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // Two pointers, with meta state, button state, device id, edge flags, source and
                // flags all 0, and precision 1 on both axes.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // The first finger lifts where it ended, 155 px from the centre. The fingers' spread
            // grows about 2.2 times per pinch, and render() lets the zoom settle.
            touch(MotionEvent.ACTION_UP, cx - 155, cy - 155);
            render();
        }
    }

    private boolean hintIcon(int drawable) {
        // Identifies the drawable on the tool button by comparing constant states, not drawable
        // instances.
        return activity.findViewById(R.id.btnTool).getBackground().getConstantState()
                .equals(activity.getDrawable(drawable).getConstantState());
    }

    @Test
    public void hintCentresAnOpenRegionAndCountsDownThenTheAdGivesAUseBack() throws Exception {
        open();
        idle(1500); // the rewarded ad loads
        zoomIn();
        // The colour whose number lies farthest from the centre of the figure.
        int far = 0;
        // Picks the numbered region whose label y lies farthest from width / 2, the figure's
        // centre line, so the hint has to move the view.
        for (int i : regions()) if (Math.abs(board().labels[i * 3 + 1] - view.getWidth() / 2f) > Math.abs(board().labels[far * 3 + 1] - view.getWidth() / 2f)) far = i;
        int color = board().colorToIndex.get(board().regionColors[far]);
        selectColor(color);
        View tool = activity.findViewById(R.id.btnTool);
        tool.performClick();
        // After one use, the icon shows the count of uses left.
        assertTrue(hintIcon(R.drawable.comp_btn_hint1));
        render();
        // The number the hint brought to the centre is the one a tap there fills.
        tap(view.getWidth() / 2f, view.getHeight() / 2f);
        // Exactly one region of the chosen colour is filled by the centre tap.
        assertEquals(1, (int) board().filledCounts.get(color));

        tool.performClick();
        // The second use leaves none, so the icon switches to the ad.
        assertTrue(hintIcon(R.drawable.comp_btn_hint_ad));
        // No uses left: the rewarded ad plays and its reward gives one back.
        tool.performClick();
        idle(100);
        assertTrue(hintIcon(R.drawable.comp_btn_hint1));

        // Minutes later the progress button offers the ad again; its reward gives three uses.
        idle(541_000);
        View progress = activity.findViewById(R.id.btnPopupToolProg);
        assertEquals(View.VISIBLE, progress.getVisibility());
        progress.performClick();
        idle(100);
        assertTrue(hintIcon(R.drawable.comp_btn_hint3));
    }

    @Test
    public void fillsMadeAfterARewardedAdAreSavedOnLeaving() throws Exception {
        // toolCounter is set to 0 before opening, so the first tool click goes straight to the ad.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("toolCounter", 0).commit();
        open();
        idle(1500); // the rewarded ad loads
        List<Integer> regions = regions();
        fill(regions.subList(0, 1));
        // No hints left: the ad shows, and the screen pauses under it as on a phone.
        activity.findViewById(R.id.btnTool).performClick();
        // The pause and resume stand in for the ad covering the screen.
        controller.pause();
        idle(100);
        controller.resume();
        render();
        fill(regions.subList(1, 2));
        controller.pause();
        // One line for the fill before the ad and one for the fill after it.
        assertEquals(2, FileUtils.readLines(saved("order/" + NAME + ".txt"), "UTF-8").size());
    }

    @Test
    public void sharePictureWritesThe720PngAndSendsIt() throws Exception {
        openAndFinish();
        popupView(R.id.btnSharePicture).performClick();
        idle(100);

        byte[] bytes = FileUtils.readFileToByteArray(saved("share/" + NAME + "_720.png"));
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(720, png.getWidth());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The send intent may come wrapped in a chooser, so it is unwrapped before the checks.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/png", sent.getType());
        assertEquals("content", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void resetClearsProgressAndCompletionOfAFigureReopenedFinished() throws Exception {
        openAndFinish();
        assertTrue(saved("order/" + NAME + ".txt").exists());
        popupView(R.id.btnClose).performClick();
        // The activity is torn down fully, so the reopen sees only what was written to files.
        controller.pause().stop().destroy();
        open();
        activity.findViewById(R.id.btnComp).performClick();
        idle(100);
        // A short click only shows the hint toast. The long click does the reset.
        popupView(R.id.btnReset).performClick();
        assertEquals(activity.getString(R.string.view_popup_long_click_short_reset), ShadowToast.getTextOfLatestToast());
        popupView(R.id.btnReset).performLongClick();
        idle(300);
        assertFalse(saved("order/" + NAME + ".txt").exists());
        assertFalse(CompletionStore.loadSvgCompleted().contains(NAME));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnComp).getVisibility());
        assertTrue(total(), total().startsWith("0/"));
        // After the reset, the board is built again and shows a button for each palette colour.
        render();
        assertEquals(board().palette.size(), ((LinearLayout) activity.findViewById(R.id.llBtn)).getChildCount());
    }
}

