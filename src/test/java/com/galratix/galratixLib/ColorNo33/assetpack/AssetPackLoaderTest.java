/*
 * Checks that on-demand asset packs fetched through AssetPackLoader report progress and
 * completion, then serve their figures to ColorBoard and to static path lookups. Each test builds
 * a bare Robolectric activity, makes loaders for the pixel and svg packs, calls requestPack, and
 * idles the main looper so the queued fetch callbacks run. Paths resolve and pack checks pass only
 * after that idle. The second test fetches both packs at once to prove each loader's callbacks
 * reach that loader alone.
 */
package com.galratix.galratixLib.ColorNo33.assetpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AssetPackLoaderTest {

    @Test
    public void fetchedPacksServeTheirFigures() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ArrayList<Double> percents = new ArrayList<>();
        final String[] completed = {null};
        // The anonymous subclass records what it hears; the one-slot array lets the inner class
        // hand the completed path back to the test.
        AssetPackLoader pixelPack = new AssetPackLoader(activity, "OnDemandPack_pixel", "OnDemandPack_pixel_check.png") {
            @Override
            public void onProgress(long downloadedBytes, long totalBytes, double percent) {
                percents.add(percent);
            }

            @Override
            public void onCompleted(String path) {
                completed[0] = path;
            }
        };
        AssetPackLoader svgPack = new AssetPackLoader(activity, "OnDemandPack_svg", "OnDemandPack_svg_check.png");
        // The value requestPack returns is pinned as it stands; until the looper idles, the pack
        // folder does not resolve and ColorBoard does not yet see the pixel pack.
        assertEquals(11, pixelPack.requestPack());
        assertNull(pixelPack.resolvePath(pixelPack.assetFolder));
        assertTrue(!ColorBoard.hasAssetPixelPack(activity));
        // Progress and completion arrive through the main looper, so nothing below holds without
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new File(completed[0]).exists());
        // At least one report under 100 must come before the last, and the last must be exactly
        // 100.0 (delta 0).
        assertTrue(1 < percents.size() && percents.get(0) < 100);
        assertEquals(100.0, percents.get(percents.size() - 1), 0.0);
        assertTrue(ColorBoard.hasAssetPixelPack(activity));
        // A figure path is resolved inside the named pack's folder; this fixture figure is 20
        // pixels wide.
        Bitmap figure = AssetPackLoader.loadBitmap(AssetPackLoader.resolveAbsPath("pixel/z_fig_05_pack__001.png", "OnDemandPack_pixel", activity));
        assertEquals(20, figure.getWidth());

        // Once the svg pack is there, each svg figure gets its pixel figure in the pixel pack.
        svgPack.requestPack();
        shadowOf(Looper.getMainLooper()).idle();
        // Needs both packs present; the pixel figure made from the svg is read back through
        // loadStoredPng and is 240 pixels wide.
        AssetPackLoader.copyMissingPixelImages(activity, pixelPack, svgPack);
        Bitmap made = ColorBoard.loadStoredPng("06_panel__001.png", activity);
        assertNotNull(made);
        assertEquals(240, made.getWidth());
    }

    /** A loader that records what it hears. */
    private static AssetPackLoader recording(Activity activity, String pack, final ArrayList<String> heard) {
        return new AssetPackLoader(activity, pack, pack + "_check.png") {
            @Override
            public void onCompleted(String path) {
                heard.add("completed " + path);
            }

            @Override
            public void onRemoveSucceeded(int count) {
                heard.add("removed");
            }
        };
    }

    @Test
    public void twoPacksFetchedTogetherEachHearOnlyTheirOwnCompletion() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> pixelHeard = new ArrayList<>();
        ArrayList<String> svgHeard = new ArrayList<>();
        AssetPackLoader pixelPack = recording(activity, "OnDemandPack_pixel", pixelHeard);
        AssetPackLoader svgPack = recording(activity, "OnDemandPack_svg", svgHeard);
        pixelPack.requestPack();
        svgPack.requestPack();
        shadowOf(Looper.getMainLooper()).idle();

        // Each list must hold exactly one entry, so a completion delivered to the wrong loader,
        // delivered twice, or a stray "removed" fails the test.
        assertEquals(Arrays.asList("completed " + pixelPack.resolvePath(pixelPack.assetFolder)), pixelHeard);
        assertEquals(Arrays.asList("completed " + svgPack.resolvePath(svgPack.assetFolder)), svgHeard);
        assertTrue(new File(pixelPack.resolvePath(pixelPack.assetFolder)).exists());
    }
}
