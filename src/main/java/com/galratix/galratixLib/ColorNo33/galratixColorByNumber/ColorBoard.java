package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.assetpack.AssetPackLoader;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.files.ImageSaver;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The colouring board of panel mode, and the helpers that tell the stored mode and where figures come
 * from. A figure is svg/z_fig_<name>.svg in the svg pack: every shape with a solid fill is one region,
 * in document order; white shapes are pre-filled. Progress is the fill order, one region a line, in the
 * save folder's order/<name>.txt.
 */
public class ColorBoard {
    /**
     * Background marker in the region map. mapRegions paints white first and keeps the low 24
     * bits, so uncovered pixels read 0xffffff, and a figure must have fewer regions than that.
     */
    private static final int NONE = 0xffffff;

    public int size;
    public Bitmap bitmap = null;
    public int[] regionMap = null;          // region index per board pixel, NONE for none
    public ArrayList<Integer> palette;      // fill colours; the index is the number shown
    public HashMap<Integer, Integer> colorToIndex;
    public int[] regionColors;
    public boolean[] filled;
    public boolean[] hidden;                // white (pre-filled) and small regions carry no number
    public float[] labels;                  // x, y, text size per region, board pixels times pixelScale
    public HashMap<Integer, ArrayList<Integer>> smallRegions = new HashMap<>();
    public ArrayList<Integer> filledCounts;
    public ArrayList<Integer> totalCounts;
    public ArrayList<Boolean> darkColors;
    public ArrayList<Integer> history;      // fill order

    // The inputs of VideoMaker.createVideoPopup, made by renderVideoFrames.
    public Bitmap videoGray = null;         // the picture in grey, under the colours
    public int[][] videoColors = null;      // final colour per pixel, [x][y]
    public Bitmap videoFinished = null;     // the finished picture
    /**
     * x*10000+y decodes as x = v / 10000 and y = v % 10000 only while the width stays at or below
     * 10000: x 3, y 7 gives 30007.
     */
    public int[] videoFillOrder = null;     // pixels in fill order, x*10000+y
    public ArrayList<Integer> videoRepeatGroups = null; // (repeat, startStep, endStep) for each large region

    private Context context;
    private float pixelScale;
    private Figure figure;
    /**
     * A palette colour, not an index; -1 means none.
     */
    private int highlight = -1;

    public ColorBoard(Context context, int size, float pixelScale) {
        this.context = context;
        this.size = size;
        this.pixelScale = pixelScale;
    }

    /**
     * Parses the figure, draws it into a size x size bitmap, restores the saved progress and makes the
     * video inputs. The bitmap stays null when the figure cannot be read.
     */
    public void loadSvg(String fileName) {
        // Regions are the kept shapes in document order, so a saved progress file only fits the
        // svg it was made from.
        figure = readFigure(fileName, context);
        if (figure == null) {
            return;
        }
        int n = figure.colors.size();
        regionColors = new int[n];
        palette = new ArrayList<>();
        colorToIndex = new HashMap<>();
        darkColors = new ArrayList<>();
        hidden = new boolean[n];
        filled = new boolean[n];
        history = new ArrayList<>();
        labels = new float[n * 3];
        for (int i = 0; i < n; i++) {
            int color = figure.colors.get(i);
            regionColors[i] = color;
            // White regions carry no number and take no palette slot.
            hidden[i] = color == Color.WHITE;
            if (!hidden[i] && !colorToIndex.containsKey(color)) {
                colorToIndex.put(color, palette.size());
                palette.add(color);
                // Luma times 1000 against 128000, that is, below 128 of 255: pure blue gives 29070
                // and counts as dark.
                darkColors.add(Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000);
            }
        }
        // Out-of-range or repeated lines in the file are skipped.
        for (int region : readProgress(fileName.replace(".svg", ""))) {
            if (region < n && !filled[region]) {
                filled[region] = true;
                history.add(region);
            }
        }
        // buildRegionMap later hides more regions and counts again.
        countRegions();
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        redraw();
        // The video inputs come from the restored history, so they show only the progress at load.
        renderVideoFrames(fileName, size);
    }

