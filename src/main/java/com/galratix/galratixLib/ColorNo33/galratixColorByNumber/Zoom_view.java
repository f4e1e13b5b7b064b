/*
 * Turns a figure image into a colour-by-number canvas: each pixel is one cell, each distinct
 * colour other than fully transparent or pure opaque white becomes a numbered palette button, and
 * taps or long-press strokes paint cells. Loading is driven by onDraw, which posts loadRunnable
 * when no figure exists and then initRunnable to restore saved progress, each behind a spinner
 * while isBusy blocks input. Flood fills run on the worker thread that startFigure creates and
 * hand filled cells back to the main thread through concurrent queues. Completion zooms out, plays
 * fireworks and opens a share popup; release saves progress and recycles bitmaps.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.ads.RewardedAdManager;
import com.galratix.galratixLib.ColorNo33.drawable.LastFrameCallback;
import com.galratix.galratixLib.ColorNo33.assetpack.AssetPackLoader;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.files.ClipboardHelper;
import com.galratix.galratixLib.ColorNo33.files.ImageSaver;
import com.galratix.galratixLib.ColorNo33.flag.FlagFiles;
import com.galratix.galratixLib.ColorNo33.hint.HintPopup;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapStore;
import com.galratix.galratixLib.ColorNo33.galratixPushButton.PushButton;
import com.galratix.galratixLib.ColorNo33.popup.PopupHelper;
import com.galratix.galratixLib.ColorNo33.video.VideoMaker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/* ColorNo33: ピンチアウト・ピンチインイベントを扱うView(ぬりえ画面用) */
public class Zoom_view extends View {
    /**
     * Touch modes for touchMode, which holds one value at a time: ACTION_DOWN and
     * ACTION_POINTER_UP reset it to none, any single-finger move makes it drag, and a second
     * finger makes it zoom, which is the only mode that feeds the scale detector.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 0x01;
    private static final int MODE_ZOOM = 0x01 << 1;
    private int touchMode;
    private ScaleGestureDetector scaleDetector;
    /**
     * System.nanoTime() of the last ACTION_DOWN or scale step; a move that stays within 100 px
     * more than 0.3 s after it counts as a long press.
     */
    Long lastTouchTime;

    /**
     * Created and started in startFigure; release quits it from a task posted to its own handler,
     * so fills already queued there run first.
     */
    private HandlerThread workerThread;

    /**
     * Refreshed from getWidth()/getHeight() on every draw; loadFigure reads them, which is one
     * reason loading waits for the first onDraw.
     */
    private float viewWidth;
    private float viewHeight;

    private String figureName;
    private String assetDir;
    /**
     * Negative codes pick a loader: -1 a file at assetDir, -2 a stored bitmap via BitmapStore, -4
     * a stored PNG or a rendered SVG, -5 the asset pack; other values go to decodeResource as a
     * drawable id.
     */
    private int figureSource;
    private ProgressDialog pd;

    private float density;
    private float bottomPanelSize;

    /**
     * Selects what onDraw and createGridBitmap draw; nothing in this class changes it from 0,
     * which draws cell backgrounds, numbers, colours and grid lines cell by cell when zoomed in.
     */
    private int viewMode = 0;
    private Activity activity;

    private Paint fillPaint;
    private Paint gridPaint;
    private Paint numberPaint;
    private Paint colorPaint;
    private Paint overlayPaint;
    private Paint clearPaint;
    private Paint bitmapPaint;
    private Paint highlightPaint;
    private Paint selectionPaint;

    /**
     * Pixels per cell in gridBitmap (zoomedCellSize) and coloredBitmap (fullCellSize); loadFigure
     * lowers both together until the coloured bitmap stays within 2,000,000 pixels.
     */
    private float zoomedCellSize = 7;
    private float fullCellSize = 7;
    /**
     * cellScale is chosen so the figure is this many view widths wide at zoom 1, which makes
     * fitZoom come out as 1/3 for every figure.
     */
    private float figureWidthInViews = 3f;
    /**
     * Multipliers of fitZoom: onDraw and the scale listener keep currentZoom between fitZoom and
     * 30 × fitZoom.
     */
    private float minZoom = 1;
    private float maxZoom = 30;
    ArrayList<PushButton> colorButtons;
    ArrayList<TextView> countViews;
    private boolean autoSaveEnabled = false;
    /**
     * Screen pixels per cell at zoom 1; with a 1080 px view and a 60-cell-wide figure it is 3 ×
     * 1080 / 60 = 54.
     */
    private float cellScale = 1;
    private float figureWidth = 0;
    private float figureHeight = 0;
    /**
     * srcRect spans the figure in cells, zoomedRect and coloredRect span gridBitmap and
     * coloredBitmap, and displayRect is the figure at zoom 1; all three bitmaps are drawn into
     * displayRect so their cells line up.
     */
    private Rect srcRect = null;
    private Rect zoomedRect = null;
    private Rect coloredRect = null;
    private Rect displayRect = null;
    private int selectedColorIndex = 0;
    /**
     * renderZoom is the zoom used by the previous draw; onDraw compares it with currentZoom to
     * keep the pinch centre fixed, then copies currentZoom into it.
     */
    private float fitZoom = 1;
    private float currentZoom = 1;
    private float renderZoom = 1;
    /**
     * Finger position minus the drag start offset, taken at ACTION_DOWN, so during a drag the
     * offset is simply the finger position minus this value.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;
    private float offsetX = 0;
    private float offsetY = 0;
    private boolean isDragging = false;
    private float dragStartX = 0;
    private float dragStartY = 0;
    /**
     * Distance in px between the current finger position and the ACTION_DOWN point; ACTION_UP
     * treats a stroke shorter than 10 px as a tap.
     */
    private double touchDistance = 0;
    private boolean isPinching = false;
    /**
     * Screen point that stays fixed while zooming: the pinch centre, or 0,0 after recentring;
     * paintAtTouch also overwrites it with each touch point it processes.
     */
    private float touchX = 0;
    private float touchY = 0;
    /**
     * figureBitmap holds one pixel per cell; grayBitmap is its faded copy drawn under everything;
     * gridBitmap is built only when viewMode is not 0; coloredBitmap holds painted cells at
     * fullCellSize px each and is drawn on from both the worker and main threads.
     */
    private Bitmap figureBitmap = null;
    private Bitmap grayBitmap = null;
    private Bitmap gridBitmap = null;
    private Bitmap coloredBitmap = null;
    private ColorByNumberActivity parentActivity = null;
    private boolean vibrationEnabled = true;
    int dragThreshold = 10;
    private Toast toast;
    private boolean showingMessage;
    private AnimationDrawable fireworksAnimation;
    // The drawable holds its callback only weakly, so the view keeps it while the animation runs.
    private LastFrameCallback fireworksCallback;
    /**
     * Per-cell arrays indexed [x][y]. cellLabels holds the palette index as text, "white" for pure
     * opaque white or "-1" for transparent; cellMarks holds the palette index of a wrongly painted
     * colour or ""; cellColors holds the source ARGB value.
     */
    String[][] cellLabels = null;
    String[][] cellMarks = null;
    int[][] cellColors = null;
    boolean[][] cellFilled = null;
    /**
     * Lists indexed by palette index, in the order colours first appear in the image;
     * colorIndexMap maps an ARGB value back to that index.
     */
    ArrayList<Integer> paletteColors = null;
    ArrayList<Integer> totalCounts = null;
    ArrayList<Integer> filledCounts = null;
    ArrayList<Boolean> paletteIsDark = null;
    HashMap<Integer, Integer> colorIndexMap = null;
    private float zoomStep;

    private boolean showGrid;
    /**
     * Set when the user paints an unfilled cell or a hint runs; the zoom-out animation consumes it
     * to play fireworks once.
     */
    boolean showFireworksOnDone = false;
    private boolean isHintActive = false;

    /**
     * Extra translation that onDraw recomputes each frame so the point under the pinch centre
     * stays put as the zoom changes; recentring resets it to 0.
     */
    float panX = 0;
    float panY = 0;
    boolean isLayerSet = false;

    /**
     * Screen rectangles for the overview in the top-left corner, built in setupRects; drawViewport
     * repeats the same padding arithmetic, so the two must change together.
     */
    private Rect iconDestRect = null;
    private Rect iconSrcRect = null;
    private Rect previewDestRect = null;
    Bitmap perspectiveIcon = null;

    public Zoom_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // 全体表示までズームアウトするアニメーション
    private Runnable zoomRunnable = new Runnable() {
        @Override
        public void run() {
            currentZoom += zoomStep;
            invalidate();
            if (0.1 < Math.abs(fitZoom - currentZoom)) {
                mainHandler.postDelayed(this, 5);
            } else {
                currentZoom = fitZoom;
                if (!isPinching) {
                    touchX = 0;
                    touchY = 0;
                }
                // Centring: the figure's middle cell goes to the view's middle. With a 60×80
                // figure, cellScale 54, zoom 1/3 and a 1080×1920 view, offsetX = -30 × 18 + 540 =
                // 0 and offsetY = -40 × 18 + 960 = 240.
                float w = figureBitmap.getWidth() / 2.0f;
                float h = figureBitmap.getHeight() / 2.0f;
                offsetX = -w * cellScale * currentZoom + viewWidth / 2;
                offsetY = -h * cellScale * currentZoom + viewHeight / 2;
                panX = 0;
                panY = 0;
                // The drawn, drag-start and requested offsets are all set to the centred position,
                // so the next touch starts from it instead of jumping back.
                lastOffsetX = offsetX;
                lastOffsetY = offsetY;
                dragStartX = lastOffsetX;
                dragStartY = lastOffsetY;
                renderZoom = currentZoom;
                invalidate();
                // playFireworks leads to the completion popup when its last frame shows.
                if (showFireworksOnDone) {
                    showFireworksOnDone = false;
                    playFireworks();
                }
                if (toast != null) toast.cancel();
                toast = Toast.makeText(activity, activity.getString(R.string.alertDialog_common_ok), Toast.LENGTH_SHORT);
                toast.show();
                showingMessage = false;
            }
        }
    };

