/*
 * Checks ColorBoard's svg handling: palette and region extraction, label placement, filling with
 * progress save and restore, and rendering at 240 pixels. Setup fetches the svg pack and writes a
 * 100-unit svg of three shapes into it. loadBoard builds a 200-pixel board from that svg, loading
 * the svg before building the region map, the order the region fields need.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.galratix.galratixLib.ColorNo33.assetpack.AssetPackLoader;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ColorBoardTest {
    /**
     * Fully opaque ARGB; the svg's short "#00f" must parse to the same value as BLUE.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff;
    private Activity activity;

    @Before
    public void writeFigureIntoSvgPack() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The pack is fetched first so resolveAbsPath points into an existing pack folder.
        new AssetPackLoader(activity, "OnDemandPack_svg", "OnDemandPack_svg_check.png").requestPack();
        shadowOf(Looper.getMainLooper()).idle();
        // Red top half, blue bottom-left square, red circle bottom right.
        FileUtils.writeStringToFile(new File(AssetPackLoader.resolveAbsPath("svg/z_fig_t__1.svg", "OnDemandPack_svg", activity)),
                "<svg viewBox=\"0 0 100 100\"><rect x=\"0\" y=\"0\" width=\"100\" height=\"50\" fill=\"#ff0000\"/>"
                        + "<path d=\"M0 50 h50 v50 H0 z\" fill=\"#00f\"/><circle cx=\"75\" cy=\"75\" r=\"20\" fill=\"#ff0000\"/></svg>", "UTF-8");
    }

    private ColorBoard loadBoard() {
        // A 200-pixel board scales the 100-unit viewBox by 2, so svg point (12.5, 87.5) in the
        // blue square becomes pixel (25, 175).
        ColorBoard board = new ColorBoard(activity, 200, 1);
        board.loadSvg("t__1.svg");
        board.buildRegionMap();
        return board;
    }

    @Test
    public void paletteRegionsAndLabels() {
        ColorBoard board = loadBoard();
        // Palette entries follow first appearance, red then blue; the red circle shares red's
        // entry.
        assertEquals(Arrays.asList(RED, BLUE), board.palette);
        assertEquals(3, board.regionColors.length);
        // Counts are per palette entry: red has two regions (rectangle and circle), blue one.
        assertEquals(Arrays.asList(2, 1), board.totalCounts);
        for (int i = 0; i < 3; i++) {
            // labels holds three floats per region, x, y and size; each label point must lie
            // inside its own region, and each size must exceed 10.
            int x = (int) board.labels[i * 3], y = (int) board.labels[i * 3 + 1];
            assertEquals(i, board.regionMap[y * 200 + x]);
            assertTrue(10 < board.labels[i * 3 + 2]);
        }
        // Region 0's label sits at x 100, the middle of the 200-wide top band; region 2's at x
        // 150, the circle's centre 75 scaled by 2.
        assertEquals(100, (int) board.labels[0]);
        assertEquals(150, (int) board.labels[6]);
    }

    @Test
    public void fillCountsAndRestoresProgress() {
        ColorBoard board = loadBoard();
        // fill takes a region index; region 2 is the circle, so its centre (150, 150) turns red
        // while the blue square at (25, 175) is still white.
        board.fill(2);
        assertTrue(board.filled[2]);
        assertEquals(Arrays.asList(1, 0), board.filledCounts);
        assertEquals(RED, board.bitmap.getPixel(150, 150));
        assertEquals(Color.WHITE, board.bitmap.getPixel(25, 175));
        board.fill(1);
        assertEquals(Arrays.asList(1, 1), board.filledCounts);
        assertEquals(BLUE, board.bitmap.getPixel(25, 175));
        board.saveProgress("t__1.txt");
        // savedCount reports the two filled regions written for "t__1".
        assertEquals(2, ColorBoard.savedCount("t__1"));

        ColorBoard restored = loadBoard();
        assertArrayEquals(board.filled, restored.filled);
        // A fresh board restores the saved progress, including fill order: region 2, then region
        // 1.
        assertEquals(Arrays.asList(2, 1), restored.history);
        assertEquals(Arrays.asList(1, 1), restored.filledCounts);
        assertEquals(BLUE, restored.bitmap.getPixel(25, 175));
    }

    @Test
    public void renderAt240IsOneColourPerCell() {
        Bitmap bmp = ColorBoard.renderSvg("t__1.svg", activity, false, 240, false, true);
        assertEquals(240, bmp.getWidth());
        HashSet<Integer> colours = new HashSet<>();
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                colours.add(bmp.getPixel(x, y));
            }
        }
        // No cell under the circle's corner: alpha 0 there, no blended edge anywhere.
        assertEquals(new HashSet<>(Arrays.asList(0, RED, BLUE)), colours);
    }
}