    /**
     * Builds the region map, the number labels and the small regions, which are filled together with the
     * nearest larger region of their colour.
     */
    public void buildRegionMap() {
        // Call only after loadSvg has read the figure, since this uses figure, regionColors and
        // hidden.
        int[] map = mapRegions(figure, size);
        int n = regionColors.length;
        int[] runLength = new int[n];
        int[] runX = new int[n];
        int[] runY = new int[n];
        for (int y = 0; y < size; y++) {
            int x = 0;
            while (x < size) {
                int region = map[y * size + x];
                int start = x;
                // Scans each row in runs of one region. The first longest run wins ties, so labels
                // favour the upper part of a region.
                while (x < size && map[y * size + x] == region) {
                    x++;
                }
                if (region != NONE && runLength[region] < x - start) {
                    runLength[region] = x - start;
                    runX[region] = (start + x) / 2;
                    runY[region] = y;
                }
            }
        }
        // Each label sits in the middle of the region's longest row, sized to the smaller of that row
        // and the column through it.
        boolean[] small = new boolean[n];
        for (int i = 0; i < n; i++) {
            // No pixel at all: the shape is covered by later shapes or lies outside the board.
            if (runLength[i] == 0) {
                small[i] = true;
                continue;
            }
            int top = runY[i], bottom = runY[i];
            while (0 < top && map[(top - 1) * size + runX[i]] == i) top--;
            while (bottom < size - 1 && map[(bottom + 1) * size + runX[i]] == i) bottom++;
            // Example: a 50 px run with a 30 px column gives 18 px text, whose baseline sits 6.3
            // px below the column middle so the digits look centred.
            float textSize = Math.min(runLength[i], bottom - top + 1) * 0.6f;
            labels[i * 3] = runX[i] * pixelScale;
            labels[i * 3 + 1] = ((top + bottom) / 2.0f + textSize * 0.35f) * pixelScale;
            labels[i * 3 + 2] = textSize * pixelScale;
            // On a 1000 px board, text under 10 px counts as small.
            small[i] = textSize < size / 100.0f;
        }
        smallRegions = new HashMap<>();
        for (int i = 0; i < n; i++) {
            if (!small[i] || hidden[i]) {
                continue;
            }
            int nearest = -1;
            float best = Float.MAX_VALUE;
            for (int j = 0; j < n; j++) {
                // Partners are visible regions of exactly the same colour.
                if (small[j] || hidden[j] || regionColors[j] != regionColors[i]) {
                    continue;
                }
                // Manhattan distance between label points. A region with no pixels keeps its label
                // at 0, 0, so it pairs with the partner nearest the top-left corner.
                float d = Math.abs(labels[j * 3] - labels[i * 3]) + Math.abs(labels[j * 3 + 1] - labels[i * 3 + 1]);
                if (d < best) {
                    best = d;
                    nearest = j;
                }
            }
            // A small region with no partner stays on its own if it can be seen, and drops out if not.
            if (nearest != -1 || runLength[i] == 0) {
                hidden[i] = true;
            }
            if (nearest != -1) {
                if (!smallRegions.containsKey(nearest)) {
                    smallRegions.put(nearest, new ArrayList<Integer>());
                }
                smallRegions.get(nearest).add(i);
            }
        }
        // Hidden regions changed, so the counts are rebuilt.
        countRegions();
        regionMap = map;
    }

    public void fill(int region) {
        // Hidden regions are recorded in the history but not counted.
        filled[region] = true;
        history.add(region);
        if (!hidden[region]) {
            int index = colorToIndex.get(regionColors[region]);
            filledCounts.set(index, filledCounts.get(index) + 1);
        }
        redraw();
    }

    /**
     * Shades the unfilled regions of one palette colour; -1 clears the shade.
     */
    public void highlightPattern(int paletteIndex) {
        // -1 is also opaque white. White regions are always shown, so it shades nothing.
        highlight = paletteIndex < 0 ? -1 : palette.get(paletteIndex);
        redraw();
    }

    public void reset() {
        // The file on disk keeps the old order until saveProgress runs.
        filled = new boolean[regionColors.length];
        history.clear();
        countRegions();
        redraw();
    }

