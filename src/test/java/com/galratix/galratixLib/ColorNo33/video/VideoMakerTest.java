/*
 * End-to-end tests of video making on the colouring screen. A pixel figure and a panel figure from
 * the svg pack are coloured through real taps, then the completion popup's make-video path is
 * driven until an mp4 exists, and its frame count is read with ffprobe. One test also covers
 * sharing through a content URI, playing the result, and what make does after the activity is
 * stopped and restarted. Another renders layers directly through VideoMaker. Most waits go through
 * TestHost.idle, with real sleeps where background threads must progress.
 */
package com.galratix.galratixLib.ColorNo33.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.galratix.galratixLib.ColorNo33.TestHost;
import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorBoard;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberActivity;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class VideoMakerTest {

    private ColorByNumberActivity activity;
    private ActivityController<ColorByNumberActivity> controller;

    @Before
    public void forgetStaticFolders() throws Exception {
        // The save folder and FileProvider's roots are kept in statics; each test has its own storage folder.
        AppUtils.storageType = 0;
        TestHost.forgetFileProviderRoots();
    }

    private static void idle(long ms) {
        TestHost.idle(ms);
    }

    private View popupView(int id) {
        return TestHost.shownPopupView(activity, id);
    }

    /** Opens the bundled castle as a tap on the grid does and lets it load. */
    private Bitmap openCastle() {
        ColorBoard.setPanelMode(RuntimeEnvironment.getApplication(), false);
        Intent intent = new Intent().setClassName("com.galratix.ColorNo33_castle", ColorByNumberActivity.class.getName())
                .putExtra("imageId", R.drawable.z_fig_castle__1).putExtra("imageName", "castle__1").putExtra("imagePath", "");
        controller = Robolectric.buildActivity(ColorByNumberActivity.class, intent).setup();
        activity = controller.get();
        View v = activity.findViewById(R.id.zoom_view);
        for (int k = 0; k < 3; k++) {
            // Draws the view into a canvas of its own size three times, idling between rounds, so
            // that work waiting on a draw can run.
            v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
            idle(300);
        }
        activity.getViewer().dismiss();
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inScaled false keeps the bitmap at its file size, so each pixel is one cell of the
        // figure.
        o.inScaled = false;
        return BitmapFactory.decodeResource(activity.getResources(), R.drawable.z_fig_castle__1, o);
    }

    /** Colours every cell with its own number, tapping as a user does. */
    private void paintToTheEnd(Bitmap fig) {
        View v = activity.findViewById(R.id.zoom_view);
        // Cell size in view pixels, with the figure spanning the full view width; for example, a
        // 32-pixel-wide figure in a 640-pixel view gives cells of 20.
        float cell = v.getWidth() / (float) fig.getWidth();
        List<Integer> palette = new ArrayList<>();
        for (int y = 0; y < fig.getHeight(); y++) {
            for (int x = 0; x < fig.getWidth(); x++) {
                int c = fig.getPixel(x, y);
                // Transparent and pure white pixels are not tapped.
                if (Color.alpha(c) == 0 || c == Color.WHITE) continue;
                // Buttons are picked in the order colours are first met, scanning rows from the
                // top.
                if (!palette.contains(c)) palette.add(c);
                LinearLayout llBtn = activity.findViewById(R.id.llBtn);
                ((LinearLayout) llBtn.getChildAt(palette.indexOf(c))).getChildAt(1).performClick();
                // Targets the centre of the cell, with the figure centred vertically in the view.
                // For a 640x800 view and a 32-pixel figure, the cell is 20 and cell (0,0) is
                // tapped at (10, 90), since (800 - 640) / 2 + 10 is 90.
                float px = (x + 0.5f) * cell, py = (v.getHeight() - fig.getHeight() * cell) / 2 + (y + 0.5f) * cell;
                TestHost.tap(v, px, py);
            }
        }
        // A long idle lets work posted after the last tap run.
        idle(3000);
    }

    /** Taps "make" and waits for the task: frames, then the encoder through the native bridge. */
    private void makeVideo(File video) throws Exception {
        popupView(R.id.btnMakeVideo).performClick();
        // Polls up to 1200 times. Each round sleeps 100 ms of real time so background threads
        // move, then idles the main looper so results posted back can run, giving about two
        // minutes at most.
        for (int i = 0; i < 1200 && popupView(R.id.btnShare) == null; i++) {
            Thread.sleep(100);
            idle(10);
        }
        assertTrue(video.exists());
    }

    private static int countFrames(File video) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", video.getPath()).start();
        try (Scanner s = new Scanner(p.getInputStream())) {
            return s.nextInt();
        }
    }

    @Test
    public void pixelFigureColouredToTheEndGivesALayerVideoThatIsSharedAndChecked() throws Exception {
        paintToTheEnd(openCastle());
        int layers = VideoMaker.countBitonalFrames("castle__1.png", activity) - 1;  // without b_last
        assertTrue(10 <= layers);
        popupView(R.id.btnShareVideo).performClick();
        idle(100);
        // Before a video is made, the popup offers no share button.
        assertEquals(null, popupView(R.id.btnShare));

        File video = new File(AppUtils.getSaveDirectory() + "share/castle__1.mp4");
        makeVideo(video);
        // The first frame, one per layer, the finished picture, and the logo held for ten frames.
        assertEquals(layers + 12, countFrames(video));

        popupView(R.id.btnShare).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/mp4", sent.getType());
        // Shared as a content URI rather than a file path, ending with the video's name.
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith("castle__1.mp4"));

        // Check plays the video; closing the player brings the make-video popup back.
        activity.findViewById(R.id.btnComp).performClick();
        idle(100);
        popupView(R.id.btnShareVideo).performClick();
        idle(100);
        popupView(R.id.btnCheck).performClick();
        idle(100);
        assertEquals(null, popupView(R.id.btnCheck));
        // The player dialog fragment is found under a tag equal to the DialogFragment class's
        // simple name.
        DialogFragment player = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogFragment.class.getSimpleName());
        assertNotNull(player.getDialog().findViewById(R.id.videoView));
        player.getDialog().dismiss();
        idle(100);
        assertNotNull(popupView(R.id.btnCheck));

        // Home and back with the popup open releases the picture it was made from: make goes back
        // to the completion popup and starts no render.
        controller.pause().stop().restart().start().resume();
        idle(1000);
        Dialog before = ShadowDialog.getLatestDialog();
        popupView(R.id.btnMakeVideo).performClick();
        // The same latest dialog means that make opened nothing new.
        assertSame(before, ShadowDialog.getLatestDialog());
        idle(100);
        assertEquals(null, popupView(R.id.btnMakeVideo));
        assertNotNull(popupView(R.id.btnShareVideo));
    }

    @Test
    public void layersRenderWhenThereIsOnlyOneAndWhenOneAddsNoCells() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Bitmap gray = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        gray.eraseColor(Color.GRAY);
        // Arrays are indexed [x][y]: every cell is red, and only row y = 0 is marked filled in
        // each column.
        int[][] colors = new int[4][4];
        boolean[][] filled = new boolean[4][4];
        for (int x = 0; x < 4; x++) {
            Arrays.fill(colors[x], Color.RED);
            filled[x][0] = true;
        }
        // Saved as the colouring screen saves a step: its layer against the last one, then the last one.
        VideoMaker.saveBitonalLayer("fig", "001", gray, filled, true, c);
        VideoMaker.saveBitonalLayer("fig", "last", gray, filled, false, c);
        assertTrue(VideoMaker.renderVideo("fig.png", gray, colors, null, c, new ProgressTask(null, "")));
        // The first frame, the layer, the finished picture, and the logo held for ten frames.
        assertTrue(new File(c.getFilesDir(), "tmp/fig_012.png").exists());

        // A step whose cells were all in the last one leaves a layer with none marked.
        VideoMaker.saveBitonalLayer("fig", "002", gray, filled, true, c);
        assertTrue(VideoMaker.renderVideo("fig.png", gray, colors, null, c, new ProgressTask(null, "")));
        assertTrue(new File(c.getFilesDir(), "tmp/fig_013.png").exists());
    }

    @Test
    public void svgFigureColouredToTheEndGivesAStepVideo() throws Exception {
        // Panel mode with the svg pack fetched; the pack's figure opened as a tap on it opens it.
        android.app.Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With external storage mounted, fetching the on-demand pack makes its figures available
        // before the screen opens.
        AssetPackManagerFactory.getInstance(app).fetch(Collections.singletonList("OnDemandPack_svg"));
        idle(1000);
        ColorBoard.setPanelMode(app, true);
        Intent intent = new Intent(app, ColorByNumberActivity.class)
                .putExtra("imageId", -4).putExtra("imageName", "06_panel__001").putExtra("imagePath", "");
        activity = Robolectric.buildActivity(ColorByNumberActivity.class, intent).setup().get();
        View v = activity.findViewById(R.id.zoom_view);
        LinearLayout llBtn = activity.findViewById(R.id.llBtn);
        // Draws and idles at least three rounds, then keeps going for up to 300 rounds until
        // palette buttons exist. A real sleep in each round lets loading on other threads
        // progress.
        for (int k = 0; k < 300 && (k < 3 || llBtn.getChildCount() == 0); k++) {
            v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
            idle(50);
            Thread.sleep(20);
        }
        if (activity.getViewer() != null) activity.getViewer().dismiss();

        // Every numbered region tapped with its colour.
        ColorBoard board = ReflectionHelpers.getField(v, "board");
        // The board's private state is read through reflection. Per region it holds a colour and a
        // hidden flag, and labels stores three values per region, with x at i*3 and y at i*3+1.
        for (int i = 0; i < board.regionColors.length; i++) {
            if (board.hidden[i]) continue;
            ((LinearLayout) llBtn.getChildAt(board.colorToIndex.get(board.regionColors[i]))).getChildAt(1).performClick();
            // Label y is offset by half the difference between view height and width, so the
            // square board is centred vertically; for a 640x800 view the offset is 80.
            float x = board.labels[i * 3], y = (v.getHeight() - v.getWidth()) / 2f + board.labels[i * 3 + 1];
            long t = SystemClock.uptimeMillis();
            // A down and an up at the same time and place make a tap.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(3000);
        activity.findViewById(R.id.btnComp).performClick();
        idle(100);
        popupView(R.id.btnShareVideo).performClick();
        // Waits up to 300 rounds, each of 100 ms real sleep plus a 400 ms idle, for the make-video
        // button to appear.
        for (int i = 0; i < 300 && popupView(R.id.btnMakeVideo) == null; i++) {
            Thread.sleep(100);
            idle(400);
        }
        assertEquals(View.VISIBLE, popupView(R.id.chbX3).getVisibility());

        // The step video's file name has _s added after the figure name.
        File video = new File(AppUtils.getSaveDirectory() + "share/06_panel__001_s.mp4");
        makeVideo(video);
        assertTrue(12 < countFrames(video));
    }
}
