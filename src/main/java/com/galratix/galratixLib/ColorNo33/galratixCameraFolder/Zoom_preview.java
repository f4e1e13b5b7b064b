package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.flag.FlagFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Turns a picked picture into a figure to colour. A worker thread cuts the picture into a mesh of
 * cells and reduces their colours to a small palette; bmpArt holds the result with one pixel per
 * cell (alpha 0 no cell, opaque white pre-filled, any other colour a palette number). Mesh mode
 * makes meshWidth cells across, colour mode one cell per picture pixel. Colours checked in the
 * long-press dialog of a palette entry take the colour of the entry tapped next; cells of the mask
 * (arrIsColored, drawn in Zoom_view_mask) stay white. Save writes user/<name>_colBN33.
 */
public class Zoom_preview extends View {

    /**
     * Cap on cells across. Colour mode uses it in place of meshWidth, and both are capped again at
     * the picture width.
     */
    private static final int MAX_CELLS = 200;
    private static final float MAX_ZOOM = 30.0f;

    Activity activity;
    /**
     * Uri of the picture, set by CameraFolderActivity; its last segment names the saved figure.
     */
    public Uri pictureUri;
    /**
     * The reduced palette, in the order its cells first appear. The dialog rows index it.
     */
    ArrayList<Integer> paletteColors = new ArrayList<>();
    /**
     * Palette colour to the colour it was merged into.
     */
    HashMap<Integer, Integer> pickedColorMap = new HashMap<>();
    /**
     * Indices into paletteColors checked in the long-press dialog.
     */
    HashSet<Integer> selectedColorIndices = new HashSet<>();
    /**
     * Set while a palette is shown: the checked colours then take the colour of the entry tapped
     * next (lastClickedColor).
     */
    boolean useLastClickedColor = false;
    int lastClickedColor;

    private Bitmap bmpArt_org = null;
    private Bitmap bmpArt = null;
    private int cellsX = 0;
    private int cellsY = 0;
    /**
     * Palette index per cell, row by row; -1 is no cell.
     */
    private int[] cellIndex = null;
    /**
     * Indexed [x][y], unlike cellIndex, which runs row by row.
     */
    private boolean[][] arrIsColored = null;
    private boolean flagModeMesh = true;
    private boolean flagRunning = false;
    /**
     * Raised by each start and stop; a worker whose number is no longer current gives up.
     */
    private volatile int renderGeneration = 0;
    private int meshWidth = 40;
    private int maxColors = 8;
    private boolean controlsBound = false;

    /**
     * Bound to the thread that builds the view. The worker posts its result here.
     */
    private Handler uiHandler = new Handler();
    private ScaleGestureDetector scaleDetector;
    private Paint bitmapPaint;
    private Paint gridPaint;
    private float zoom = 1.0f;
    private float translateX = 0.0f, translateY = 0.0f;
    private float lastTouchX = 0.0f, lastTouchY = 0.0f;
    private boolean isMultiTouch = false;