    public boolean saveProgress(String fileName) {
        StringBuilder sb = new StringBuilder();
        // One region per line in fill order, the format readProgress expects. fileName must
        // already end in .txt.
        for (int region : history) {
            sb.append(region).append("\n");
        }
        try {
            FileUtils.writeStringToFile(new File(AppUtils.getSaveDirectory() + "order/" + fileName), sb.toString(), "UTF-8");
            return true;
        } catch (Exception e) {
            Log.i("hogehoge", "e:" + e.toString());
            return false;
        }
    }

    /**
     * Writes the filled regions in the figure format to the save folder's fig/, where the grid shows
     * progress.
     */
    public boolean saveThumbnail(String fileName, Context c, int width) {
        Bitmap bmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        // Only filled and white regions are drawn, without anti-aliasing; unfilled regions stay
        // transparent.
        drawFigure(bmp, figure, shownRegions(false), false, -1, false);
        boolean saved = writePng(bmp, AppUtils.getSaveDirectory() + "fig/" + fileName.replace(".svg", ".png"));
        bmp.recycle();
        return saved;
    }

    /**
     * Writes share/<name>_720.png; a download on API 30 and up goes to the gallery instead.
     */
    public boolean savePicture(String fileName, int width, boolean download) {
        // cat.svg at width 720 gives cat_720.png.
        String name = fileName.replace(".svg", "") + "_" + width + ".png";
        Bitmap bmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        drawFigure(bmp, figure, shownRegions(false), true, -1, true);
        boolean saved;
        if (download && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            saved = ImageSaver.saveBitmapToGallery(bmp, name, context);
        } else {
            saved = writePng(bmp, AppUtils.getSaveDirectory() + "share/" + name);
        }
        bmp.recycle();
        return saved;
    }

    public void markCompleted(String fileName, Context c) {
        saveProgress(fileName.replace(".svg", ".txt"));
        saveThumbnail(fileName, c, 240);
    }

    /**
     * Makes the inputs of VideoMaker.createVideoPopup at the given width from the fill history: the grey
     * picture, the colours, the finished picture, the pixels in fill order and the repeat groups that
     * speed through large regions.
     */
    public void renderVideoFrames(String fileName, int width) {
        // Reads the figure again so the map is made at this width, independent of the board size.
        Figure fig = readFigure(fileName, context);
        if (fig == null || history == null) {
            return;
        }
        int[] map = mapRegions(fig, width);
        int n = fig.colors.size();
        int[] pixels = new int[width * width];
        int[] gray = new int[width * width];
        int[] count = new int[n];
        videoColors = new int[width][width];
        for (int i = 0; i < pixels.length; i++) {
            if (map[i] == NONE) {
                continue;
            }
            int color = fig.colors.get(map[i]);
            int g = (int) (Color.red(color) * 0.3 + Color.green(color) * 0.59 + Color.blue(color) * 0.11);
            // Lightens by 60 % toward white: grey 100 becomes 193.
            g = g + (255 - g) * 6 / 10;
            pixels[i] = color;
            gray[i] = Color.rgb(g, g, g);
            // Indexed [x][y]: i % width is the column.
            videoColors[i % width][i / width] = color;
            count[map[i]]++;
        }
        int[] start = new int[n];
        int steps = 0;
        videoRepeatGroups = new ArrayList<>();
        for (int region : history) {
            start[region] = steps;
            // Percent of the picture area: at width 500, a region of 10000 px gives 4. Only
            // regions over 1 % get a group.
            int repeat = count[region] * 100 / (width * width);
            if (1 < repeat) {
                videoRepeatGroups.add(repeat);
                videoRepeatGroups.add(steps);
                videoRepeatGroups.add(steps + count[region]);
            }
            // steps ends as the pixel total of the filled regions, which is the length of the fill
            // order.
            steps += count[region];
        }
        videoFillOrder = new int[steps];
        boolean[] inHistory = new boolean[n];
        for (int region : history) {
            inHistory[region] = true;
        }
        for (int i = 0; i < pixels.length; i++) {
            if (map[i] != NONE && inHistory[map[i]]) {
                // start[] advances as each pixel is placed, so a region's pixels come out row by
                // row within its own slice.
                videoFillOrder[start[map[i]]++] = (i % width) * 10000 + i / width;
            }
        }
        videoFinished = Bitmap.createBitmap(pixels, width, width, Bitmap.Config.ARGB_8888);
        videoGray = Bitmap.createBitmap(gray, width, width, Bitmap.Config.ARGB_8888);
    }

