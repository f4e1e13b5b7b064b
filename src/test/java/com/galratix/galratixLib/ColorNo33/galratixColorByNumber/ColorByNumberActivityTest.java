/*
 * Robolectric tests that drive ColorByNumberActivity in pixel mode as a user would. Each test
 * opens a figure through an intent carrying imageId, imageName and imagePath, then draws the zoom
 * view a few times so the figure and its saved progress load. It then selects palette buttons and
 * taps cells by their screen position. cells() rebuilds the expected numbering from the figure's
 * own pixels, so the checks on the "done/total(percent)" counter, the palette size and the saved
 * PNGs follow from the bitmap, not from fixed numbers. Files under the save directory (fig/,
 * comp/, share/) are read back to check what pausing, finishing and resetting write.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratix.galratixLib.ColorNo33.TestHost;
import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.FigureManager;
import com.galratix.galratixLib.ColorNo33.assetpack.AssetPackLoader;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapStore;
import com.galratix.galratixLib.ColorNo33.video.VideoMaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ColorByNumberActivityTest {

    /**
     * Set by open(). Every test calls open() before any helper reads activity or controller.
     */
    private ActivityController<ColorByNumberActivity> controller;
    private ColorByNumberActivity activity;

    @Before
    public void pixelModeWithStorage() throws Exception {
        // Mounted external storage is set before the activity or saved() asks
        // AppUtils.getSaveDirectory for a path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppUtils.storageType = 0; // the save folder is decided afresh, as in a new process
        // Panel mode off keeps the activity on the pixel grid that tapCell and cells() assume.
        // PanelColoringTest sets it to true instead.
        ColorBoard.setPanelMode(RuntimeEnvironment.getApplication(), false);
        // Called for each test so that file provider roots from an earlier test are not carried
        // over.
        TestHost.forgetFileProviderRoots();
    }

    /** Opens a figure with the extras ImagePageFragment.openColorByNumber puts on its intent. */
    private void open(int kind, String name, String path) {
        // The tests pass as kind a drawable id for a bundled figure, -1 for a picture file, -2 for
        // a user figure and a pack entry's own kind (-5). The path is empty for bundled figures.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColorByNumberActivity.class).putExtra("imageId", kind)
                .putExtra("imageName", name).putExtra("imagePath", path);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // zoom view has a size before render() draws into a bitmap of that size.
        controller = Robolectric.buildActivity(ColorByNumberActivity.class, intent).setup();
        activity = controller.get();
        render();
    }

    private static void idle(long ms) {
        TestHost.idle(ms);
    }

    /** Lets the screen draw: the first draws load the figure, then its saved progress. */
    private void render() {
        View v = activity.findViewById(R.id.zoom_view);
        // Each pass draws into a throwaway bitmap and then idles 300 ms, so work started by one
        // draw can run before the next draw.
        for (int k = 0; k < 3; k++) {
            v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
            idle(300);
        }
    }

    /** Taps cell (i, j) of a w x h figure shown whole: it spans the view's width, centred. */
    private void tapCell(int i, int j, int w, int h) {
        View v = activity.findViewById(R.id.zoom_view);
        // The figure fills the width, so one cell is width / w pixels and the figure is centred
        // vertically. For example, a 1080x1600 view and a 30x40 figure give a 36 px cell and an 80
        // px top margin, so cell (2, 3) is tapped at x 90, y 206.
        float cell = v.getWidth() / (float) w;
        float x = (i + 0.5f) * cell;
        float y = (v.getHeight() - h * cell) / 2 + (j + 0.5f) * cell;
        TestHost.tap(v, x, y);
        idle(100);
    }

    private void selectColor(int index) {
        // Each child of llBtn holds one palette entry, and its second child is the clickable
        // button. The tests take the child order to match the first-seen palette order of cells().
        LinearLayout llBtn = activity.findViewById(R.id.llBtn);
        ((LinearLayout) llBtn.getChildAt(index)).getChildAt(1).performClick();
    }

    /** The cells to colour, as the screen numbers them: [x, y, palette index] in first-seen order. */
    private static List<int[]> cells(Bitmap fig) {
        // The scan runs row by row, left to right. Transparent and pure white pixels are not
        // cells, and each other pixel gets the index of its colour's first appearance.
        List<Integer> palette = new ArrayList<>();
        List<int[]> cells = new ArrayList<>();
        for (int y = 0; y < fig.getHeight(); y++) {
            for (int x = 0; x < fig.getWidth(); x++) {
                int c = fig.getPixel(x, y);
                // For example, a 4x3 red figure with a transparent (0,0) and a blue (2,2) gives 11
                // cells: red is index 0 (first met at (1,0)) and blue is index 1.
                if (Color.alpha(c) == 0 || c == Color.WHITE) continue;
                if (!palette.contains(c)) palette.add(c);
                cells.add(new int[]{x, y, palette.indexOf(c)});
            }
        }
        return cells;
    }

    private void paint(List<int[]> cells, int from, int to, Bitmap fig) {
        // Paints the half-open range [from, to) from its last cell back to its first, selecting
        // each cell's own colour before tapping it.
        for (int k = to - 1; k >= from; k--) {
            selectColor(cells.get(k)[2]);
            tapCell(cells.get(k)[0], cells.get(k)[1], fig.getWidth(), fig.getHeight());
        }
    }

    /** A view of a popup window that is showing. */
    private View popupView(int id) {
        // The shadow window manager lists every view added through it, which includes the roots of
        // showing popup windows.
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        for (View root : wm.getViews()) {
            View v = root.findViewById(id);
            // The activity's decor view is skipped, so an id that also exists in the main layout
            // is only found inside a popup. null means no showing popup holds the id.
            if (v != null && root.isShown() && root != activity.getWindow().getDecorView()) return v;
        }
        return null;
    }

    private String total() {
        // The counter reads "done/total(percent%)", for example "0/120(0%)" before any fill.
        return ((TextView) activity.findViewById(R.id.txtTotalCount)).getText().toString();
    }

    private static Bitmap png(String path) throws Exception {
        byte[] bytes = java.nio.file.Files.readAllBytes(saved(path).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static File saved(String path) {
        return new File(AppUtils.getSaveDirectory() + path);
    }

    @Test
    public void bundledFigureIsColouredToTheEndWithProgressKeptAcrossPause() throws Exception {
        // noScale() turns off density scaling, so pixel coordinates match the figure's own size
        // and the cell grid tapCell assumes.
        Bitmap fig = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.z_fig_castle__1, noScale());
        List<int[]> cells = cells(fig);
        open(R.drawable.z_fig_castle__1, "castle__1", "");

        // First use shows the three help pages; the help button shows all seven.
        assertEquals(3, activity.getViewer().getViewPager().getAdapter().getCount());
        activity.getViewer().dismiss();
        activity.findViewById(R.id.btnHatena).performClick();
        idle(100);
        assertEquals(7, activity.getViewer().getViewPager().getAdapter().getCount());
        activity.getViewer().dismiss();

        int colors = 0;
        // The highest palette index plus one is the number of colours, which must equal the number
        // of colour buttons.
        for (int[] c : cells) colors = Math.max(colors, c[2] + 1);
        assertEquals(colors, ((LinearLayout) activity.findViewById(R.id.llBtn)).getChildCount());
        assertEquals("0/" + cells.size() + "(0%)", total());

        // Painting [half, size) first leaves cells [0, half) undone. Cell 0 is then free for the
        // wrong-colour tap and cell half - 1 for the unpainted check after the pause.
        int half = cells.size() / 2;
        paint(cells, half, cells.size(), fig);
        // A wrong colour on a cell still to do is marked, not counted.
        int[] wrong = cells.get(0);
        // The next colour round the palette is surely not the cell's own. With 5 colours and a
        // cell of index 4, it picks 0.
        int other = (wrong[2] + 1) % colors;
        selectColor(other);
        tapCell(wrong[0], wrong[1], fig.getWidth(), fig.getHeight());
        String before = total();
        assertTrue(before, before.startsWith((cells.size() - half) + "/"));

        // Counted before the pause so the count after resume and reload can be compared with it.
        int frames = VideoMaker.countBitonalFrames("castle__1", activity);
        controller.pause();
        // The pause writes the progress PNG. A painted cell holds the figure's colour, an
        // unpainted one is fully transparent, and the wrongly tapped cell holds the wrong colour.
        Bitmap progress = png("fig/castle__1.png");
        assertEquals(fig.getPixel(cells.get(half)[0], cells.get(half)[1]), progress.getPixel(cells.get(half)[0], cells.get(half)[1]));
        assertEquals(0, Color.alpha(progress.getPixel(cells.get(half - 1)[0], cells.get(half - 1)[1])));
        int otherColor = 0;
        // Takes the figure colour of any cell with the palette index chosen as the wrong colour.
        for (int[] c : cells) if (c[2] == other) otherColor = fig.getPixel(c[0], c[1]);
        assertEquals(otherColor, progress.getPixel(wrong[0], wrong[1]));
        // Resume and render reload the figure and the PNG, and the counter must read as before the
        // pause.
        controller.resume();
        render();
        assertEquals(before, total());
        // Reloading the figure and its progress saves no video frame.
        assertEquals(frames, VideoMaker.countBitonalFrames("castle__1", activity));

        // Painting the rest finishes the figure. The idle with garbage collection gives the
        // completion work its 3 s before the checks.
        paint(cells, 0, half, fig);
        TestHost.idleCollectingGarbage(3000);
        assertEquals(cells.size() + "/" + cells.size() + "(100%)", total());
        assertTrue(CompletionStore.loadCompleted().contains("castle__1"));
        assertTrue(saved("comp/comp.txt").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnComp).getVisibility());
        assertNotNull(popupView(R.id.btnSharePicture));
        assertEquals(View.VISIBLE, popupView(R.id.btnInfo).getVisibility());
    }

    @Test
    public void aCellTappedWithAWrongColourIsFilledByTheNextTapWithItsOwn() {
        Bitmap fig = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.z_fig_castle__1, noScale());
        int[] cell = cells(fig).get(0);
        open(R.drawable.z_fig_castle__1, "castle__1", "");
        activity.getViewer().dismiss();

        // The wrong index wraps by the button count, so it stays in range for the cell with the
        // last index.
        selectColor((cell[2] + 1) % ((LinearLayout) activity.findViewById(R.id.llBtn)).getChildCount());
        tapCell(cell[0], cell[1], fig.getWidth(), fig.getHeight());
        selectColor(cell[2]);
        tapCell(cell[0], cell[1], fig.getWidth(), fig.getHeight());
        // The second, correct tap counts, so one cell is done.
        assertTrue(total(), total().startsWith("1/"));
    }

    @Test
    public void finishedFigureFromAPictureFileOpensColoured() throws Exception {
        // As in the cells() example, this figure has 11 cells (10 red, 1 blue).
        Bitmap fig = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        fig.eraseColor(Color.RED);
        fig.setPixel(0, 0, Color.TRANSPARENT);
        fig.setPixel(2, 2, Color.BLUE);
        File file = saved("photo__1.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            fig.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Recorded as complete before opening, so the activity opens it finished with no taps at
        // all.
        CompletionStore.markComplete("photo__1");

        open(-1, "photo__1", file.getAbsolutePath());
        int n = cells(fig).size();
        // The counter reads full from the completion record alone.
        assertEquals(n + "/" + n + "(100%)", total());
    }

    /** Opens the finished castle and its completion popup through btnComp. */
    private void openFinished() {
        // The completion record makes btnComp usable right after opening, without painting.
        CompletionStore.markComplete("castle__1");
        open(R.drawable.z_fig_castle__1, "castle__1", "");
        activity.getViewer().dismiss();
        activity.findViewById(R.id.btnComp).performClick();
        idle(100);
    }

    @Test
    public void sharePictureWritesThe320PngAndSendsItWithAContentUri() throws Exception {
        openFinished();
        popupView(R.id.btnSharePicture).performClick();
        idle(100);

        Bitmap png = png("share/castle__1_320.png");
        assertEquals(320, png.getWidth());
        // The send intent is started directly here. The panel test also accepts one wrapped in a
        // chooser.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/png", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The share text is also put on the clipboard as its first clip item.
        assertEquals(text, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void infoOfAFigureWithoutAJapaneseRowShowsItsTagsInJapanese() {
        // Japan is the default locale so that the popup takes its Japanese path. The default is
        // restored in finally, so other tests keep the default locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            openFinished();
            // As read from a tagInfo.txt that has no Japanese row for this figure.
            TagInfoPopup.tagInfoJapanese.remove("1");
            popupView(R.id.btnInfo).performClick();
            idle(100);
            String text = ((TextView) popupView(R.id.txtInfo)).getText().toString();
            assertTrue(text, text.contains("#castle #tower"));
        } finally {
            Locale.setDefault(locale);
            // Set to null rather than put back, so later tests do not see the entry removed here.
            TagInfoPopup.tagInfoJapanese = null;
        }
    }

    @Test
    public void resetClearsProgressAndCompletion() throws Exception {
        Bitmap fig = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.z_fig_castle__1, noScale());
        // Finds the first white pixel as a row-major index. For example, with width 30, index 65
        // is (5, 2). The loop relies on the figure having a white pixel.
        int white = 0;
        while (fig.getPixel(white % fig.getWidth(), white / fig.getWidth()) != Color.WHITE) white++;
        int[] cell = cells(fig).get(0);
        openFinished();
        // Pausing a finished figure writes its progress PNG, which the reset must delete.
        controller.pause();
        assertTrue(saved("fig/castle__1.png").exists());
        controller.resume();
        render();
        // A tap on the finished figure before the reset.
        tapCell(cell[0], cell[1], fig.getWidth(), fig.getHeight());
        activity.findViewById(R.id.btnComp).performClick();
        idle(100);

        // A short click only shows the hint toast and leaves the completion record alone. The long
        // click below resets.
        popupView(R.id.btnReset).performClick();
        assertEquals(activity.getString(R.string.view_popup_long_click_short_reset), ShadowToast.getTextOfLatestToast());
        assertTrue(CompletionStore.loadCompleted().contains("castle__1"));
        popupView(R.id.btnReset).performLongClick();
        idle(100);
        assertFalse(saved("fig/castle__1.png").exists());
        assertFalse(CompletionStore.loadCompleted().contains("castle__1"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnComp).getVisibility());
        assertTrue(total(), total().startsWith("0/"));
        // The reset saves no video frame, and the white cells stay as the figure gives them.
        assertEquals(0, VideoMaker.countBitonalFrames("castle__1", activity));
        // The pause after the reset writes a fresh PNG, in which the white pixel found above is
        // still white.
        controller.pause();
        assertEquals(Color.WHITE, png("fig/castle__1.png").getPixel(white % fig.getWidth(), white / fig.getWidth()));
    }

    @Test
    public void userFigureOpensAndColours() throws Exception {
        // 12 pixels minus one transparent and one white leave 10 cells in two colours, red and
        // blue, so two buttons are expected.
        Bitmap fig = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        fig.eraseColor(Color.RED);
        fig.setPixel(0, 0, Color.TRANSPARENT);
        fig.setPixel(1, 1, Color.WHITE);
        fig.setPixel(3, 2, Color.BLUE);
        fig.setPixel(2, 2, Color.BLUE);
        File user = saved("user/mine_colBN33");
        user.getParentFile().mkdirs();
        BitmapStore.saveBitmap(fig, user.getPath());

        // kind -2 opens a user figure from the absolute path of the bitmap saved just above.
        open(-2, "099_user__100_mine_colBN33", user.getAbsolutePath());
        activity.getViewer().dismiss();
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.llBtn)).getChildCount());
        List<int[]> cells = cells(fig);
        paint(cells, 0, cells.size(), fig);
        idle(3000);
        assertTrue(total() + CompletionStore.loadCompleted(), CompletionStore.loadCompleted().contains("099_user__100_mine_colBN33"));
        assertNotNull(popupView(R.id.btnSharePicture));
        // A user figure's completion popup has a share button but hides the info button.
        assertEquals(View.GONE, popupView(R.id.btnInfo).getVisibility());
    }

    @Test
    public void pixelPackFigureOpensUnderTheNameTheListGivesIt() {
        // A plain activity is enough to request the pack and reload the figure list before the
        // colouring screen opens.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new AssetPackLoader(home, "OnDemandPack_pixel", "OnDemandPack_pixel_check.png").requestPack();
        idle(100);
        FigureManager.reload(home);
        FigureManager.FigureEntry pack = FigureManager.getFiguresForGroup("pack").get(0);
        assertEquals(-5, pack.kind);

        open(pack.kind, pack.name, pack.path);
        // The activity stays open and shows a palette, so it accepted the name and path the list
        // gave.
        assertFalse(activity.isFinishing());
        assertTrue(0 < ((LinearLayout) activity.findViewById(R.id.llBtn)).getChildCount());
        assertTrue(total(), total().startsWith("0/"));
    }

    /**
     * inScaled false makes BitmapFactory keep the resource's pixel size whatever the screen
     * density.
     */
    private static BitmapFactory.Options noScale() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        return o;
    }
}