    public Zoom_preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(false);
        // No filtering, so each cell stays a sharp square when scaled up.
        bitmapPaint.setFilterBitmap(false);
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        // Width 0 is a hairline: one screen pixel at any zoom.
        gridPaint.setStrokeWidth(0);
        gridPaint.setColor(Color.argb(255, 100, 100, 100));
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zooms between the fit size and 30x, keeping the point under the pinch in place.
            float newZoom = Math.max(1.0f, Math.min(zoom * detector.getScaleFactor(), MAX_ZOOM));
            // Keeps the image point under the focus still. Zooming from 1 to 2 at focus x 100 with
            // translateX 0 gives -100, and image x 100 still lands on screen x 100.
            translateX = detector.getFocusX() - (detector.getFocusX() - translateX) * newZoom / zoom;
            translateY = detector.getFocusY() - (detector.getFocusY() - translateY) * newZoom / zoom;
            zoom = newZoom;
            invalidate();
            return true;
        }
    }

    public void setBmpArt_org(Bitmap bmp) {
        bmpArt_org = bmp;
        // Cleared so onDraw shows the new picture until its figure is ready.
        bmpArt = null;
        zoom = 1.0f;
        // Needs bmpArt_org set first, because the seek bar listener reads its size.
        bindControls();
        startRendering();
    }

    /**
     * A copy, since the mask view recycles the bitmap it is given when the screen pauses.
     */
    public Bitmap getBmpArt() {
        if (bmpArt == null) {
            return null;
        }
        return bmpArt.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void setArrIsColored(boolean[][] arr) {
        arrIsColored = arr;
        // Before a mesh exists the mask is only stored, and a finished conversion drops it again.
        if (cellIndex != null) {
            updateBmpArt();
            invalidate();
        }
    }

    public boolean getFlagRunning() {
        return flagRunning;
    }

    public boolean getFlagModeMesh() {
        return flagModeMesh;
    }

    public void stopRendering() {
        // Raising the number makes a running worker give up at its next check and ignores any
        // result it has already posted.
        renderGeneration++;
        flagRunning = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back stops a running conversion; closing the screen is left to the activity.
            stopRendering();
            // False leaves the key unhandled, so the activity still receives it.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts a conversion of bmpArt_org with the current mode and settings, dropping one that
     * runs.
     */
    private void startRendering() {
        if (bmpArt_org == null) {
            return;
        }
        // The settings are copied here, so changes made while the worker runs wait for the next
        // start.
        final int generation = ++renderGeneration;
        final Bitmap src = bmpArt_org;
        final int meshX = Math.min(flagModeMesh ? meshWidth : MAX_CELLS, src.getWidth());
        final int colors = maxColors;
        flagRunning = true;
        useLastClickedColor = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                makeMesh(src, meshX, colors, generation);
            }
        }).start();
        invalidate();
    }

    /**
     * Worker: averages the picture's pixels per cell (weighted by alpha; a cell under half opaque
     * is no cell), reduces the cell colours to at most maxColors and hands the result to the UI
     * thread.
     */
    private void makeMesh(Bitmap src, final int meshX, int maxColors, final int generation) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Rows keep the picture's aspect: 2000 x 1500 with 40 across gives 30. meshX never exceeds
        // the width, so meshY never exceeds the height and every cell receives at least one pixel.
        final int meshY = Math.max(1, Math.round(h * meshX / (float) w));
        int n = meshX * meshY;
        long[] sumA = new long[n], sumR = new long[n], sumG = new long[n], sumB = new long[n];
        int[] count = new int[n];
        int[] line = new int[w];
        for (int y = 0; y < h; y++) {
            // Checked per row, so a cancelled conversion ends quickly.
            if (generation != renderGeneration) {
                return;
            }
            src.getPixels(line, 0, w, 0, y, w, 1);
            // Integer division first gives the cell row, then its start index: with h 1500 and
            // meshY 30, y 1499 falls in row 29.
            int row = y * meshY / h * meshX;
            for (int x = 0; x < w; x++) {
                // Column of this pixel: with w 2000 and meshX 40, x 0 to 49 fall in column 0.
                int i = row + x * meshX / w;
                int a = line[x] >>> 24;
                sumA[i] += a;
                // Colour sums are weighted by alpha, so nearly transparent pixels barely tint
                // their cell.
                sumR[i] += ((line[x] >> 16) & 0xff) * a;
                sumG[i] += ((line[x] >> 8) & 0xff) * a;
                sumB[i] += (line[x] & 0xff) * a;
                count[i]++;
            }
        }
        // 0 (transparent) marks no cell; every other cell colour is opaque.
        int[] cellColors = new int[n];
        // Insertion order keeps the distinct colours in the order cells first show them.
        LinkedHashMap<Integer, Integer> weights = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            // Average alpha below 127.5 gives no cell. A kept cell has sumA of at least 255 x
            // count / 2, so the division below never sees zero.
            if (sumA[i] * 2 < 255L * count[i]) {
                continue;
            }
            cellColors[i] = Color.rgb((int) (sumR[i] / sumA[i]), (int) (sumG[i] / sumA[i]), (int) (sumB[i] / sumA[i]));
            Integer weight = weights.get(cellColors[i]);
            weights.put(cellColors[i], weight == null ? 1 : weight + 1);
        }
        int[] colors = new int[weights.size()];
        int[] colorWeights = new int[weights.size()];
        int k = 0;
        for (Integer c : weights.keySet()) {
            colors[k] = c;
            colorWeights[k++] = weights.get(c);
        }
        // With no more distinct colours than allowed, they are used as they are.
        int[] centres = colors.length <= maxColors ? colors : reduceColors(colors, colorWeights, maxColors, generation);
        if (centres == null) {
            return;
        }
        final ArrayList<Integer> palette = new ArrayList<>();
        final int[] index = new int[n];
        for (int i = 0; i < n; i++) {
            if (cellColors[i] == 0) {
                index[i] = -1;
                continue;
            }
            // Two centres can end up equal. indexOf then gives them one palette entry, so the
            // palette can hold fewer than maxColors.
            int c = centres[nearest(centres, cellColors[i])];
            int p = palette.indexOf(c);
            if (p < 0) {
                p = palette.size();
                palette.add(c);
            }
            index[i] = p;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // A result from a cancelled or replaced run is dropped.
                if (generation != renderGeneration) {
                    return;
                }
                cellsX = meshX;
                cellsY = meshY;
                cellIndex = index;
                paletteColors = palette;
                pickedColorMap = new HashMap<>();
                selectedColorIndices.clear();
                arrIsColored = null;
                updateBmpArt();
                buildPalette();
                flagRunning = false;
                // Palette taps may merge colours from now on.
                useLastClickedColor = true;
                // A new mesh leaves the old mask meaningless.
                ((CameraFolderActivity) activity).resetMask();
                invalidate();
            }
        });
    }

    /**
     * k-means over the distinct colours, weighted by their cell counts, starting from the most used
     * colour and then each time the colour farthest from those chosen. Null when cancelled.
     */
    private int[] reduceColors(int[] colors, int[] weights, int k, int generation) {
        int[] centres = new int[k];
        // Ties keep the earliest colour, both here and in the farthest-colour search.
        int first = 0;
        for (int i = 0; i < colors.length; i++) {
            if (weights[first] < weights[i]) {
                first = i;
            }
        }
        centres[0] = colors[first];
        int[] minDist = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            minDist[i] = distance(colors[i], centres[0]);
        }
        // This is only called with more distinct colours than k, so each pick is a colour not yet
        // chosen.
        for (int c = 1; c < k; c++) {
            int far = 0;
            for (int i = 0; i < colors.length; i++) {
                if (minDist[far] < minDist[i]) {
                    far = i;
                }
            }
            centres[c] = colors[far];
            for (int i = 0; i < colors.length; i++) {
                minDist[i] = Math.min(minDist[i], distance(colors[i], centres[c]));
            }
        }
        // Ten rounds of weighted k-means. A centre that attracts no colour keeps its last value.
        for (int iter = 0; iter < 10; iter++) {
            if (generation != renderGeneration) {
                return null;
            }
            long[] sumR = new long[k], sumG = new long[k], sumB = new long[k], sumW = new long[k];
            for (int i = 0; i < colors.length; i++) {
                int c = nearest(centres, colors[i]);
                sumR[c] += Color.red(colors[i]) * (long) weights[i];
                sumG[c] += Color.green(colors[i]) * (long) weights[i];
                sumB[c] += Color.blue(colors[i]) * (long) weights[i];
                sumW[c] += weights[i];
            }
            for (int c = 0; c < k; c++) {
                if (0 < sumW[c]) {
                    centres[c] = Color.rgb((int) (sumR[c] / sumW[c]), (int) (sumG[c] / sumW[c]), (int) (sumB[c] / sumW[c]));
                }
            }
        }
        return centres;
    }

    private static int nearest(int[] centres, int color) {
        int best = 0;
        for (int c = 1; c < centres.length; c++) {
            // Strict comparison keeps the lower index on ties.
            if (distance(centres[c], color) < distance(centres[best], color)) {
                best = c;
            }
        }
        return best;
    }

    /**
     * Squared RGB distance. It is at most 3 x 255 x 255 = 195075, well within int.
     */
    private static int distance(int c1, int c2) {
        int r = Color.red(c1) - Color.red(c2);
        int g = Color.green(c1) - Color.green(c2);
        int b = Color.blue(c1) - Color.blue(c2);
        return r * r + g * g + b * b;
    }

    /**
     * pickedColorMap is keyed by original palette colours, so one lookup gives the shown colour.
     */
    private int shownColor(int paletteIndex) {
        Integer color = paletteColors.get(paletteIndex);
        Integer picked = pickedColorMap.get(color);
        return picked == null ? color : picked;
    }

    private void updateBmpArt() {
        Bitmap bmp = Bitmap.createBitmap(cellsX, cellsY, Bitmap.Config.ARGB_8888);
        int[] line = new int[cellsX];
        for (int y = 0; y < cellsY; y++) {
            for (int x = 0; x < cellsX; x++) {
                int i = cellIndex[y * cellsX + x];
                if (i < 0) {
                    line[x] = Color.TRANSPARENT;
                } else if (arrIsColored != null && x < arrIsColored.length && y < arrIsColored[x].length && arrIsColored[x][y]) {
                    line[x] = Color.WHITE;
                } else {
                    line[x] = shownColor(i);
                }
            }
            bmp.setPixels(line, 0, cellsX, 0, y, cellsX, 1);
        }
        bmpArt = bmp;
    }

    /**
     * One entry per colour the figure shows, labelled with its first palette index like the dialog
     * rows.
     */
    private void buildPalette() {
        LinearLayout llPalette = activity.findViewById(R.id.llPalette);
        llPalette.removeAllViews();
        ArrayList<Integer> shown = new ArrayList<>();
        for (int i = 0; i < paletteColors.size(); i++) {
            int color = shownColor(i);
            // Entries merged into one colour show only once.
            if (shown.contains(color)) {
                continue;
            }
            shown.add(color);
            TextView entry = new TextView(activity);
            entry.setText(String.valueOf(i));
            entry.setGravity(Gravity.CENTER);
            entry.setBackgroundColor(color);
            // Weighted luminance picks the label colour: pure red gives 76.5, under 127, so its
            // text is white.
            entry.setTextColor((Color.red(color) * 0.3 + Color.green(color) * 0.59 + Color.blue(color) * 0.11) < 127 ? Color.WHITE : Color.BLACK);
            // The tag carries the shown colour that paletteClick applies.
            entry.setTag(color);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) AppUtils.dpToPx(40, activity), ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(2, 2, 2, 2);
            entry.setLayoutParams(params);
            entry.setOnClickListener(paletteClick);
            entry.setOnLongClickListener(new MultiSelectLongClick(this, entry));
            llPalette.addView(entry);
        }
        ((TextView) activity.findViewById(R.id.txtMeshInfo)).setText(activity.getString(R.string.camera_mesh_info, cellsX, cellsY, shown.size()));
    }

    private final OnClickListener paletteClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!useLastClickedColor) {
                return;
            }
            lastClickedColor = (Integer) v.getTag();
            // Only a selection confirmed with OK (its entry reads "checked") is merged.
            if (selectedColorIndices.isEmpty() || !hasCheckedEntry()) {
                return;
            }
            HashSet<Integer> mergedColors = new HashSet<>();
            // Selections are compared by shown colour, so every entry already merged into a
            // selected colour moves with it.
            for (Integer i : selectedColorIndices) {
                mergedColors.add(shownColor(i));
            }
            ArrayList<Integer> merged = new ArrayList<>();
            for (int i = 0; i < paletteColors.size(); i++) {
                if (mergedColors.contains(shownColor(i))) {
                    merged.add(paletteColors.get(i));
                }
            }
            for (Integer color : merged) {
                // Re-merging overwrites the earlier target instead of chaining, which keeps
                // shownColor one lookup deep.
                pickedColorMap.put(color, lastClickedColor);
            }
            selectedColorIndices.clear();
            updateBmpArt();
            buildPalette();
            invalidate();
        }
    };

    private boolean hasCheckedEntry() {
        LinearLayout llPalette = activity.findViewById(R.id.llPalette);
        String checked = activity.getString(R.string.alertDialog_common_checked);
        for (int i = 0; i < llPalette.getChildCount(); i++) {
            if (checked.equals(((TextView) llPalette.getChildAt(i)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    private void saveFigure() {
        // There is nothing to save while converting or before the first figure exists.
        if (flagRunning || bmpArt == null) {
            return;
        }
        // The picture's name without extension, in letters, digits and single underscores, since
        // figure names split at "__".
        String name = String.valueOf(System.currentTimeMillis());
        if (pictureUri != null && pictureUri.getLastPathSegment() != null) {
            // For example, IMG 1234.jpg becomes IMG_1234.
            name = pictureUri.getLastPathSegment().replaceAll("\\.[^.]*$", "").replaceAll("[^0-9A-Za-z]+", "_");
        }
        File dir = new File(AppUtils.getSaveDirectory() + "user");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, name + "_colBN33");
        // An existing figure of the same name is kept, and the new one gets a timestamp.
        if (file.exists()) {
            file = new File(dir, name + "_" + System.currentTimeMillis() + "_colBN33");
        }
        try {
            BitmapStore.saveBitmap(bmpArt, file.getAbsolutePath());
        } catch (IOException e) {
            Toast.makeText(activity, activity.getString(R.string.camera_save_failed), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, activity.getString(R.string.camera_saved, file.getName()), Toast.LENGTH_LONG).show();
        // The screen closes only after a successful write.
        activity.finish();
    }

    private void bindControls() {
        // Runs once, since setBmpArt_org can be called again for a new picture.
        if (controlsBound) {
            return;
        }
        controlsBound = true;
        ToggleButton togModeColorMesh = activity.findViewById(R.id.togModeColorMesh);
        togModeColorMesh.setChecked(flagModeMesh);
        togModeColorMesh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flagRunning) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                flagModeMesh = ((ToggleButton) v).isChecked();
                // The mask is offered in mesh mode only, as CameraFolderActivity sets it up.
                if (FlagFiles.hasFirstFlagFile()) {
                    activity.findViewById(R.id.tl10).setVisibility(flagModeMesh ? VISIBLE : INVISIBLE);
                }
                startRendering();
            }
        });
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging only updates the preview text, with rows rounded as in makeMesh. The
                // conversion waits for the finger to lift.
                if (seekBar.getId() == R.id.seekMesh) {
                    // Seek ranges start at 10 cells across and 2 colours.
                    meshWidth = 10 + progress;
                } else {
                    maxColors = 2 + progress;
                }
                ((TextView) activity.findViewById(R.id.txtMeshInfo)).setText(activity.getString(R.string.camera_mesh_info,
                        meshWidth, Math.round(bmpArt_org.getHeight() * meshWidth / (float) bmpArt_org.getWidth()), maxColors));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // One conversion per drag, started when the finger lifts.
                startRendering();
            }
        };
        ((SeekBar) activity.findViewById(R.id.seekMesh)).setOnSeekBarChangeListener(seekListener);
        ((SeekBar) activity.findViewById(R.id.seekColors)).setOnSeekBarChangeListener(seekListener);
        activity.findViewById(R.id.btnSave).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFigure();
            }
        });
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        // The picture is shown until its figure is made; a conversion stopped by a pause starts
        // again when the view is drawn.
        Bitmap shown = bmpArt != null ? bmpArt : bmpArt_org;
        if (shown == null) {
            return;
        }
        if (bmpArt == null && !flagRunning) {
            startRendering();
        }
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Fit scale times zoom: a 40 x 30 figure in an 800 x 800 view fits at 20 px per cell.
        float scale = Math.min(viewWidth / shown.getWidth(), viewHeight / shown.getHeight()) * zoom;
        float drawW = shown.getWidth() * scale;
        float drawH = shown.getHeight() * scale;
        // Centred while smaller than the view, otherwise kept from leaving an edge.
        translateX = drawW <= viewWidth ? (viewWidth - drawW) / 2f : Math.min(0, Math.max(viewWidth - drawW, translateX));
        translateY = drawH <= viewHeight ? (viewHeight - drawH) / 2f : Math.min(0, Math.max(viewHeight - drawH, translateY));
        c.save();
        // Translate comes before scale, so translateX and translateY are in screen pixels while
        // the bitmap draws in its own pixel units.
        c.translate(translateX, translateY);
        c.scale(scale, scale);
        c.drawBitmap(shown, 0, 0, bitmapPaint);
        // The mesh is drawn once a cell is 8 px or more on screen.
        if (shown == bmpArt && 8 <= scale) {
            // Lines run in cell units because the canvas is already scaled, and the hairline keeps
            // them one pixel wide.
            for (int x = 0; x <= cellsX; x++) {
                c.drawLine(x, 0, x, cellsY, gridPaint);
            }
            for (int y = 0; y <= cellsY; y++) {
                c.drawLine(0, y, cellsX, y, gridPaint);
            }
        }
        c.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the pinch detector first, which updates zoom and translation on its
        // own.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isMultiTouch = false;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                isMultiTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // One finger pans; after a pinch the rest of the gesture is left to the zoom.
                if (!isMultiTouch) {
                    translateX += event.getX() - lastTouchX;
                    translateY += event.getY() - lastTouchY;
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    invalidate();
                }
                break;
        }
        // True keeps the gesture's later events coming to this view.
        return true;
    }
}