    public void release() {
        // After release, redraw does nothing because bitmap is null.
        if (bitmap != null) bitmap.recycle();
        if (videoGray != null) videoGray.recycle();
        if (videoFinished != null) videoFinished.recycle();
        bitmap = null;
        videoGray = null;
        videoFinished = null;
        videoColors = null;
        videoFillOrder = null;
        regionMap = null;
    }

    private void countRegions() {
        filledCounts = new ArrayList<>();
        totalCounts = new ArrayList<>();
        // The lists are rebuilt at palette length and indexed through colorToIndex.
        for (int i = 0; i < palette.size(); i++) {
            filledCounts.add(0);
            totalCounts.add(0);
        }
        for (int i = 0; i < regionColors.length; i++) {
            if (hidden[i]) {
                continue;
            }
            int index = colorToIndex.get(regionColors[i]);
            totalCounts.set(index, totalCounts.get(index) + 1);
            if (filled[i]) {
                filledCounts.set(index, filledCounts.get(index) + 1);
            }
        }
    }

    private boolean[] shownRegions(boolean complete) {
        boolean[] shown = new boolean[regionColors.length];
        for (int i = 0; i < shown.length; i++) {
            // White regions are always shown because they count as pre-filled.
            shown[i] = complete || filled[i] || regionColors[i] == Color.WHITE;
        }
        return shown;
    }

    private void redraw() {
        if (bitmap != null) {
            drawFigure(bitmap, figure, shownRegions(false), true, highlight, true);
        }
    }

    //----------------------------------------------------------------------------------------------
    // statics

    /** Steps in the saved progress of a figure. */
    public static int savedCount(String name) {
        return readProgress(name).size();
    }

    public static long availableMemory(Context context) {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    public static void setPanelMode(Context context, boolean panelMode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isPanelMode", panelMode).commit();
    }

    /**
     * The stored mode. Until one is stored, users with pixel work from before start in pixel mode and
     * everyone else in panel mode; that start is stored once detectUserType has looked, so later
     * work (a panel figure's thumbnail in fig/) does not flip it.
     */
    public static boolean isPanelMode(Context context) {
        // userType 21 or 22 gives pixel mode by default. With 0 nothing is stored, so the default
        // is worked out again next time.
        boolean pixelUser = AssetPackLoader.userType == 21 || AssetPackLoader.userType == 22;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (AssetPackLoader.userType != 0 && !prefs.contains("isPanelMode")) {
            setPanelMode(context, !pixelUser);
        }
        return prefs.getBoolean("isPanelMode", !pixelUser);
    }

    public static boolean isPixelMode(Context context) {
        return !isPanelMode(context);
    }

    /** Panel mode has been shown to the user (the settings' flagShowPanelMode). */
    public static boolean isPanelModeEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("flagShowPanelMode", false);
    }