    /**
     * Luma uses weights 0.3, 0.59 and 0.11, then moves 60% of the way to white, keeping alpha.
     * Pure red (255,0,0) gives 76, then 76 + (int)(179 × 0.6) = 183.
     */
    public static Bitmap toGrayscale(Bitmap src) {
        final double GS_RED = 0.3, GS_GREEN = 0.59, GS_BLUE = 0.11;
        int width, height;
        height = src.getHeight();
        width = src.getWidth();
        int A;
        int R;
        int G;
        int B;
        int gray;
        // One row buffer is reused for every row, read with getPixels and written back with
        // setPixels.
        int[] line = new int[width];
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            for (int y = 0; y < height; y++) {
                src.getPixels(line, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    int pixel = line[x];
                    A = (pixel >> 24) & 0xff; // アルファ値の抽出
                    R = (pixel >> 16) & 0xff; // 赤の信号値の抽出
                    G = (pixel >> 8) & 0xff; // 緑の信号値の抽出
                    B = pixel & 0xff; // 青の信号値の抽出

                    gray = (int) (GS_RED * R + GS_GREEN * G + GS_BLUE * B);
                    // 減衰(白とのブレンド)
                    gray += (int) ((255 - gray) * 0.60f);

                    line[x] = Color.argb(A, gray, gray, gray); // RGB値（グレイ）の生成

                }
                bmpGrayscale.setPixels(line, 0, width, 0, y, width, 1);
            }
        } catch (Exception e) {

        }
        return bmpGrayscale;
    }

    private void init(Context context) {
        // The view must be created inside an Activity; any other Context fails this cast.
        this.activity = (Activity) context;
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener());
    }

    /**
     * 図形データを読み込み、カラーボタンや各種Paint/Rectなどのリソースを初期化する。
     */
    private void loadFigure() {
        // 図を読み込む(ビットマップにデコード)
        bitmapPaint = new Paint();
        // No anti-aliasing or filtering, so each cell stays a sharp block when the
        // one-pixel-per-cell bitmaps are scaled up.
        bitmapPaint.setColor(Color.argb(255, 255, 0, 255));
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(false);
        BitmapFactory.Options o1 = new BitmapFactory.Options();
        // inScaled false keeps resource images at one pixel per cell instead of scaling them to
        // the screen density.
        o1.inScaled = false;
        if (figureSource == -4) {
            figureBitmap = ColorBoard.loadStoredPng(figureName + ".png", activity);
            if (figureBitmap == null) {
                figureBitmap = ColorBoard.renderSvg(figureName + ".svg", activity, false, 240, false, true);
            }
        } else if (figureSource == -5) {
            String afPath = AssetPackLoader.resolveAbsPath("pixel/z_fig_" + figureName + ".png", "OnDemandPack_pixel", activity);
            figureBitmap = AssetPackLoader.loadBitmap(afPath);
        } else {
            figureBitmap = BitmapFactory.decodeResource(getResources(), figureSource, o1);
        }
        // Sources -1 and -2, and any load above that returned null, fall back to reading from
        // assetDir.
        if (figureBitmap == null) {
            figureBitmap = loadFigureBitmap(figureSource, assetDir, figureName);
        }
        // With no figure the activity is finished, but a placeholder is still decoded so the setup
        // below has a bitmap to work with.
        if (figureBitmap == null) {
            activity.finish();
            figureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nothing, o1);
        }
        // 描画用ビットマップが大きくなりすぎないよう1マスのピクセル数を減らす
        while (2000000 < figureBitmap.getWidth() * fullCellSize * figureBitmap.getHeight() * fullCellSize) {
            fullCellSize--;
            zoomedCellSize--;
        }

        // Order matters: initGrid builds the palette and counts, and setupColorButtons makes one
        // button per palette entry and reads those counts through updateColorButton.
        grayBitmap = toGrayscale(figureBitmap);
        initGrid(figureBitmap);
        LinearLayout llBtn = activity.findViewById(R.id.llBtn);
        llBtn.removeAllViews();
        setupColorButtons();
        // レンダリング関連
        cellScale = figureWidthInViews * viewWidth / figureBitmap.getWidth();
        srcRect = new Rect(0, 0, figureBitmap.getWidth(), figureBitmap.getHeight());
        zoomedRect = new Rect(0, 0, (int) (figureBitmap.getWidth() * zoomedCellSize), (int) (figureBitmap.getHeight() * zoomedCellSize));
        coloredRect = new Rect(0, 0, (int) (figureBitmap.getWidth() * fullCellSize), (int) (figureBitmap.getHeight() * fullCellSize));
        // 拡大率1時の表示範囲
        displayRect = new Rect(0, 0, (int) (figureBitmap.getWidth() * cellScale), (int) (figureBitmap.getHeight() * cellScale));
        figureWidth = figureBitmap.getWidth() * cellScale;
        figureHeight = figureBitmap.getHeight() * cellScale;
        numberPaint = new Paint();
        numberPaint.setStyle(Paint.Style.FILL);
        numberPaint.setAntiAlias(false);// アンチエイリアスをかけるか
        numberPaint.setColor(Color.argb(255, 0, 0, 0));
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(0);
        gridPaint.setAntiAlias(false);// アンチエイリアスをかけるか
        gridPaint.setColor(Color.argb(255, 100, 100, 100));
        fillPaint = new Paint();
        fillPaint.setStrokeWidth(0);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(false);// アンチエイリアスをかけるか
        fillPaint.setColor(Color.argb(255, 255, 255, 255));
        colorPaint = new Paint();
        colorPaint.setStrokeWidth(0);
        colorPaint.setStyle(Paint.Style.FILL);
        colorPaint.setAntiAlias(false);// アンチエイリアスをかけるか
        colorPaint.setColor(Color.argb(255, 255, 255, 255));
        highlightPaint = new Paint(colorPaint);
        overlayPaint = new Paint();
        overlayPaint.setStrokeWidth(0);
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setAntiAlias(false);
        overlayPaint.setColor(Color.argb(55, 255, 255, 255));
        //透明化
        clearPaint = new Paint();
        clearPaint.setStrokeWidth(0);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.argb(255, 255, 255, 255));
        clearPaint.setAntiAlias(false);// アンチエイリアスをかけるか
        // DST_OUT with an opaque colour erases whatever lies under the drawn shape, so a cell can
        // be cleared before a translucent colour is drawn over it.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        selectionPaint = new Paint();
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(3);
        selectionPaint.setAntiAlias(false);// アンチエイリアスをかけるか
        selectionPaint.setColor(Color.argb(255, 0, 200, 0));
        // 初期化
        fitZoom = viewWidth / figureWidth;
        currentZoom = fitZoom;
        if (viewMode == 3) {
            // Numbers are sized for the cell size they are drawn at: gridBitmap cells in mode 3,
            // zoom-1 canvas cells otherwise.
            setupTextPaint(zoomedCellSize);
        } else {
            setupTextPaint(cellScale);
        }
        density = getResources().getDisplayMetrics().density;
        // 下部のパネル高さ70dp
        bottomPanelSize = density * 70;
        setupRects();
        // 画面の短辺に応じたドラッグ判定距離(10〜20)
        dragThreshold = (int) ((Math.min(viewWidth, viewHeight) / density - 360) / 240 * 5 + 10);
        dragThreshold = Math.max(10, dragThreshold);
        dragThreshold = Math.min(20, dragThreshold);
    }

    /**
     * With density 2, the icon fills 10..150 px and the preview sits inside it at 14..140 px,
     * leaving a 4 px frame on the top-left and 10 px on the bottom-right.
     */
    private void setupRects() {
        BitmapFactory.Options o1 = new BitmapFactory.Options();
        o1.inScaled = false;
        perspectiveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.comp_btn_perspective, o1);
        iconSrcRect = new Rect(0, 0, perspectiveIcon.getWidth(), perspectiveIcon.getHeight());
        final float bottomPadding = density * 5;
        iconDestRect = new Rect((int) bottomPadding, (int) bottomPadding,
                (int) (bottomPanelSize + bottomPadding),
                (int) (bottomPanelSize + bottomPadding));
        final float infoPadding = bottomPadding * 0.4f;
        previewDestRect = new Rect((int) (bottomPadding + infoPadding),
                (int) (bottomPadding + infoPadding),
                (int) (bottomPadding + bottomPanelSize - infoPadding * 2.5f),
                (int) (bottomPadding + bottomPanelSize - infoPadding * 2.5f));
    }

    /**
     * Deletes saved progress and returns every cell and counter to unpainted. The "white" cells
     * stay filled, as initGrid left them, and no video frame is saved while cells are unmarked.
     */
    private void resetFigure(String saveFileName) {
        File pn = new File(AppUtils.getSaveDirectory() + "fig/" + saveFileName);
        if (pn.exists()) {
            pn.delete();
            Toast.makeText(activity, activity.getString(R.string.view_popup_long_click_deleteDone), Toast.LENGTH_LONG).show();
        }
        // Dropping the coloured layer makes the next onDraw post initRunnable, which builds a
        // blank one; the saved file is already gone, so nothing is restored.
        if (coloredBitmap != null) {
            coloredBitmap.recycle();
            coloredBitmap = null;
        }
        fillCount = 0;
        for (int i = 0; i < figureBitmap.getHeight(); i++) {
            for (int j = 0; j < figureBitmap.getWidth(); j++) {
                // markCell with false clears the cell and lowers filledTotal; fillCount was set to
                // 0 first.
                if (cellFilled[j][i] && !cellLabels[j][i].equals("white")) markCell(j, i, false, activity);
                cellMarks[j][i] = "";
            }
        }
        for (int i = 0; i < paletteColors.size(); i++) {
            countViews.get(i).setVisibility(VISIBLE);
            colorButtons.get(i).setVisibility(VISIBLE);
            filledCounts.set(i, 0);
            countViews.get(i).setBackgroundColor(Color.WHITE);
            countViews.get(i).setTextColor(Color.BLACK);
            // updateColorButton replaces a finished colour's label with "OK", so the index is put
            // back before recounting.
            colorButtons.get(i).setText(String.valueOf(i));
            updateColorButton(i);
        }
        updateColorButton(0);
        // A reset figure is no longer complete: the completion button is hidden and the grid
        // toggle shown again.
        activity.findViewById(R.id.btnComp).setVisibility(INVISIBLE);
        activity.findViewById(R.id.togGridShowHide).setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * Reads only sources -1 (plain file decode) and -2 (BitmapStore); any other source, a missing
     * path or an exception gives null.
     */
    public static Bitmap loadFigureBitmap(int figureSource, String assetDir, String figureName) {
        Bitmap figureBitmap = null;
        File pn = new File(assetDir);
        if (pn.exists()) {
            try {
                if (figureSource == -1) {
                    FileInputStream in = new FileInputStream(pn);
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inScaled = false;
                    figureBitmap = BitmapFactory.decodeStream(in);
                    in.close();

                } else if (figureSource == -2) {
                    figureBitmap = BitmapStore.loadBitmap(pn.getAbsolutePath());
                }
            } catch (Exception ignored) {
            }
        }
        return figureBitmap;
    }

    /**
     * Needs coloredBitmap to exist, which initRunnable ensures. A completed figure is restored
     * from its source image, so every cell matches; otherwise the saved progress PNG, one pixel
     * per cell, is compared with the figure.
     */
    private void restoreProgress(String saveFileName) {
        File parentDir = new File(AppUtils.getSaveDirectory());
        if (!parentDir.exists()) parentDir.mkdirs();
        File fig_dir = new File(AppUtils.getSaveDirectory() + "fig");
        if (!fig_dir.exists()) fig_dir.mkdirs();
        File pn;
        Bitmap bmp = null;
        // 完成済みの図は元画像から復元する
        if (CompletionStore.loadCompleted().contains(figureName)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            if (figureSource == -2 || figureSource == -3 || figureSource == -4) {
                if (figureSource == -2) {
                    // The name is split on a fixed separator; only with exactly two parts does the
                    // second part name the file under "user/".
                    String[] parts = figureName.split("099_user__100_");
                    if (parts.length == 2) {
                        pn = new File(AppUtils.getSaveDirectory() + "user/" + parts[1]);
                        try {
                            bmp = BitmapStore.loadBitmap(pn.getAbsolutePath());
                        } catch (Exception ignored) {
                        }
                    }
                } else if (figureSource == -4) {
                    bmp = ColorBoard.loadStoredPng(figureName + ".png", activity);
                    if (bmp == null) {
                        bmp = ColorBoard.renderSvg(figureName + ".svg", activity, false, 240, false, true);
                    }
                }
            } else if (figureSource == -5) {
                String afPath = AssetPackLoader.resolveAbsPath("pixel/z_fig_" + figureName + ".png", "OnDemandPack_pixel", activity);
                bmp = AssetPackLoader.loadBitmap(afPath);
            } else {
                // 完成図
                bmp = BitmapFactory.decodeResource(activity.getResources(), figureSource, options);
                // A user file (-1) has no resource; it is read from its path, as loadFigure does.
                if (bmp == null) bmp = loadFigureBitmap(figureSource, assetDir, figureName);
            }
        } else {
            // 途中まで塗った図の復元
            pn = new File(AppUtils.getSaveDirectory() + "fig/" + saveFileName);
            if (pn.exists()) {
                try {
                    FileInputStream in = new FileInputStream(pn);
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inScaled = false;
                    bmp = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Saved data is applied only when it has exactly the figure's cell dimensions; otherwise
        // the figure starts unpainted.
        if (bmp != null && figureBitmap.getWidth() == bmp.getWidth() && figureBitmap.getHeight() == bmp.getHeight()) {
            try {
                int h = bmp.getHeight();
                int w = bmp.getWidth();
                int[] line = new int[w];
                Canvas canvas = new Canvas(coloredBitmap);
                overlayPaint.setAlpha(55);
                for (int j = 0; j < h; j++) {
                    bmp.getPixels(line, 0, w, 0, j, w, 1);
                    for (int i = 0; i < w; i++) {
                        // Transparent and white cells are skipped, as are cells already filled
                        // (white ones were filled by initGrid).
                        if (!cellLabels[i][j].equals("-1") && !cellLabels[i][j].equals("white") && !cellFilled[i][j]) {
                            int pixel = line[i];
                            // Exact ARGB match, alpha included, means the cell was painted
                            // correctly; its palette index comes from the same colour.
                            if (cellColors[i][j] == pixel) {
                                // 正しい色で塗られていた
                                markCell(i, j, true, activity);
                                colorPaint.setColor(cellColors[i][j]);
                                drawCell(canvas, i, j, colorPaint, fullCellSize);
                                int paletteIdx = colorIndexMap.get(pixel);
                                filledCounts.set(paletteIdx, filledCounts.get(paletteIdx) + 1);
                            } else if (colorIndexMap.containsKey(pixel)) {
                                // カラーパレットにある別の色で塗られていた
                                cellMarks[i][j] = String.valueOf(colorIndexMap.get(pixel));
                                overlayPaint.setColor(pixel);
                                overlayPaint.setAlpha(55);
                                drawCell(canvas, i, j, clearPaint, fullCellSize);
                                drawCell(canvas, i, j, overlayPaint, fullCellSize);
                            }
                        }
                    }
                }
                // Counters start from index 1; initRunnable refreshes index 0 with
                // updateColorButton(0) right after this returns.
                for (int c = 1; c < paletteColors.size(); c++) {
                    countViews.get(c).setText(String.valueOf(filledCounts.get(c)) + "/" + String.valueOf(totalCounts.get(c)));
                    if (filledCounts.get(c).intValue() == totalCounts.get(c).intValue()) {
                        countViews.get(c).setBackgroundColor(Color.BLACK);
                        countViews.get(c).setTextColor(Color.WHITE);
                        colorButtons.get(c).setText("OK");
                        countViews.get(c).setVisibility(GONE);
                        colorButtons.get(c).setVisibility(GONE);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Draws every filled coloured cell onto b at fullCellSize without clearing it first;
     * createPreviewBitmap clears before calling this. A null b gets a new bitmap of coloredRect's
     * size.
     */
    private Bitmap createColoredBitmap(Bitmap b) {
        if (b == null) {
            b = Bitmap.createBitmap((int) (figureBitmap.getWidth() * fullCellSize), (int) (figureBitmap.getHeight() * fullCellSize), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(b);
        for (int i = 0; i < figureBitmap.getHeight(); i++) {
            for (int j = 0; j < figureBitmap.getWidth(); j++) {
                if (cellFilled[j][i]) {
                    if (cellLabels[j][i] == "white" || cellLabels[j][i].equals("-1")) {
                        continue;
                    }
                    colorPaint.setColor(cellColors[j][i]);
                    drawCell(canvas, j, i, colorPaint, fullCellSize);
                }
            }
        }
        return b;
    }

    /**
     * Redraws every cell of gridBitmap: light grey behind cells of the selected colour, white
     * elsewhere, numbers in mode 3, then a grid-line pass over all cells.
     */
    private Bitmap createGridBitmap(Bitmap b) {
        if (b == null) {
            b = Bitmap.createBitmap((int) (figureBitmap.getWidth() * zoomedCellSize), (int) (figureBitmap.getHeight() * zoomedCellSize), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(b);
        fillPaint.setAlpha(255);
        for (int i = 0; i < figureBitmap.getHeight(); i++) {
            for (int j = 0; j < figureBitmap.getWidth(); j++) {
                if (cellLabels[j][i].equals(String.valueOf(selectedColorIndex))) {
                    fillPaint.setColor(Color.argb(255, 200, 200, 200));
                } else {
                    fillPaint.setColor(Color.argb(255, 255, 255, 255));
                }
                drawCell(canvas, j, i, fillPaint, zoomedCellSize);
                if (viewMode == 3) {
                    if (cellLabels[j][i].equals(String.valueOf(selectedColorIndex))) {
                        numberPaint.setColor(Color.RED);
                    } else {
                        numberPaint.setColor(Color.BLACK);
                    }
                    drawCellNumber(canvas, j, i, cellLabels[j][i], zoomedCellSize);
                }
            }
        }
        gridPaint.setAlpha(255);
        for (int i = 0; i < figureBitmap.getHeight(); i++) {
            for (int j = 0; j < figureBitmap.getWidth(); j++) {
                drawCell(canvas, j, i, gridPaint, zoomedCellSize);
            }
        }
        invalidate();
        return b;
    }

    private Bitmap newColoredBitmap() {
        return createColoredBitmap(null);
    }

    /**
     * Scans rows top to bottom, left to right. Example row [transparent, white, red, blue, red]
     * gives labels "-1", "white", "0", "1", "0" and totals [2, 1]; white cells are filled at once
     * and count in no total.
     */
    private void initGrid(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();

        int c;
        String cellLabel;
        int cellColor;
        cellLabels = new String[src.getWidth()][src.getHeight()];
        cellMarks = new String[src.getWidth()][src.getHeight()];
        cellColors = new int[src.getWidth()][src.getHeight()];
        cellFilled = new boolean[src.getWidth()][src.getHeight()];
        // A new load counts its marks afresh; marks made by this and restoreProgress save no frame.
        filledTotal = 0;
        fillCount = 0;
        colorIndexMap = new HashMap<>();
        paletteColors = new ArrayList<>();
        totalCounts = new ArrayList<>();
        filledCounts = new ArrayList<>();
        paletteIsDark = new ArrayList<>();
        try {
            int[] line = new int[w];
            for (int j = 0; j < h; j++) {
                src.getPixels(line, 0, w, 0, j, w, 1);
                for (int i = 0; i < w; i++) {
                    cellColor = line[i];
                    int cellA = (cellColor >> 24) & 0xff; // アルファ値の抽出
                    int cellR = (cellColor >> 16) & 0xff; // 赤の信号値の抽出
                    int cellG = (cellColor >> 8) & 0xff; // 緑の信号値の抽出
                    int cellB = cellColor & 0xff; // 青の信号値の抽出
                    if (cellA == 0) {
                        cellLabel = "-1";
                    } else {
                        // The four channels sum to 1020 only when all are 255, i.e. opaque pure
                        // white.
                        if (cellA + cellR + cellG + cellB == 255 + 255 * 3) {
                            markCell(i, j, true, activity);
                            cellLabel = "white";
                        } else {
                            if (!colorIndexMap.containsKey(cellColor)) {
                                colorIndexMap.put(cellColor, paletteColors.size());
                                paletteColors.add(cellColor);
                                totalCounts.add(0);
                                filledCounts.add(0);
                                int gray = (int) (cellR * 0.3 + cellG * 0.59 + cellB * 0.11);
                                // Uses toGrayscale's luma weights; a dark colour gets white button
                                // text in setupColorButtons.
                                if (gray < 127) { // 白背景に対して暗い
                                    paletteIsDark.add(true);
                                } else {
                                    paletteIsDark.add(false);
                                }
                            }
                            c = colorIndexMap.get(cellColor);
                            cellLabel = String.valueOf(c);
                            totalCounts.set(c, totalCounts.get(c) + 1);
                        }
                    }
                    cellLabels[i][j] = cellLabel;
                    cellColors[i][j] = cellColor;
                    cellMarks[i][j] = "";
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Example: 37 of 120 cells gives "37/120(30%)", floored. Autosave runs when fillCount, which
     * counts paint actions rather than cells, is a multiple of 100 above 10.
     */
    private void updateTotalProgress() {
        int currentSum = 0;
        int maxSum = 0;
        for (int c = 0; c < filledCounts.size(); c++) {
            currentSum += filledCounts.get(c);
            maxSum += totalCounts.get(c);
        }
        TextView txt = activity.findViewById(R.id.txtTotalCount);
        int percent = (int) Math.floor(currentSum * 100d / maxSum);
        txt.setText(currentSum + "/" + maxSum + "(" + percent + "%)");
        if (autoSaveEnabled && fillCount % 100 == 0 && 10 < fillCount) {
            saveImages(false, false);
        }
    }

    /**
     * Erases all of b, repaints the filled cells, and with showGrid draws black inset outlines on
     * unfilled cells of the selected colour, so turning showGrid off and calling this removes
     * them. gridPaint keeps the black colour afterwards.
     */
    private Bitmap createPreviewBitmap(Bitmap b) {
        if (b == null) {
            b = Bitmap.createBitmap((int) (figureBitmap.getWidth() * fullCellSize), (int) (figureBitmap.getHeight() * fullCellSize), Bitmap.Config.ARGB_8888);
        }
        final Canvas canvas = new Canvas(b);
        clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(0, 0 * fullCellSize, figureBitmap.getWidth() * fullCellSize, figureBitmap.getHeight() * fullCellSize, clearPaint);
        clearPaint.setStyle(Paint.Style.FILL);
        Bitmap tmp = createColoredBitmap(b);
        if (showGrid) {
            gridPaint.setColor(Color.argb(255, 0, 0, 0));
            String cl = String.valueOf(selectedColorIndex);
            for (int i = 0; i < figureBitmap.getHeight(); i++) {
                for (int j = 0; j < figureBitmap.getWidth(); j++) {
                    if (cellLabels[j][i].equals(cl) && !cellFilled[j][i]) {
                        drawCellInset(canvas, j, i, gridPaint, fullCellSize);
                    }
                }
            }
        }
        return tmp;
    }

    private void shareImage(String fileName) {
        final String title = activity.getString(R.string.app_name);
        final String appShareText = AppUtils.buildShareText(activity);
        final String shareText = appShareText + "\n" + "https://store.example/apps/details?id=coloring.app";
        final ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder.from(activity);
        shareIntent.setChooserTitle(activity.getString(R.string.setting_share) + ":" + activity.getString(R.string.app_name));
        shareIntent.setSubject(title);
        shareIntent.setText(shareText);
        // The share text is also copied to the clipboard, whether or not an image is attached.
        new ClipboardHelper(activity).copyText(null, shareText);
        File file = new File(AppUtils.getSaveDirectory() + "share/" + fileName);
        if (file.exists()) {
            // From API 24 the image goes out as a FileProvider content URI with a read grant, and
            // the intent starts directly without the chooser; older versions attach a file URI and
            // use the chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(activity, "com.galratix.ColorNo33_castle.fileprovider", file);
                shareIntent.setStream(uri);
                shareIntent.setType("image/png");
                Intent shareIntentView = shareIntent.getIntent();
                shareIntentView.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//共有先に読み取りを許可
                activity.startActivity(shareIntentView);
                return;
            } else {
                Uri imageUri = Uri.fromFile(file);
                shareIntent.setStream(imageUri);
                shareIntent.setType("image/png");
            }
        } else {
            shareIntent.setType("text/plain");
        }
        shareIntent.startChooser();
    }

    /**
     * Finds the first unfilled cell of the selected colour in row order and centres it at the
     * current zoom. Example: cell (4,2), 54 px cells, zoom 1, view 1080×1920 gives offsetX = -4.5
     * × 54 + 540 = 297 and offsetY = -2.5 × 54 + 960 = 825.
     */
    private void moveToNextCell(View v) {
        if (isBusy) {
            return;
        }
        if (figureBitmap == null) return;
        for (int i = 0; i < figureBitmap.getHeight(); i++) {
            for (int j = 0; j < figureBitmap.getWidth(); j++) {
                if (cellFilled[j][i]) {
                    continue;
                }
                if (cellLabels[j][i].equals(String.valueOf(selectedColorIndex))) {
                    touchX = 0;
                    touchY = 0;
                    offsetX = -(j + 0.5f) * cellScale * currentZoom + viewWidth / 2;
                    offsetY = -(i + 0.5f) * cellScale * currentZoom + viewHeight / 2;
                    panX = 0;
                    panY = 0;
                    lastOffsetX = offsetX;
                    lastOffsetY = offsetY;
                    dragStartX = lastOffsetX;
                    dragStartY = lastOffsetY;
                    renderZoom = currentZoom;
                    invalidate();
                    return;

                }
            }
        }
    }

    /**
     * Picks the first unfilled coloured cell in row order, selects its colour and queues a flood
     * fill from it. fillRunnable calls this again while isHintActive is set and the first flag
     * file exists, so hints chain until the completion button appears and clears the flag.
     */
    private void showHint(View v) {
        isHintActive = true;
        Button btnComp = activity.findViewById(R.id.btnComp);
        updateColorButton(0);
        if (btnComp.getVisibility() == VISIBLE) {
            isHintActive = false;
            return;
        }
        String currentCellLabel = String.valueOf(selectedColorIndex);
        highlightPaint.setColor(paletteColors.get(selectedColorIndex));
        showFireworksOnDone = true;
        for (int i = 0; i < figureBitmap.getHeight(); i++) {
            for (int j = 0; j < figureBitmap.getWidth(); j++) {
                if (cellLabels[j][i] == "white" || cellLabels[j][i].equals("-1")) {
                    continue;
                }
                if (cellFilled[j][i]) continue;
                for (int c = 0; c < paletteColors.size(); c++) {
                    if (paletteColors.get(c) == cellColors[j][i]) {
                        // Raising fillCount lets markCell save video frames for these cells.
                        fillCount++;
                        selectedColorIndex = c;
                        updateColorButton(c);
                        highlightPaint.setColor(paletteColors.get(selectedColorIndex));
                        pendingFills.add(new int[]{j, i});
                        workerHandler.postDelayed(fillRunnable, 0);
                        return;
                    }
                }
            }
        }
    }

    private void showCompletePopup() {
        final PopupHelper popup = new PopupHelper(activity);
        // 塗り終わった後のポップアップ
        LinearLayout videoShareRow;
        Button btnInfo;
        Button btnShareVideo;
        Button btnSharePicture;
        Button btnDownloadPicture;
        Button btnReset;
        Button btnBack;
        Button btnClose;
        View popupView = activity.getLayoutInflater().inflate(R.layout.popup_comp, null);
        videoShareRow = popupView.findViewById(R.id.ll1);
        btnInfo = popupView.findViewById(R.id.btnInfo);
        btnShareVideo = popupView.findViewById(R.id.btnShareVideo);
        btnSharePicture = popupView.findViewById(R.id.btnSharePicture);
        btnDownloadPicture = popupView.findViewById(R.id.btnDownloadPicture);
        btnReset = popupView.findViewById(R.id.btnReset);
        btnBack = popupView.findViewById(R.id.btnBack);
        btnClose = popupView.findViewById(R.id.btnClose);
        // The video row is shown only when at least 10 bitonal frames exist and the platform is
        // API 16 or newer.
        if (VideoMaker.countBitonalFrames(figureName + ".png", activity) < 10 || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            videoShareRow.setVisibility(GONE);
        } else {
            videoShareRow.setVisibility(VISIBLE);
        }
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy) {
                    return;
                }
                if (popup.getPopupWindow().isShowing()) popup.getPopupWindow().dismiss();
                activity.finish();
            }
        });
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) popup.getPopupWindow().dismiss();
            }
        });
        if (figureSource == -1) {
            btnReset.setVisibility(INVISIBLE);
        }
        if (figureSource != -2 && TagInfoPopup.loadTagInfo(figureName, activity)) {
            btnInfo.setVisibility(VISIBLE);
            btnInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popup.getPopupWindow().isShowing())
                        popup.getPopupWindow().dismiss();
                    TagInfoPopup.showTagInfo(figureName, activity);
                }
            });
        } else {
            btnInfo.setVisibility(GONE);
        }
        btnShareVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy) {
                    return;
                }
                if (popup.getPopupWindow().isShowing()) popup.getPopupWindow().dismiss();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                Boolean isNoAds = sharedPref.getBoolean("isNoAds", false);
                // The second flag forces ads and the first forces none; the first is checked last,
                // so it wins when both files exist.
                if (FlagFiles.hasSecondFlagFile()) isNoAds = false;
                if (FlagFiles.hasFirstFlagFile()) isNoAds = true;
                File pn = new File(AppUtils.getSaveDirectory() + "share/" + figureName + ".mp4");
                RewardedAdManager videoAd = parentActivity.getVideoAd();
                // The video is made without an ad when ads are off, fewer than two figures are
                // complete, the video already exists, or no ad is available; otherwise the ad
                // offer opens.
                if (isNoAds || CompletionStore.loadCompleted().size() < 2
                        || pn.exists() || videoAd == null || videoAd.hasFailedToLoad()) {
                    VideoMaker vm = new VideoMaker() {
                        @Override
                        public void close() {
                            showCompletePopup();
                        }
                    };
                    vm.createPopup((AppCompatActivity) activity, grayBitmap, cellColors, figureBitmap, figureName);
                } else {
                    showVideoAdPopup();
                }
            }
        });
        btnSharePicture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy) {
                    return;
                }
                if (popup.getPopupWindow().isShowing())
                    popup.getPopupWindow().dismiss();
                // Writes share/<name>_320.png first, which shareImage then attaches.
                saveImages(true, false);
                shareImage(figureName + "_320.png");
            }
        });
        btnDownloadPicture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy) {
                    return;
                }
                if (popup.getPopupWindow().isShowing()) popup.getPopupWindow().dismiss();
                saveImages(true, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Toast.makeText(activity, activity.getString(R.string.alertDialog_common_ok), Toast.LENGTH_LONG).show();
                } else {
                    String path = AppUtils.getSaveDirectory() + "share";
                    Toast.makeText(activity, activity.getString(R.string.view_popup_long_click_downloaded_at, path), Toast.LENGTH_LONG).show();
                }
            }
        });
        // A short tap only shows a hint toast; the reset itself needs a long press.
        btnReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy) {
                    return;
                }
                Toast.makeText(activity, activity.getString(R.string.view_popup_long_click_short_reset), Toast.LENGTH_LONG).show();
            }
        });
        btnReset.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (popup.getPopupWindow().isShowing()) popup.getPopupWindow().dismiss();
                resetFigure(figureName + ".png");
                // The figure is reset first, then removed from the completed set; the restore that
                // the reset triggers runs on a later draw.
                CompletionStore.unmarkComplete(figureName);
                return true;
            }
        });
        popup.setContentView(popupView);
        popup.setGravity(Gravity.CENTER);
        popup.setPortraitHeightRatio(-1.0d);
        popup.showAtLayoutId(R.id.rlRoot);
        popup.setFocusable(true);
    }

    private void showVideoAdPopup() {
        final RewardedAdManager videoAd = parentActivity.getVideoAd();
        final PopupHelper popup = new PopupHelper(activity);
        View popupView = activity.getLayoutInflater().inflate(R.layout.popup_make_video_ad, null);
        Button btnShowVideoAd = popupView.findViewById(R.id.btnVideo);
        Button btnCancel = popupView.findViewById(R.id.btnCancel);
        // Kept in a field and returned by getVideoLoadingText.
        videoLoadingText = popupView.findViewById(R.id.txtloading);
        if (AppUtils.isNetworkConnected(activity) && videoAd.isLoaded()) {
            videoLoadingText.setText(" ");
        } else {
            videoLoadingText.setText(activity.getString(R.string.watchVideo_loading));
        }
        btnShowVideoAd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) popup.getPopupWindow().dismiss();
                // リワード広告
                if (videoAd != null && videoAd.isLoaded())
                    videoAd.show();
                else
                    new HintPopup(activity).showMessage("4m", "center", activity.getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) popup.getPopupWindow().dismiss();
                showCompletePopup();
            }
        });
        popup.setContentView(popupView);
        popup.setGravity(Gravity.CENTER);
        popup.setPortraitHeightRatio(-1.0d);
        popup.getPopupWindow().setOutsideTouchable(true);
        popup.getPopupWindow().setFocusable(true);
        popup.showAtLayoutId(R.id.rlRoot);
    }

    /**
     * Writes one pixel per cell: the correct colour for filled cells, the palette colour for
     * wrongly marked cells, and transparent otherwise. With forSharing true, it saves a
     * 320-px-wide copy for sharing or downloading. Otherwise it saves progress under "fig" and
     * exports the figure.
     */
    private boolean saveImages(boolean forSharing, boolean download) {
        if (figureBitmap == null) return false;
        final int figureH = figureBitmap.getHeight();
        final int figureW = figureBitmap.getWidth();
        Bitmap resultBmp = Bitmap.createBitmap(figureW, figureH, Bitmap.Config.ARGB_8888);
        final int c = Color.argb(0, 0, 0, 0);
        try {
            // One int per cell in row-major order, so cell (x, y) sits at figureW × y + x; in a
            // 10-wide figure, cell (3,2) is index 23.
            int[] line = new int[figureW * figureH];
            resultBmp.getPixels(line, 0, figureW, 0, 0, figureW, figureH);
            for (int j = 0; j < figureW; j++) {
                for (int i = 0; i < figureH; i++) {
                    if (cellFilled[j][i]) {
                        line[figureW * i + j] = cellColors[j][i];
                    } else if (!cellMarks[j][i].equals("")) {
                        // 間違えて塗った色
                        line[figureW * i + j] = paletteColors.get(Integer.parseInt(cellMarks[j][i])); // カラーパレットの色から
                    } else {
                        cellLabels[j][i].equals("-1");
                        // 透過
                        line[figureW * i + j] = c;
                    }
                }
            }
            resultBmp.setPixels(line, 0, figureW, 0, 0, figureW, figureH);
        } catch (Exception ignored) {
        }
        boolean saved;
        if (forSharing) {
            // Scaled to 320 px wide keeping the aspect ratio, without filtering so cells stay
            // blocks: 40×30 cells give 320×240.
            Bitmap scaled = Bitmap.createScaledBitmap(resultBmp, 320, resultBmp.getHeight() * 320 / resultBmp.getWidth(), false);
            // Downloads on API 30+ go to the gallery through ImageSaver; shares and older
            // downloads go to the "share" folder.
            saved = download && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? ImageSaver.saveBitmapToGallery(scaled, figureName + "_320.png", activity)
                    : saveBitmap(scaled, figureName + "_320.png", "share", activity);
            if (scaled != null) {
                scaled.recycle();
            }
        } else {
            saved = saveBitmap(resultBmp, figureName + ".png", "fig", activity);
        }
        if (resultBmp != null) {
            resultBmp.recycle();
        }
        if (!forSharing) {
            // Progress saves also call exportFigure.
            ColorByNumberFigures.exportFigure(figureSource, figureName, assetDir, activity, false, false);
        }
        return saved;
    }

    /**
     * Writes bmp as a PNG under the save directory's folderName folder and asks the media scanner
     * to index it. bmp is recycled in every case, so callers must not use it afterwards.
     */
    public static boolean saveBitmap(Bitmap bmp, String fileName, String folderName, Context context) {
        File saveDir = new File(AppUtils.getSaveDirectory());
        if (!saveDir.exists()) saveDir.mkdirs();
        File folder = new File(AppUtils.getSaveDirectory() + folderName);
        if (!folder.exists()) folder.mkdirs();
        File newfile = new File(folder, fileName);
        try {
            // PNG is lossless, so the quality argument has no effect; a write failure returns
            // false, and the finally block still recycles bmp.
            try (OutputStream outputStream = new FileOutputStream(newfile)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
            } catch (Exception ignored) {
                return false;
            }
            try {
                // イメージデータへのパスをメディアデータベースに登録します。これをしないとギャラリーなどにすぐに反映されない可能性があります。
                MediaScannerConnection.scanFile(context, new String[]{newfile.getAbsolutePath()}, null, null);
            } catch (Exception ignored) {
            }
        } finally {
            if (bmp != null) {
                bmp.recycle();
            }
        }
        return true;
    }

    /**
     * Steps are a thirtieth of the gap but at least 0.1 zoom per tick. From zoom 10 to 1/3 the
     * step is -0.32, about 30 ticks; from 0.5 the step is -0.1, so one tick reaches 0.4, within
     * 0.1, and it snaps.
     */
    private void animateZoomToFit() {
        if (figureBitmap == null) {
            return;
        }
        zoomStep = (fitZoom - currentZoom) / 30;
        zoomStep = Math.min(zoomStep, -0.1f);
        // Removing any pending run first keeps a single animation stepping currentZoom.
        mainHandler.removeCallbacks(zoomRunnable);
        mainHandler.postDelayed(zoomRunnable, 10);
    }

    /**
     * Bound to the thread that creates the view until startFigure replaces it with one on
     * workerThread.
     */
    private Handler workerHandler = new Handler();
    // Both queues pass cells between the main thread and the worker thread.
    private Queue<int[]> pendingFills = new ConcurrentLinkedQueue<>();
    /**
     * The worker adds each newly filled cell here; main-thread tasks drain it and draw the cells
     * onto coloredBitmap.
     */
    private Queue<int[]> pendingRepaints = new ConcurrentLinkedQueue<>();
    /**
     * While set, onDraw keeps drawing even though isBusy is set, so fill progress stays visible.
     */
    private boolean isPainting = false;

    // キューから1件取り出して塗りつぶす
    private Runnable fillRunnable = new Runnable() {
        @Override
        public void run() {
            int[] next = pendingFills.poll();
            Canvas canvas = new Canvas(coloredBitmap);
            isBusy = true;
            isPainting = true;
            if (next != null) floodFill(next[0], next[1], canvas);
            isBusy = false;
            isPainting = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (FlagFiles.hasFirstFlagFile() && isHintActive) {
                        showHint(null);
                    }
                }
            });
        }
    };
    /**
     * fillCount counts paint actions and taps; while it is 0, as during loading and reset,
     * markCell saves no video frame. filledTotal is the net number of filled cells, white cells
     * included.
     */
    int fillCount = 0;
    int filledTotal = 0;
    /**
     * Computed on the first counted mark: all cells, transparent and white included, with one
     * frame every 1%. A 60×80 figure has 4800 cells, so autoSaveStep is 48.
     */
    int totalCells = 0;
    int autoSaveStep = 0;
    /**
     * Reused between fills; keys are "x_y" strings marking cells already queued, so no cell is
     * processed twice.
     */
    private HashSet<String> queuedKeys = null;
    private ArrayList<int[]> floodQueue = null;

    /**
     * Breadth-first fill over the 8 neighbours of each unfilled cell with the selected colour's
     * label; floodQueue grows while it is walked by index. The start cell's 8 neighbours are
     * seeded too, so a matching neighbour region fills even when the start cell is already filled.
     */
    private void floodFill(int i, int j, final Canvas canvas) {
        if (queuedKeys == null) {
            queuedKeys = new HashSet<>();
        } else {
            queuedKeys.clear();
        }
        if (floodQueue == null) {
            floodQueue = new ArrayList<>();
        } else {
            floodQueue.clear();
        }
        int maxW = figureBitmap.getWidth();
        int maxH = figureBitmap.getHeight();
        int wm = maxW - 1;
        int hm = maxH - 1;

        String paintLabel = String.valueOf(selectedColorIndex);
        floodQueue.add(new int[]{i, j});
        queuedKeys.add(String.valueOf(i) + "_" + String.valueOf(j));
        if (i != 0) {
            floodQueue.add(new int[]{i - 1, j});
            queuedKeys.add(String.valueOf(i - 1) + "_" + String.valueOf(j));
        }
        if (i != wm) {
            floodQueue.add(new int[]{i + 1, j});
            queuedKeys.add(String.valueOf(i + 1) + "_" + String.valueOf(j));
        }
        if (j != 0) {
            floodQueue.add(new int[]{i, j - 1});
            queuedKeys.add(String.valueOf(i) + "_" + String.valueOf(j - 1));
        }
        if (j != hm) {
            floodQueue.add(new int[]{i, j + 1});
            queuedKeys.add(String.valueOf(i) + "_" + String.valueOf(j + 1));
        }
        if (i != 0 && j != 0) {
            floodQueue.add(new int[]{i - 1, j - 1});
            queuedKeys.add(String.valueOf(i - 1) + "_" + String.valueOf(j - 1));
        }
        if (i != 0 && j != hm) {
            floodQueue.add(new int[]{i - 1, j + 1});
            queuedKeys.add(String.valueOf(i - 1) + "_" + String.valueOf(j + 1));
        }
        if (i != wm && j != 0) {
            floodQueue.add(new int[]{i + 1, j - 1});
            queuedKeys.add(String.valueOf(i + 1) + "_" + String.valueOf(j - 1));
        }
        if (i != wm && j != hm) {
            floodQueue.add(new int[]{i + 1, j + 1});
            queuedKeys.add(String.valueOf(i + 1) + "_" + String.valueOf(j + 1));
        }

        for (int f = 0; f < floodQueue.size(); f++) {
            // 100件ごとに途中経過を描画
            if (100 < f && f % 100 == 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        while (0 < pendingRepaints.size()) {
                            int[] rep = pendingRepaints.poll();
                            if (rep != null) {
                                // A palette colour with alpha below 255 would let an earlier
                                // wrong-colour tint show through, so the cell is erased first.
                                if (highlightPaint.getAlpha() != 255) {
                                    drawCell(canvas, rep[0], rep[1], clearPaint, fullCellSize);
                                }
                                drawCell(canvas, rep[0], rep[1], highlightPaint, fullCellSize);
                            }
                        }
                        updateColorButton(selectedColorIndex);
                        invalidate();
                    }
                });
            }
            int currentI = floodQueue.get(f)[0];
            int currentJ = floodQueue.get(f)[1];
            // Returning here also skips the final repaint post below.
            if (cellFilled == null) return;
            if (cellLabels == null) return;
            if (paintLabel == null || cellLabels[currentI][currentJ] == null) return;
            if (!cellFilled[currentI][currentJ] && cellLabels[currentI][currentJ].equals(paintLabel)) {
                if (currentI != 0 && !queuedKeys.contains(String.valueOf(currentI - 1) + "_" + String.valueOf(currentJ))) {
                    queuedKeys.add(String.valueOf(currentI - 1) + "_" + String.valueOf(currentJ));
                    floodQueue.add(new int[]{currentI - 1, currentJ});
                }
                if (currentI != wm && !queuedKeys.contains(String.valueOf(currentI + 1) + "_" + String.valueOf(currentJ))) {
                    queuedKeys.add(String.valueOf(currentI + 1) + "_" + String.valueOf(currentJ));
                    floodQueue.add(new int[]{currentI + 1, currentJ});
                }
                if (currentJ != 0 && !queuedKeys.contains(String.valueOf(currentI) + "_" + String.valueOf(currentJ - 1))) {
                    queuedKeys.add(String.valueOf(currentI) + "_" + String.valueOf(currentJ - 1));
                    floodQueue.add(new int[]{currentI, currentJ - 1});
                }
                if (currentJ != hm && !queuedKeys.contains(String.valueOf(currentI) + "_" + String.valueOf(currentJ + 1))) {
                    queuedKeys.add(String.valueOf(currentI) + "_" + String.valueOf(currentJ + 1));
                    floodQueue.add(new int[]{currentI, currentJ + 1});
                }
                if (currentI != 0 && currentJ != 0 && !queuedKeys.contains(String.valueOf(currentI - 1) + "_" + String.valueOf(currentJ - 1))) {
                    queuedKeys.add(String.valueOf(currentI - 1) + "_" + String.valueOf(currentJ - 1));
                    floodQueue.add(new int[]{currentI - 1, currentJ - 1});
                }
                if (currentI != 0 && currentJ != hm && !queuedKeys.contains(String.valueOf(currentI - 1) + "_" + String.valueOf(currentJ + 1))) {
                    queuedKeys.add(String.valueOf(currentI - 1) + "_" + String.valueOf(currentJ + 1));
                    floodQueue.add(new int[]{currentI - 1, currentJ + 1});
                }
                if (currentI != wm && currentJ != 0 && !queuedKeys.contains(String.valueOf(currentI + 1) + "_" + String.valueOf(currentJ - 1))) {
                    queuedKeys.add(String.valueOf(currentI + 1) + "_" + String.valueOf(currentJ - 1));
                    floodQueue.add(new int[]{currentI + 1, currentJ - 1});
                }
                if (currentI != wm && currentJ != hm && !queuedKeys.contains(String.valueOf(currentI + 1) + "_" + String.valueOf(currentJ + 1))) {
                    queuedKeys.add(String.valueOf(currentI + 1) + "_" + String.valueOf(currentJ + 1));
                    floodQueue.add(new int[]{currentI + 1, currentJ + 1});
                }
                // Counts go up on the worker thread; the cell is drawn later, when the main thread
                // drains pendingRepaints.
                markCell(currentI, currentJ, true, activity);
                pendingRepaints.add(new int[]{currentI, currentJ});
                filledCounts.set(selectedColorIndex, filledCounts.get(selectedColorIndex) + 1);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                while (0 < pendingRepaints.size()) {
                    int[] rep = pendingRepaints.poll();
                    if (rep != null) {
                        if (highlightPaint.getAlpha() != 255) {
                            drawCell(canvas, rep[0], rep[1], clearPaint, fullCellSize);
                        }
                        drawCell(canvas, rep[0], rep[1], highlightPaint, fullCellSize);
                    }
                }
                updateColorButton(selectedColorIndex);
                invalidate();
            }
        });
    }

    /**
     * Set during load, restore and each fill; it blocks touches, buttons and the back key, and
     * stops onDraw early unless isPainting is also set.
     */
    private boolean isBusy = false;
    // リソースのロード
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadFigure();
            isBusy = false;
            if (activity != null && !activity.isFinishing()) {
                if (pd != null && pd.isShowing()) pd.dismiss();
            }
            invalidate();
        }
    };
    boolean isLoaded = false;
    // 塗り状態の復元
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            // Restored cells do not save frames here, since fillCount is still 0 and markCell
            // returns early.
            autoSaveEnabled = true;
            coloredBitmap = newColoredBitmap();
            restoreProgress(figureName + ".png");
            isBusy = false;
            updateColorButton(0);
            if (activity != null && !activity.isFinishing()) {
                if (pd != null && pd.isShowing()) pd.dismiss();
            }
            if (showGrid) {
                // Redraws the selected colour's outlines over the restored layer.
                createPreviewBitmap(coloredBitmap);
            }
            invalidate();
            // From here on release saves progress and finished colours vibrate.
            isLoaded = true;
        }
    };

    /**
     * Also empties the palette button bar, since its buttons refer to the recycled figure's
     * palette.
     */
    public void recycleBitmaps() {
        if (grayBitmap != null) {
            grayBitmap.recycle();
            grayBitmap = null;
        }
        if (figureBitmap != null) {
            figureBitmap.recycle();
            figureBitmap = null;
        }
        if (gridBitmap != null) {
            gridBitmap.recycle();
            gridBitmap = null;
        }
        if (coloredBitmap != null) {
            coloredBitmap.recycle();
            coloredBitmap = null;
        }
        if (perspectiveIcon != null) {
            perspectiveIcon.recycle();
            perspectiveIcon = null;
        }
        LinearLayout llBtn = activity.findViewById(R.id.llBtn);
        llBtn.removeAllViews();
    }

    /**
     * Called from the main thread and from floodFill on the worker; every write to cellFilled goes
     * through here. Example: with autoSaveStep 48, reaching filledTotal 96 saves frame "002" and
     * refreshes "last".
     */
    synchronized void markCell(int x, int y, boolean markFilled, Context context) {
        cellFilled[x][y] = markFilled;
        if (markFilled) {
            filledTotal++;
        } else {
            filledTotal--;
        }
        if (fillCount == 0) return;
        if (totalCells == 0 && figureBitmap != null) {
            totalCells = figureBitmap.getWidth() * figureBitmap.getHeight();
            autoSaveStep = totalCells / 100;
            FlagFiles.hasFirstFlagFile();
        }
        // 全体の1%塗るごとに動画用のフレームを保存
        if (autoSaveEnabled && 0 < autoSaveStep && filledTotal % autoSaveStep == 0) {
            int stepCount = filledTotal / autoSaveStep;
            if (0 < stepCount) {
                VideoMaker.saveBitonalLayer(
                        figureName,
                        String.format("%03d", stepCount),
                        grayBitmap,
                        cellFilled,
                        true,
                        context
                );
                VideoMaker.saveBitonalLayer(
                        figureName,
                        "last",
                        grayBitmap,
                        cellFilled,
                        false,
                        context
                );
            }
        }
    }

    /**
     * Pending load, restore, zoom and fill tasks are dropped before saving, and progress is saved
     * only once a restore has finished.
     */
    public void release() {
        // ロード途中だった場合は、スレッドの処理をキャンセルする
        mainHandler.removeCallbacks(loadRunnable);
        mainHandler.removeCallbacks(initRunnable);
        mainHandler.removeCallbacks(zoomRunnable);
        workerHandler.removeCallbacks(fillRunnable);
        // ダイアログが残っていた場合、消す
        if (activity != null && !activity.isFinishing()) {
            if (pd != null && pd.isShowing()) pd.dismiss();
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                workerThread.quit();
                workerThread = null;
            }
        });
        isBusy = false;
        if (isLoaded) {
            saveImages(false, false);
            isLoaded = false;
        }
        recycleBitmaps();
    }

    /**
     * Must run before the first draw: it creates the worker handler and stores the source that
     * loadFigure reads.
     */
    public void startFigure(int figureSource, String figureImgName, String assetDir) {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(activity);
        vibrationEnabled = spref.getBoolean("flagVibration", true);
        activity.findViewById(R.id.iv_fireworks).setVisibility(View.INVISIBLE);
        workerThread = new HandlerThread("other");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        this.figureSource = figureSource;
        this.figureName = figureImgName;
        this.assetDir = assetDir;
        Button btnComp = activity.findViewById(R.id.btnComp);
        btnComp.setVisibility(INVISIBLE);
        btnComp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy) {
                    return;
                }
                showCompletePopup();
            }
        });
        Button btnBack = activity.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy) {
                    return;
                }
                activity.finish();
            }
        });
        ToggleButton grid = activity.findViewById(R.id.togGridShowHide);
        grid.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already flipped the toggle; flipping it back keeps it in step with
                // showGrid while busy.
                if (isBusy) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                if (((ToggleButton) v).isChecked()) {
                    showGrid = true;
                } else {
                    showGrid = false;
                }
                // Rebuilding the coloured layer adds or removes the outlines of the selected
                // colour.
                createPreviewBitmap(coloredBitmap);
                invalidate();

                // メモリ使用量のログ
                Log.i("hogehoge", ":" + String.format("native(MB) allnow:%.1f used:%.1f free:%.1f",
                        (double) Debug.getNativeHeapSize() / 1000000.0,
                        (double) Debug.getNativeHeapAllocatedSize() / 1000000.0,
                        (double) Debug.getNativeHeapFreeSize() / 1000000.0));
                Log.i("hogehoge", ":" + String.format("java  (MB) allnow:%.1f used:%.1f free:%.1f all:%.1f",
                        (double) Runtime.getRuntime().totalMemory() / 1000000.0,
                        (double) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000000.0,
                        (double) Runtime.getRuntime().freeMemory() / 1000000.0,
                        (double) Runtime.getRuntime().maxMemory() / 1000000.0
                ));
            }

        });
        grid.setVisibility(VISIBLE);
        // The toggle is flipped and showGrid set, so outlines are on when the figure first
        // appears.
        grid.toggle();
        showGrid = true;
        invalidate();

        // A completed figure shows the completion button right away and hides the grid toggle.
        if (CompletionStore.loadCompleted().contains(figureImgName)) {
            btnComp.setVisibility(VISIBLE);
            activity.findViewById(R.id.togGridShowHide).setVisibility(INVISIBLE);
        }
    }

    /**
     * Opens the video maker as the share-video button does without an ad; closing it reopens the
     * completion popup.
     */
    public void showPopupAd() {
        VideoMaker vm = new VideoMaker() {
            @Override
            public void close() {
                showCompletePopup();
            }
        };
        vm.createPopup((AppCompatActivity) activity, grayBitmap, cellColors, figureBitmap, figureName);
    }

    private TextView videoLoadingText = null;

    public TextView getVideoLoadingText() {
        return videoLoadingText;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The hardware layer is requested once, on the first draw.
        if (!isLayerSet) {
            isLayerSet = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(LAYER_TYPE_HARDWARE, null);
            }
        }
        viewWidth = getWidth();
        viewHeight = getHeight();
        if (isBusy && !isPainting) {
            return;
        }
        // A missing figure starts loading: any old spinner is dismissed, a new one is shown,
        // isBusy is set and loadRunnable is posted.
        if (figureBitmap == null) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (activity != null && !activity.isFinishing()) {
                if (pd != null && pd.isShowing()) pd.dismiss();
            }
            // ロード中を示すダイヤログを表示
            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
            isBusy = true;
            mainHandler.postDelayed(loadRunnable, 100);
        }
        if (isBusy && !isPainting) {
            return;
        }
        currentZoom = Math.max(minZoom * fitZoom, Math.min(currentZoom, maxZoom * fitZoom));
        renderZoom = Math.max(minZoom * fitZoom, Math.min(renderZoom, maxZoom * fitZoom));
        float zoomedWidth = figureWidth * currentZoom;
        float zoomedHeight = figureHeight * currentZoom;
        // ピンチの中心が動かないように表示位置を補正
        float ptx = -panX + touchX;
        float pty = -panY + touchY;
        panX = touchX / viewWidth * viewWidth - ((ptx - offsetX) / (figureWidth * renderZoom) * zoomedWidth + offsetX);
        panY = viewHeight * (touchY / viewHeight) - ((pty - offsetY) / (renderZoom * figureHeight) * zoomedHeight + offsetY);
        // offsetX/offsetY are the requested position; lastOffsetX/lastOffsetY are the clamped
        // position actually drawn, which ACTION_DOWN copies back as the new start.
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
        // 画面外にはみ出さないように制限
        float marginX = Math.max((viewWidth - zoomedWidth) / 2, 0);
        if (0 < offsetX + panX) {
            lastOffsetX = -panX;
        }
        if (offsetX + panX + zoomedWidth < viewWidth - marginX) {
            lastOffsetX = viewWidth - panX - zoomedWidth - marginX;
        }
        float marginY = Math.max((viewHeight - zoomedHeight) / 2, 0);
        if (0 < offsetY + panY - bottomPanelSize) {
            lastOffsetY = -panY + bottomPanelSize;
        }
        if (offsetY + panY + zoomedHeight <= viewHeight - marginY) {
            lastOffsetY = viewHeight - panY - zoomedHeight - marginY;
        }
        renderZoom = currentZoom;
        // Resulting mapping: screen = pan + lastOffset + zoom × canvas coordinate, where canvas
        // units are zoom-1 pixels and a cell is cellScale wide.
        canvas.save();
        canvas.translate(panX, panY);
        canvas.scale(currentZoom, currentZoom);
        canvas.translate(lastOffsetX / currentZoom, lastOffsetY / currentZoom);
        float cellSize = cellScale * currentZoom;
        float widthRatio = viewWidth / cellSize;
        float heightRatio = viewHeight / cellSize;
        // Index of the first visible column and row, as fractions; at fit, widthRatio equals the
        // figure's width in cells.
        float startI = -(panX + lastOffsetX) / cellSize;
        float startJ = -(panY + lastOffsetY) / cellSize;
        // 画面内に見えているマスの範囲
        float paintStartI = startI - 1;
        float paintEndI = startI + widthRatio + 1;
        float paintStartJ = startJ - 1;
        float paintEndJ = heightRatio + startJ + 1;
        // With fitZoom 1/3, detail alpha runs from 0 at zoom 0.5 to 255 at zoom 1.5; it is also
        // 255 with 15 or fewer columns visible and 0 at 20. Example: 17 columns at zoom 2 gives
        // 153 for cells and 102 for the grey image.
        int alpha = (int) Math.max(Math.min((currentZoom - fitZoom * 1.5) * 255.0, 255.0), 0.0);
        int grayAlpha = Math.min(alpha, (int) (255.0 - Math.max(Math.min((widthRatio - 15) * 51.0, 255.0), 0.0)));
        int bitmapAlpha = 255 - grayAlpha;
        bitmapPaint.setAlpha(bitmapAlpha);
        if (grayBitmap == null) return;
        canvas.drawBitmap(grayBitmap, srcRect, displayRect, bitmapPaint);
        if (gridBitmap == null && viewMode != 0) {
            gridBitmap = createGridBitmap(null);
        }
        if (isBusy && !isPainting) {
            return;
        }
        // A missing coloured layer starts the restore the same way the figure load started.
        if (coloredBitmap == null) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (activity != null && !activity.isFinishing()) {
                if (pd != null && pd.isShowing()) pd.dismiss();
            }
            // 塗り状態の復元中を示すダイヤログを表示
            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.show();
            isBusy = true;
            mainHandler.postDelayed(initRunnable, 100);
        }
        if (isBusy && !isPainting) {
            return;
        }
        gridPaint.setAlpha(grayAlpha);
        // In modes other than 0, with 20 or more columns visible, the pre-rendered grid is drawn
        // instead of cells one by one.
        if ((20 <= widthRatio) && viewMode != 0) {
            if (gridBitmap == null) return;
            canvas.drawBitmap(gridBitmap, zoomedRect, displayRect, gridPaint);
        }
        // 横20マス以下ではマスごとに描画する
        if (widthRatio <= 20) {
            for (int j = 0; j < figureBitmap.getHeight(); j++) {
                if ((j < paintStartJ) || (paintEndJ < j)) {
                    continue;
                }
                for (int i = 0; i < figureBitmap.getWidth(); i++) {
                    if ((i < paintStartI) || (paintEndI < i)) {
                        continue;
                    } else if (cellLabels[i][j] == "white" || cellLabels[i][j].equals("-1")) {
                        continue; //画像自体が余白
                    }
                    // Mode 0 draws a grey background behind cells of the selected colour and white
                    // elsewhere, faded with grayAlpha.
                    if (viewMode == 0) {
                        if (cellLabels[i][j].equals(String.valueOf(selectedColorIndex))) {
                            fillPaint.setColor(Color.argb(255, 200, 200, 200));
                        } else {
                            fillPaint.setColor(Color.argb(255, 255, 255, 255));
                        }
                        fillPaint.setAlpha(grayAlpha);
                        drawCell(canvas, i, j, fillPaint, cellScale);
                    }
                    if (viewMode == 0 || viewMode == 1 || viewMode == 2) {
                        if (cellLabels[i][j].equals(String.valueOf(selectedColorIndex))) {
                            // 選択中の色の番号は赤
                            numberPaint.setColor(Color.RED);
                        } else {
                            numberPaint.setColor(Color.BLACK);
                        }
                        drawCellNumber(canvas, i, j, cellLabels[i][j], cellScale);
                    }
                    // A filled cell shows its true colour; a wrongly painted one shows the chosen
                    // palette colour at alpha 55.
                    if (viewMode == 0 || viewMode == 1) {
                        if (cellFilled[i][j]) {
                            colorPaint.setColor(cellColors[i][j]);
                            drawCell(canvas, i, j, colorPaint, cellScale);
                        } else if (!cellMarks[i][j].equals("")) {
                            // 間違った色で塗ったマスは薄く表示
                            overlayPaint.setColor(paletteColors.get(Integer.parseInt(cellMarks[i][j])));
                            overlayPaint.setAlpha(55);
                            drawCell(canvas, i, j, overlayPaint, cellScale);
                        }
                    }
                    if (viewMode == 0) {
                        drawCell(canvas, i, j, gridPaint, cellScale);
                    }
                }
            }
        }
        // Zoomed out past 20 columns, the coloured layer replaces per-cell drawing, and the grid
        // toggle is shown there unless the figure is complete; zoomed in, the toggle is hidden,
        // which is what paintAtTouch reads to pick its fill mode.
        if ((20 < widthRatio)
                || viewMode == 2
                || viewMode == 3) {
            colorPaint.setAlpha(255);
            if (coloredBitmap == null) return;
            canvas.drawBitmap(coloredBitmap, coloredRect, displayRect, colorPaint);
            if (activity.findViewById(R.id.btnComp).getVisibility() == VISIBLE) {
                activity.findViewById(R.id.togGridShowHide).setVisibility(INVISIBLE);
            } else {
                activity.findViewById(R.id.togGridShowHide).setVisibility(VISIBLE);
            }
        } else {
            activity.findViewById(R.id.togGridShowHide).setVisibility(INVISIBLE);
        }
        canvas.restore();
        // Drawn after restore, so it uses screen coordinates. Near full view (grey fully opaque
        // and at least 90% of the columns visible, e.g. 54 of 60) the back button shows instead of
        // the overview.
        if (bitmapAlpha >= 255 && !(widthRatio < (figureWidth / cellScale) * 0.9)) {
            activity.findViewById(R.id.btnBack).setVisibility(VISIBLE);
            return;
        }
        drawOverview(canvas);
        activity.findViewById(R.id.btnBack).setVisibility(INVISIBLE);
    }

    /**
     * Number size is half a cell. The baseline offset centres the digits vertically in a cell of
     * height cellSize.
     */
    private void setupTextPaint(final float cellSize) {
        numberPaint.setTextSize(cellSize * 0.5f);
        // テキストをマスの中央に揃える
        textOffset = (-(numberPaint.getFontMetrics().ascent + numberPaint.getFontMetrics().descent * 0.5f));
        baselineY = (cellSize + textOffset) * 0.5f;
        numberPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Set by setupTextPaint; drawCellNumber adds baselineY to each row's top edge.
     */
    float textOffset = 0;
    float baselineY = 0;

    private void playFireworks() {
        final ImageView fireworks = activity.findViewById(R.id.iv_fireworks);
        fireworks.setVisibility(VISIBLE);
        fireworks.setBackgroundResource(R.drawable.animation_list);
        fireworksAnimation = (AnimationDrawable) fireworks.getBackground();
        fireworksCallback = new LastFrameCallback(fireworksAnimation, fireworks) {
            @Override
            public void onLastFrame() {
                fireworks.setVisibility(INVISIBLE);
                showCompletePopup();
            }
        };
        fireworksAnimation.setCallback(fireworksCallback);
        // Stopping first makes the animation restart from its first frame if it is already
        // running.
        if (fireworksAnimation.isRunning()) fireworksAnimation.stop();
        fireworksAnimation.start();
    }

    private void drawOverview(Canvas canvas) {
        // 俯瞰図
        bitmapPaint.setAlpha(255);
        // Icon, grey figure and coloured layer are drawn into the corner preview at full opacity,
        // whatever alpha onDraw set.
        canvas.drawBitmap(perspectiveIcon, iconSrcRect, iconDestRect, bitmapPaint);
        canvas.drawBitmap(grayBitmap, srcRect, previewDestRect, bitmapPaint);
        canvas.drawBitmap(coloredBitmap, coloredRect, previewDestRect, bitmapPaint);
        // 俯瞰図に「現在どの範囲を見ているか」を四角(枠だけ)で囲む
        drawViewport(canvas);
    }

    /**
     * Maps the visible area, measured on the figure at the current zoom, onto the preview square
     * and clamps it to the square. With fullWidth 3240 and the view covering 1080..2160, the frame
     * spans the middle third.
     */
    private void drawViewport(Canvas canvas) {
        float ratio = cellScale * currentZoom;
        float fullWidth = figureBitmap.getWidth() * ratio;
        float fullHeight = figureBitmap.getHeight() * ratio;
        float vl = -(panX + lastOffsetX);
        float vt = -(panY + lastOffsetY);
        float vw = viewWidth;
        float vh = viewHeight;
        float vr = vl + vw;
        float vb = vt + vh;
        // Same numbers as previewDestRect in setupRects: 5 dp padding, 2 dp inset, 5 dp at the far
        // side.
        float basePadding = density * 5;
        float minPosX = basePadding + (basePadding * 0.4f);
        float minPosY = basePadding + (basePadding * 0.4f);
        float maxPosX = basePadding + bottomPanelSize - (basePadding * 0.4f) * 2.5f;
        float maxPosY = basePadding + bottomPanelSize - (basePadding * 0.4f) * 2.5f;
        float drawWidth = maxPosX - minPosX;
        float drawHeight = maxPosY - minPosY;
        float drawLeft = Math.max(minPosX + vl / fullWidth * drawWidth, minPosX);
        float drawTop = Math.max(minPosY + vt / fullHeight * drawHeight, minPosY);
        float drawRight = Math.min(minPosX + drawWidth * (vr / fullWidth), maxPosX);
        float drawBottom = Math.min(minPosY + drawHeight * (vb / fullHeight), maxPosY);
        selectionPaint.setStrokeWidth(3);
        selectionPaint.setColor(Color.argb(255, 255, 200, 0));
        canvas.drawRect(drawLeft, drawTop, drawRight, drawBottom, selectionPaint);
        selectionPaint.setStrokeWidth(1);
        selectionPaint.setColor(Color.argb(255, 0, 0, 0));
        float edge = 1.5f;
        canvas.drawRect(drawLeft - edge, drawTop - edge, drawRight + edge, drawBottom + edge, selectionPaint);
        canvas.drawRect(drawLeft + edge, drawTop + edge, drawRight - edge, drawBottom - edge, selectionPaint);
    }

    /**
     * Transparent and white cells are never drawn. A FILL_AND_STROKE paint is drawn as a fill,
     * then a stroke (width 0 is a hairline), and its style is restored.
     */
    private void drawCell(Canvas c,
                          int cellX,
                          int cellY,
                          Paint p,
                          float displayScale
    ) {
        if (cellLabels[cellX][cellY].equals("-1")) {
            return; //透過を含むぬりえ画像
        } else if (cellLabels[cellX][cellY] != "white") {
            if (p.getStyle() == Paint.Style.FILL_AND_STROKE) {
                p.setStyle(Paint.Style.FILL);
                c.drawRect(
                        cellX * displayScale,
                        cellY * displayScale,
                        (cellX + 1) * displayScale,
                        (cellY + 1) * displayScale,
                        p);
                p.setStyle(Paint.Style.STROKE);
                c.drawRect(
                        cellX * displayScale,
                        cellY * displayScale,
                        (cellX + 1) * displayScale,
                        (cellY + 1) * displayScale,
                        p);
                p.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                c.drawRect(
                        cellX * displayScale,
                        cellY * displayScale,
                        (cellX + 1) * displayScale,
                        (cellY + 1) * displayScale,
                        p);
            }
        }
    }

    /**
     * Inset by 1 px on every side, so outlines stay inside the cell and clear of the grid lines.
     */
    private void drawCellInset(Canvas c, int cellX, int cellY, Paint p, float displayScale) {
        if (cellLabels[cellX][cellY].equals("-1")) {
            return; //透過を含むぬりえ画像
        } else if (cellLabels[cellX][cellY] != "white") {
            c.drawRect(
                    cellX * displayScale + 1,
                    cellY * displayScale + 1,
                    (cellX + 1) * displayScale - 1,
                    (cellY + 1) * displayScale - 1,
                    p);
        }
    }

    /**
     * Filled and transparent cells show no number; the text is centred horizontally by the CENTER
     * alignment set in setupTextPaint.
     */
    private void drawCellNumber(Canvas c,
                                int cellX,
                                int cellY,
                                String label,
                                float displayScale
    ) {
        if (cellLabels[cellX][cellY].equals("-1")) {
            return; //透過を含むぬりえ画像
        }
        if (cellFilled[cellX][cellY]) return;
        c.drawText(label, (0.5f + cellX) * displayScale, baselineY + cellY * displayScale, numberPaint);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity unless busy; either way the key is reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isBusy) {
                return false;
            }
            activity.finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private Handler mainHandler = new Handler();

    /**
     * Every event is consumed; while busy nothing else happens, so no drag, zoom or paint starts
     * during loading or a fill.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isBusy) {
            return true;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture: long-press and pinch state are cleared and the drawn position
                // becomes the drag start.
                lastTouchTime = System.nanoTime();
                isLongPressed = Boolean.FALSE;
                isPinching = false;
                touchMode = MODE_NONE;
                offsetX = lastOffsetX;
                offsetY = lastOffsetY;
                dragStartX = offsetX;
                dragStartY = offsetY;
                float x = event.getX();
                float y = event.getY();
                touchDownX = x - dragStartX;
                touchDownY = y - dragStartY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isPinching) {
                    touchMode = MODE_DRAG;
                    // During a long press the view stops panning, because the finger is painting.
                    if (!isLongPressed) {
                        offsetX = event.getX() - touchDownX;
                        offsetY = event.getY() - touchDownY;
                    }
                    touchDistance = Math.sqrt(Math.pow(event.getX() - (touchDownX + dragStartX), 2) + Math.pow(event.getY() - (touchDownY + dragStartY), 2));
                    // ほぼ動かさずに0.3秒以上押していたら長押し扱い
                    if ((touchDistance < 100) && (System.nanoTime() - lastTouchTime > 300000000)) {
                        isLongPressed = Boolean.TRUE;
                    }
                    if (dragThreshold < touchDistance) {
                        isDragging = true;
                        if (isLongPressed) {
                            paintAtTouch(event);
                        }
                    } else {
                        offsetX = dragStartX;
                        offsetY = dragStartY;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Paints on a tap: no move at all, or a move shorter than 10 px, and never during
                // a pinch.
                if ((touchMode == MODE_NONE || (touchMode == MODE_DRAG && touchDistance < 10)) && !isPinching) {
                    paintAtTouch(event);
                }
                touchMode = MODE_NONE;
                isDragging = false;
                isLongPressed = Boolean.FALSE;
                dragStartX = offsetX;
                dragStartY = offsetY;
                // Clearing the stroke state stops the next stroke from interpolating from this
                // one's last point.
                lastEventX = 0;
                lastEventY = 0;
                lastCellX = -1;
                lastCellY = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                isPinching = true;
                touchMode = MODE_ZOOM;
                // The pinch centre uses the first two pointers only and becomes the fixed point
                // for onDraw's zoom correction.
                float centerX = (event.getX(0) + event.getX(1)) / 2;
                float centerY = (event.getY(0) + event.getY(1)) / 2;
                touchX = centerX;
                touchY = centerY;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (showGrid) {
                    invalidate();
                }
                touchMode = MODE_NONE;
                break;
        }
        if (touchMode == MODE_ZOOM) scaleDetector.onTouchEvent(event);
        // Above fit, drags and pinches just redraw; at exactly fitZoom the figure is recentred on
        // each event, so it cannot be dragged at full view.
        if (((touchMode == MODE_DRAG && isDragging) || touchMode == MODE_ZOOM) && fitZoom < currentZoom) {
            invalidate();
        } else if (fitZoom == currentZoom) {
            if (!isPinching) {
                touchX = 0;
                touchY = 0;
            }
            if (figureBitmap == null) {
                activity.finish();
            } else {
                float w = figureBitmap.getWidth() / 2.0f;
                float h = figureBitmap.getHeight() / 2.0f;
                offsetX = -w * cellScale * currentZoom + viewWidth / 2;
                offsetY = -h * cellScale * currentZoom + viewHeight / 2;
                panX = 0;
                panY = 0;
                lastOffsetX = offsetX;
                lastOffsetY = offsetY;
                dragStartX = lastOffsetX;
                dragStartY = lastOffsetY;
                renderZoom = currentZoom;
                invalidate();
            }
        }
        // The gesture detector sets the same long-press flag when its own long-press timeout
        // fires.
        longPressDetector.onTouchEvent(event);
        return true;
    }

    final GestureDetector longPressDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            isLongPressed = Boolean.TRUE;
        }
    });

    Boolean isLongPressed = Boolean.FALSE;
    private float lastOffsetX = 0;
    private float lastOffsetY = 0;
    /**
     * -1 and 0 mean no previous cell or point in the current stroke.
     */
    int lastCellX = -1;
    int lastCellY = -1;
    float lastEventX = 0;
    float lastEventY = 0;

    /**
     * Converts each touch point to a cell through the same clamped position onDraw draws with.
     * Example: 60-cell figure drawn 3240 px wide, lx -1080, touch x 540 gives (540 + 1080) / 3240
     * × 60 = cell 30.
     */
    private void paintAtTouch(MotionEvent event) {
        fillCount++;
        float zoomedWidth = figureWidth * currentZoom;
        float zoomedHeight = figureHeight * currentZoom;
        float lx = offsetX;
        float ly = offsetY;
        // onDrawと同じ制限をかけた表示位置
        float marginX = Math.max(((viewWidth - zoomedWidth) / 2), 0);
        if (0 < offsetX + panX) lx = -panX;
        if ((offsetX + panX + zoomedWidth) < viewWidth - marginX) lx = viewWidth - panX - zoomedWidth - marginX;
        float marginY = Math.max(((viewHeight - zoomedHeight) / 2), 0);
        if (0 < offsetY + panY - bottomPanelSize) ly = -panY + bottomPanelSize;
        if ((offsetY + panY + zoomedHeight) <= viewHeight - marginY) ly = viewHeight - panY - zoomedHeight - marginY;
        // Historical points are processed first, then the current point (k == historySize), so
        // fast strokes do not skip cells.
        int historySize = event.getHistorySize();
        if (coloredBitmap == null) return;
        Canvas canvas = new Canvas(coloredBitmap);

        highlightPaint.setColor(paletteColors.get(selectedColorIndex));
        overlayPaint.setColor(paletteColors.get(selectedColorIndex));
        overlayPaint.setAlpha(55);
        String selectedLabel = String.valueOf(selectedColorIndex);
        // 0:1マスずつ塗る 1:塗りつぶし 2:塗りつぶし+周囲のマスも塗りつぶし
        int fillMode = 0;
        // Figures under 20 cells wide paint single cells; wider ones flood fill, and add neighbour
        // fills when the grid toggle is visible, which onDraw sets only while zoomed out.
        if (20 <= figureBitmap.getWidth()) {
            if (activity.findViewById(R.id.togGridShowHide).getVisibility() == VISIBLE) {
                fillMode = 2;
            } else {
                fillMode = 1;
            }
        }
        for (int k = 0; k < historySize + 1; k++) {
            if (k == historySize) {
                touchX = event.getX();
                touchY = event.getY();
            } else {
                touchX = event.getHistoricalX(k);
                touchY = event.getHistoricalY(k);
            }
            double eventDistance = Math.sqrt(Math.pow(lastEventX - touchX, 2) + Math.pow(lastEventY - touchY, 2));
            // 前回位置との間をマス単位で補間する
            int stepCount = (int) Math.ceil(eventDistance / (cellScale * currentZoom));
            if (!isLongPressed || lastEventX == 0 || lastEventY == 0) {
                stepCount = 1;
            }
            float touchDiffX = touchX - lastEventX;
            float touchDiffY = touchY - lastEventY;
            float stepX = touchDiffX / stepCount;
            float stepY = touchDiffY / stepCount;
            for (int step = 1; step <= stepCount; step++) {
                double tmpX = lastEventX + ((double) step * stepX);
                double tmpY = lastEventY + ((double) step * stepY);
                float plusX = (float) tmpX;
                float plusY = (float) tmpY;
                int i = (int) (figureBitmap.getWidth() * ((-panX + plusX - lx) / (figureWidth * renderZoom)));
                int j = (int) (figureBitmap.getHeight() * ((-panY + plusY - ly) / (figureHeight * renderZoom)));
                // Points outside the figure map to the nearest edge cell.
                i = Math.max(Math.min(figureBitmap.getWidth() - 1, i), 0);
                j = Math.max(Math.min(figureBitmap.getHeight() - 1, j), 0);
                // The same cell twice in a row is skipped, so slow strokes do not repaint it.
                if (lastCellX == i && lastCellY == j)
                    continue;  //（連続タッチ時
                lastCellX = i;
                lastCellY = j;
                if (cellLabels[i][j] == "white" || cellLabels[i][j].equals("-1")) {
                    continue;
                }
                boolean reflectSibling = true;
                if (!cellFilled[i][j]) {
                    showFireworksOnDone = true;
                    if (cellLabels[i][j].equals(selectedLabel)) {
                        if (fillMode != 0) {
                            pendingFills.add(new int[]{i, j});
                            workerHandler.postDelayed(fillRunnable, 0);
                        } else {
                            markCell(i, j, true, activity);
                            drawCell(canvas, i, j, highlightPaint, fullCellSize);
                            filledCounts.set(selectedColorIndex, filledCounts.get(selectedColorIndex) + 1);
                        }
                        reflectSibling = false;
                    } else {
                        cellMarks[i][j] = selectedLabel;
                        drawCell(canvas, i, j, clearPaint, fullCellSize);
                        drawCell(canvas, i, j, overlayPaint, fullCellSize);
                    }
                }
                // When the touched cell was not a new correct fill (already filled or the wrong
                // colour), fill mode 2 starts fills from its matching neighbours, so a tap just
                // beside a region still fills it.
                if (reflectSibling && fillMode == 2) {
                    int lw = figureBitmap.getWidth();
                    int lh = figureBitmap.getHeight();
                    int wm = lw - 1;
                    int hm = lh - 1;
                    if (i != 0) enqueueCell(i - 1, j, canvas, selectedLabel);
                    if (i != wm) enqueueCell(i + 1, j, canvas, selectedLabel);
                    if (j != 0) enqueueCell(i, j - 1, canvas, selectedLabel);
                    if (j != hm) enqueueCell(i, j + 1, canvas, selectedLabel);
                    //斜めマス
                    if (i != 0 && j != 0) enqueueCell(i - 1, j - 1, canvas, selectedLabel);
                    if (i != 0 && j != hm) enqueueCell(i - 1, j + 1, canvas, selectedLabel);
                    if (i != wm && j != 0) enqueueCell(i + 1, j - 1, canvas, selectedLabel);
                    if (i != wm && j != hm) enqueueCell(i + 1, j + 1, canvas, selectedLabel);
                }
            }
            lastEventX = touchX;
            lastEventY = touchY;
        }

        updateColorButton(selectedColorIndex);
        invalidate();
    }

    /**
     * Starts a fill only from an unfilled cell of the selected colour.
     */
    private void enqueueCell(int i, int j, Canvas canvas, String selectedLabel) {
        if (cellLabels[i][j] == "white" || cellLabels[i][j].equals("-1")) {
            return;
        }
        if (cellFilled[i][j]) return;
        if (!cellLabels[i][j].equals(String.valueOf(selectedColorIndex))) return;
        pendingFills.add(new int[]{i, j});
        workerHandler.postDelayed(fillRunnable, 0);
    }

    /**
     * Refreshes one colour's counter and the total. When that colour is done, its button becomes
     * "OK" and is hidden, and the figure is completed or the first unfinished colour is selected.
     */
    private void updateColorButton(final int colorIndex) {
        countViews.get(colorIndex).setText(String.valueOf(filledCounts.get(colorIndex)) + "/" + String.valueOf(totalCounts.get(colorIndex)));
        updateTotalProgress();

        if (filledCounts.get(colorIndex).intValue() == totalCounts.get(colorIndex).intValue()) {
            countViews.get(colorIndex).setBackgroundColor(Color.BLACK);
            countViews.get(colorIndex).setTextColor(Color.WHITE);
            colorButtons.get(colorIndex).setText("OK");
            // Vibration runs once, on the update that first hides the counter, and only after a
            // restore has finished.
            if (countViews.get(colorIndex).getVisibility() == VISIBLE) {
                if (isLoaded && vibrationEnabled) {
                    Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    vib.vibrate(300);
                }
            }
            countViews.get(colorIndex).setVisibility(GONE);
            colorButtons.get(colorIndex).setVisibility(GONE);
            int c = 0;
            boolean finish = true;
            for (; c < paletteColors.size(); c++) {
                if (filledCounts.get(c).intValue() != totalCounts.get(c).intValue()) {
                    finish = false;
                    break;
                }
            }
            if (finish) {
                onFigureComplete();
            } else {
                // まだ塗り終わっていない色を選択
                onColorButtonClick(colorButtons.get(c));
            }
        }
    }

    /**
     * Enlarges the chosen button, shrinks the rest and redraws the selection outlines; mutate()
     * gives each button its own drawable, so tinting one leaves the others unchanged.
     */
    private void onColorButtonClick(final View v) {
        if (isBusy) {
            return;
        }
        for (int c = 0; c < paletteColors.size(); c++) {
            if (colorButtons.get(c) == v) {
                if (v.equals("OK")) continue;
                colorButtons.get(c).setBackgroundResource(R.drawable.comp_btn_color_big);
                selectedColorIndex = c;
                if (viewMode != 0) createGridBitmap(gridBitmap);
                createPreviewBitmap(coloredBitmap);
            } else {
                colorButtons.get(c).setBackgroundResource(R.drawable.comp_btn_color_small);
            }
            colorButtons.get(c).getBackground().mutate();
            colorButtons.get(c).getBackground().setColorFilter(paletteColors.get(c),
                    android.graphics.PorterDuff.Mode.MULTIPLY);
        }
        invalidate();
    }

    /**
     * The zoom-out ends by playing fireworks when showFireworksOnDone is set, and the fireworks
     * then open the completion popup.
     */
    private void onFigureComplete() {
        activity.findViewById(R.id.btnComp).setVisibility(VISIBLE);
        activity.findViewById(R.id.togGridShowHide).setVisibility(INVISIBLE);
        CompletionStore.markComplete(figureName);
        animateZoomToFit();
    }

    /**
     * Buttons share the width left of the tool button, five per view width: (1080 - 180) / 5 = 180
     * px each. Heights come from the button bar, so it must already be laid out.
     */
    private void setupColorButtons() {
        LinearLayout llBtn = activity.findViewById(R.id.llBtn);
        colorButtons = new ArrayList<>();
        countViews = new ArrayList<>();
        int buttonWidth = (int) ((viewWidth - activity.findViewById(R.id.btnTool).getLayoutParams().width) / 5f);
        int btnColorHeight = (int) (llBtn.getHeight() / 1.3);
        for (int c = 0; c < paletteColors.size(); c++) {
            LinearLayout buttonLayout = new LinearLayout(activity);
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            // TextView
            TextView countText = new TextView(activity);
            countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnColorHeight / 5);
            countText.setTextColor(Color.BLACK);
            countText.setGravity(Gravity.CENTER);
            countText.setIncludeFontPadding(false);
            // Button
            PushButton btnColor = new PushButton(activity);
            if (c == selectedColorIndex) {
                btnColor.setBackgroundResource(R.drawable.comp_btn_color_big);
            } else {
                btnColor.setBackgroundResource(R.drawable.comp_btn_color_small);
            }

            btnColor.getBackground().mutate();
            btnColor.getBackground().setColorFilter(paletteColors.get(c),
                    android.graphics.PorterDuff.Mode.MULTIPLY);
            if (paletteIsDark.get(c)) {
                btnColor.setTextColor(Color.WHITE);
            } else {
                btnColor.setTextColor(Color.BLACK);
            }
            buttonLayout.addView(countText);
            buttonLayout.addView(btnColor);
            llBtn.addView(buttonLayout);
            countViews.add(countText);
            colorButtons.add(btnColor);
            countText.getLayoutParams().width = buttonWidth;
            countText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            btnColor.getLayoutParams().width = buttonWidth;
            btnColor.getLayoutParams().height = btnColorHeight;
            btnColor.setText(String.valueOf(c));
            btnColor.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnColorHeight / 2.5f);
            btnColor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isBusy) {
                        return;
                    }
                    onColorButtonClick(v);
                }
            });
            // 色ボタンカウンター更新
            updateColorButton(c);
        }
        Button btnTool = activity.findViewById(R.id.btnTool);
        btnTool.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy) {
                    return;
                }
                moveToNextCell(v);
            }
        });
        btnTool.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isBusy) {
                    return true;
                }
                if (FlagFiles.hasFirstFlagFile()) {
                    showHint(v);
                }
                return true;
            }
        });
    }

    /**
     * Supplies the ad manager that the share-video button reads; it must be set before that button
     * is used.
     */
    public void setParentActivity(ColorByNumberActivity activity) {
        parentActivity = activity;
    }

    /**
     * Multiplies the zoom by each scale step and clamps it; resetting the long-press state and
     * timer keeps a pinch from turning into painting.
     */
    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (isBusy) {
                return true;
            }
            isLongPressed = Boolean.FALSE;
            lastTouchTime = System.nanoTime();
            currentZoom *= detector.getScaleFactor();
            currentZoom = Math.max(minZoom * fitZoom, Math.min(currentZoom, maxZoom * fitZoom));
            invalidate();
            return true;
        }
    }
}