    /** Pixel mode has been shown too, so there is another mode to switch to (flagShowPixelMode). */
    public static boolean canTogglePanelMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("flagShowPixelMode", false);
    }

    public static boolean isSimpleColorModeSupported(String name, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("flagSimpleColorMode", false);
    }

    /** Figures bundled as z_fig_ drawables. */
    public static boolean hasDrawablePack() {
        for (Field f : R.drawable.class.getFields()) {
            if (f.getName().startsWith("z_fig_")) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAssetPixelPack(Context context) {
        File[] files = new File(AssetPackLoader.resolveAbsPath("pixel", "OnDemandPack_pixel", context)).listFiles();
        return files != null && 0 < files.length;
    }

    private static boolean storeSvg = false;

    /** Panel mode with the svg pack there. */
    public static boolean hasSvgPack(Context context) {
        File[] files = new File(AssetPackLoader.resolveAbsPath("svg", "OnDemandPack_svg", context)).listFiles();
        // Also records the answer for isStoreSvg, which stays false until this has run.
        storeSvg = isPanelMode(context) && files != null && 0 < files.length;
        return storeSvg;
    }

    /** The figures came from the svg pack at the last hasSvgPack. */
    public static boolean isStoreSvg() {
        return storeSvg;
    }

    public static boolean isStorePixels(Context context) {
        return hasAssetPixelPack(context);
    }

    /** The pixel PNG that the pixel pack holds for an svg-pack figure, or null. */
    public static Bitmap loadStoredPng(String fileName, Context context) {
        return AssetPackLoader.loadBitmap(AssetPackLoader.resolveAbsPath("pixel/z_fig_" + fileName, "OnDemandPack_pixel", context));
    }

    /**
     * Draws a figure width x width with its saved progress, or whole when complete. svgMode draws it
     * smooth as the board shows it; otherwise it comes out in the figure format, one colour a pixel.
     * outline draws the unfilled regions as outlined blank panels; otherwise they stay transparent.
     */
    public static Bitmap renderSvg(String fileName, Context context, boolean outline, int width, boolean svgMode, boolean complete) {
        Figure fig = readFigure(fileName, context);
        if (fig == null) {
            return null;
        }
        boolean[] shown = new boolean[fig.colors.size()];
        for (int region : readProgress(fileName.replace(".svg", ""))) {
            // Out-of-range steps are ignored.
            if (region < shown.length) shown[region] = true;
        }
        for (int i = 0; i < shown.length; i++) {
            shown[i] = shown[i] || complete || fig.colors.get(i) == Color.WHITE;
        }
        Bitmap bmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        drawFigure(bmp, fig, shown, outline, -1, svgMode);
        return bmp;
    }

    public static boolean isAssetFigure(String name) {
        return svgFile(name + ".svg", null).exists();
    }

    public static int getRegionCount(String name) {
        Figure fig = readFigure(name + ".svg", null);
        return fig == null ? 0 : fig.colors.size();
    }

    public static boolean deleteTextFile(String fileName) {
        return new File(AppUtils.getSaveDirectory() + "order/" + fileName).delete();
    }

    public static boolean deleteImageFile(String fileName, Context context) {
        return new File(AppUtils.getSaveDirectory() + "fig/" + fileName).delete();
    }

    //----------------------------------------------------------------------------------------------
    // figures

    private static class Figure {
        ArrayList<Path> paths = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        float left, top, extent = 1;
    }

    private static File svgFile(String fileName, Context context) {
        return new File(AssetPackLoader.resolveAbsPath("svg/z_fig_" + fileName, "OnDemandPack_svg", context));
    }

    private static ArrayList<Integer> readProgress(String name) {
        ArrayList<Integer> steps = new ArrayList<>();
        File file = new File(AppUtils.getSaveDirectory() + "order/" + name + ".txt");
        try {
            if (file.exists()) {
                for (String line : FileUtils.readLines(file, "UTF-8")) {
                    if (!line.trim().isEmpty()) steps.add(Integer.parseInt(line.trim()));
                }
            }
        } catch (Exception e) {
            Log.i("hogehoge", "e:" + e.toString());
        }
        return steps;
    }

    /**
     * Reads the plain SVG the packs hold: rect, circle, ellipse, polygon and path (M, L, H, V, C, Q, Z)
     * with a solid fill attribute or style; a shape with fill none is no region.
     */
    private static Figure readFigure(String fileName, Context context) {
        File file = svgFile(fileName, context);
        if (!file.exists()) {
            return null;
        }
        Figure fig = new Figure();
        // A malformed number or colour anywhere makes the whole figure null.
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equals("svg")) {
                    String box = parser.getAttributeValue(null, "viewBox");
                    if (box != null) {
                        String[] v = box.trim().split("[\\s,]+");
                        fig.left = Float.parseFloat(v[0]);
                        fig.top = Float.parseFloat(v[1]);
                        // The larger side sets the scale, so a non-square figure keeps its aspect
                        // and sits at the top left of the square.
                        fig.extent = Math.max(Float.parseFloat(v[2]), Float.parseFloat(v[3]));
                    } else {
                        // Without a viewBox, width and height give the extent, with the origin at
                        // 0, 0.
                        fig.extent = Math.max(number(parser, "width"), number(parser, "height"));
                    }
                    continue;
                }
                Path path = new Path();
                if (tag.equals("rect")) {
                    float x = number(parser, "x"), y = number(parser, "y");
                    path.addRect(x, y, x + number(parser, "width"), y + number(parser, "height"), Path.Direction.CW);
                } else if (tag.equals("circle")) {
                    path.addCircle(number(parser, "cx"), number(parser, "cy"), number(parser, "r"), Path.Direction.CW);
                } else if (tag.equals("ellipse")) {
                    float cx = number(parser, "cx"), cy = number(parser, "cy"), rx = number(parser, "rx"), ry = number(parser, "ry");
                    path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
                } else if (tag.equals("polygon")) {
                    String[] v = parser.getAttributeValue(null, "points").trim().split("[\\s,]+");
                    // Coordinates are read in pairs, so an odd last number is ignored.
                    for (int i = 0; i + 1 < v.length; i += 2) {
                        if (i == 0) path.moveTo(Float.parseFloat(v[i]), Float.parseFloat(v[i + 1]));
                        else path.lineTo(Float.parseFloat(v[i]), Float.parseFloat(v[i + 1]));
                    }
                    path.close();
                } else if (tag.equals("path")) {
                    readPathData(parser.getAttributeValue(null, "d"), path);
                } else {
                    // Other elements, groups included, add no region, and a fill set on a group is
                    // not inherited.
                    continue;
                }
                String fill = parser.getAttributeValue(null, "fill");
                String style = parser.getAttributeValue(null, "style");
                Matcher m = style == null ? null : Pattern.compile("fill\\s*:\\s*([^;]+)").matcher(style);
                // A fill in style wins over the fill attribute.
                if (m != null && m.find()) {
                    fill = m.group(1).trim();
                }
                if (fill == null) {
                    // A shape with no fill is black, as in SVG.
                    fill = "#000000";
                }
                // Unfilled shapes take no region index, so indices count filled shapes only.
                if (fill.equals("none")) {
                    continue;
                }
                if (fill.length() == 4 && fill.startsWith("#")) {
                    // Color.parseColor takes no three-digit form, so #abc is spelled out as
                    // #aabbcc.
                    fill = "#" + fill.charAt(1) + fill.charAt(1) + fill.charAt(2) + fill.charAt(2) + fill.charAt(3) + fill.charAt(3);
                }
                fig.paths.add(path);
                // Forced opaque, so an eight-digit colour still compares equal in the palette and
                // white tests.
                fig.colors.add(Color.parseColor(fill) | 0xff000000);
            }
        } catch (Exception e) {
            Log.i("hogehoge", "svg:" + fileName + " e:" + e.toString());
            return null;
        }
        return fig;
    }

    private static float number(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // A missing attribute reads as 0, and a px suffix is dropped.
        return value == null ? 0 : Float.parseFloat(value.replace("px", ""));
    }

    private static void readPathData(String d, Path path) {
        ArrayList<String> tokens = new ArrayList<>();
        // Numbers may run together as SVG allows: 10-5 splits into 10 and -5, and 1.5.5 into 1.5
        // and .5.
        Matcher m = Pattern.compile("[MmLlHhVvCcQqZz]|-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?").matcher(d);
        while (m.find()) {
            tokens.add(m.group());
        }
        char cmd = 'M';
        float x = 0, y = 0, startX = 0, startY = 0;
        int i = 0;
        while (i < tokens.size()) {
            String t = tokens.get(i);
            if (Character.isLetter(t.charAt(0))) {
                cmd = t.charAt(0);
                i++;
                if (cmd == 'Z' || cmd == 'z') {
                    path.close();
                    // Closing returns the current point to the subpath start, so following
                    // relative coordinates count from there.
                    x = startX;
                    y = startY;
                }
                // Numbers that follow repeat the current command, as SVG's implicit repetition
                // does.
                continue;
            }
            boolean rel = Character.isLowerCase(cmd);
            // Relative coordinates count from the point reached before this segment.
            float ox = rel ? x : 0, oy = rel ? y : 0;
            float[] v = new float[6];
            // Missing numbers stay 0.
            for (int k = 0; k < 6 && i + k < tokens.size() && !Character.isLetter(tokens.get(i + k).charAt(0)); k++) {
                v[k] = Float.parseFloat(tokens.get(i + k));
            }
            switch (Character.toUpperCase(cmd)) {
                case 'M':
                    x = ox + v[0]; y = oy + v[1]; i += 2;
                    path.moveTo(x, y);
                    startX = x; startY = y;
                    cmd = rel ? 'l' : 'L';  // pairs after a move are lines
                    break;
                case 'L':
                    x = ox + v[0]; y = oy + v[1]; i += 2;
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + v[0]; i += 1;
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + v[0]; i += 1;
                    path.lineTo(x, y);
                    break;
                case 'C':
                    path.cubicTo(ox + v[0], oy + v[1], ox + v[2], oy + v[3], ox + v[4], oy + v[5]);
                    x = ox + v[4]; y = oy + v[5]; i += 6;
                    break;
                case 'Q':
                    path.quadTo(ox + v[0], oy + v[1], ox + v[2], oy + v[3]);
                    x = ox + v[2]; y = oy + v[3]; i += 4;
                    break;
                default:
                    i++;
            }
        }
    }

    /**
     * Draws the regions in document order: shown ones in their colour, the others as white panels with
     * a grey outline (shaded when of the highlight colour) or not at all.
     */
    private static void drawFigure(Bitmap target, Figure fig, boolean[] shown, boolean outline, int highlight, boolean antiAlias) {
        // Cleared first, so regions left out stay transparent.
        target.eraseColor(Color.TRANSPARENT);
        if (fig == null) {
            return;
        }
        // Uses the same scale and offset as mapRegions, so at equal widths the map lines up with
        // the drawing.
        float scale = target.getWidth() / fig.extent;
        Canvas canvas = new Canvas(target);
        canvas.scale(scale, scale);
        canvas.translate(-fig.left, -fig.top);
        Paint fill = new Paint();
        fill.setAntiAlias(antiAlias);
        Paint line = new Paint();
        line.setAntiAlias(antiAlias);
        line.setStyle(Paint.Style.STROKE);
        // One pixel per 360 of width, at least 1, divided by scale because the canvas is scaled:
        // 720 px wide gives a 2 px outline.
        line.setStrokeWidth(Math.max(1.0f, target.getWidth() / 360.0f) / scale);
        line.setColor(Color.GRAY);
        // Later shapes paint over earlier ones, as in the region map.
        for (int i = 0; i < fig.paths.size(); i++) {
            if (shown[i]) {
                fill.setColor(fig.colors.get(i));
            } else if (outline) {
                fill.setColor(fig.colors.get(i) == highlight ? Color.LTGRAY : Color.WHITE);
            } else {
                continue;
            }
            canvas.drawPath(fig.paths.get(i), fill);
            if (!shown[i]) {
                canvas.drawPath(fig.paths.get(i), line);
            }
        }
    }

    /** Region index per pixel at the given width, topmost shape first; NONE where there is none. */
    private static int[] mapRegions(Figure fig, int width) {
        Bitmap bmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        float scale = width / fig.extent;
        Canvas canvas = new Canvas(bmp);
        canvas.scale(scale, scale);
        canvas.translate(-fig.left, -fig.top);
        Paint paint = new Paint();
        // No anti-aliasing, so edge pixels never blend two indices into a third.
        paint.setAntiAlias(false);
        for (int i = 0; i < fig.paths.size(); i++) {
            // The index is the colour: region 5 paints 0xff000005 and reads back as 5 after the
            // mask.
            paint.setColor(0xff000000 | i);
            canvas.drawPath(fig.paths.get(i), paint);
        }
        int[] map = new int[width * width];
        bmp.getPixels(map, 0, width, 0, 0, width, width);
        bmp.recycle();
        for (int i = 0; i < map.length; i++) {
            map[i] &= 0xffffff;
        }
        return map;
    }

    private static boolean writePng(Bitmap bmp, String path) {
        File file = new File(path);
        // Creates the folder, so the first save into fig/ or share/ works.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality value.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            return true;
        } catch (Exception e) {
            Log.i("hogehoge", "e:" + e.toString());
            return false;
        }
    }
}
