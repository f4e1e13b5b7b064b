/*
 * Shows a source bitmap with one editable boolean cell per source pixel, which the user can pan,
 * pinch-zoom, mark with a pen, unmark with an eraser, or flood-fill across a connected unmarked
 * region. The first draw after a bitmap is set shows a spinner and posts prepareMask, which sizes
 * the mask arrays, paints and scales; touches are dropped while isBusy is set. A single-finger
 * move pans the image until the press has been held nearly still for 300 ms; after that, moves
 * become strokes, which map screen points to cells through the same translate, scale and offset
 * that onDraw uses. Marked cells live both in colorMask and in overlayBitmap, and onDraw shows the
 * overlay when zoomed out but draws cells one by one once 20 or fewer span the width. Flood fills
 * run on workHandler and hand their cells to the UI thread through drawQueue.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;

import com.galratix.ColorNo33_castle.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class Zoom_view_mask extends View {

	private Paint maskPaint;
	private Paint eraserPaint;
	private Paint currentPaint;
	/**
	 * Only lowered, never raised, by prepareMask, so the overlay stays within its pixel budget, or
	 * at one pixel per cell. It is not restored after a smaller image is loaded.
	 */
	private float maskScale = 7;
	/**
	 * The image is laid out fitZoomRatio view widths wide (cellSize = fitZoomRatio × viewWidth /
	 * source width), so the fitScale that prepareMask computes works out to 1 / fitZoomRatio,
	 * which is 1/3 by default.
	 */
	private float fitZoomRatio = 3.0f;
	
	private Activity activity;
	private ProgressDialog progressDialog;

    private ScaleGestureDetector scaleDetector;
    private static final int MODE_NONE = 0;
    private static int MODE_DRAG = 1;
    private static int MODE_ZOOM = 2;
    /**
     * Single-finger moves set MODE_DRAG and a second pointer sets MODE_ZOOM; ACTION_UP uses this
     * to tell a tap from a drag.
     */
    private int touchMode;

    /**
     * Both limits are multiples of fitScale, so currentScale stays between fitScale and 30 ×
     * fitScale.
     */
    private float minScale = 1.0f;
    private float maxScale = 30.0f;

    /**
     * Width of one source pixel in canvas units before currentScale applies; prepareMask sets it.
     */
    private float cellSize = 1.0f;

    private float imageDrawWidth = 0.0f;
    private float imageDrawHeight = 0.0f;

    private Rect srcRect = null;
    private Rect scaledRect = null;
    private Rect dstRect = null;

    /**
     * At fitScale the image exactly fills the view width. lastScale is the scale of the previous
     * onDraw, which is needed to map a point from the old zoom to the new one.
     */
    private float fitScale = 1.0f;
    private float currentScale = 1.0f;
    private float lastScale = 1.0f;
    /**
     * In the offset clamping of onDraw and drawStroke, the image's top edge is pushed back to
     * baseY whenever it would sit below it.
     */
    float baseY;

    /**
     * Pointer position minus offset at ACTION_DOWN, so a pan sets offset = pointer − touchOffset
     * and the image follows the finger.
     */
    private float touchOffsetX = 0.0f, touchOffsetY = 0.0f;
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    float viewWidth;
    float viewHeight;
    private boolean isDrawing = false;
    /**
     * Offsets at ACTION_DOWN. Adding touchOffset gives the down point used for moveDistance, and
     * the offsets snap back here while the finger stays within touchSlop.
     */
    private float downOffsetX = 0.0f, downOffsetY = 0.0f;
    private double moveDistance = 0;
    private boolean isMultiTouch = false;

    /**
     * Last point handled by a stroke, or the pinch midpoint; onDraw zooms about this point.
     */
    private float lastTouchX = 0.0f, lastTouchY = 0.0f;

	private Paint gridPaint;
	private Bitmap sourceBitmap = null;
    private Bitmap overlayBitmap = null;
	/**
	 * Movement in pixels a press must exceed before it pans or draws; prepareMask recomputes it
	 * from the view size, within 10 to 20.
	 */
	int touchSlop = 10;
	/**
	 * Indexed [x][y] by source pixel, where true marks the cell. colorMaskBackup is the copy taken
	 * at the start of each drawStroke call.
	 */
	boolean[][] colorMask = null;
	boolean[][] colorMaskBackup = null;
	ArrayList<Integer> colorList = null;
	float density;
	/**
	 * ACTION_DOWN and every pinch step restart this timer, so a pinch cannot turn into a long
	 * press.
	 */
	Long touchDownTime;
	Boolean isLongPress = false;
	/**
	 * A long press reported by this detector also enables drawing, alongside the 300 ms check in
	 * ACTION_MOVE.
	 */
	final GestureDetector longPressDetector = new GestureDetector(
		new GestureDetector.SimpleOnGestureListener(){
			@Override
			public void onLongPress(MotionEvent e) {
					isLongPress = true;
			}	
	});

    /**
     * Offsets after onDraw's clamping, i.e. the ones actually drawn; each drag starts from them.
     */
    private float clampedOffsetX = 0.0f;
    private float clampedOffsetY = 0.0f;
	/**
	 * Last cell touched by a stroke. A cell is painted only when the pointer moves into a
	 * different cell, so one cell is not redrawn on every move event. ACTION_DOWN resets it to -1,
	 * so each touch starts with no previous cell.
	 */
	int lastCellX = 0;
	int lastCellY = 0;
	/**
	 * Previous stroke point, used for interpolation; 0 means there is none, and both ACTION_UP and
	 * clearMask reset it.
	 */
	float lastPointX = 0;
	float lastPointY = 0;
	int moveCount = 0;
	/**
	 * 0 is pen, 1 is flood fill and 2 is eraser, as the mode buttons set it.
	 */
	int drawMode = 0;
    /**
     * True only while a fill runs; it lets onDraw keep drawing even though isBusy is set.
     */
    private boolean isBackgroundWork = false;

	
	public Zoom_view_mask(Context context,AttributeSet attrs) {
		super(context,attrs);
		
		// The cast needs an Activity context; the activity also supplies the mode buttons and
		// hosts the progress dialog.
		activity = (Activity) context;
		
	    scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}
	/**
	 * Bound to the looper of the thread that builds the view until startWorkerThread replaces it,
	 * so fills run off that thread only after that call.
	 */
	Handler workHandler = new Handler();
	/**
	 * Start cells of pending fills; each run of fillRunnable takes one.
	 */
	private Queue<int[]> fillQueue = new LinkedBlockingQueue<>();
	
	
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Pinching is ignored while the mask is being prepared or a fill runs.
            if (isBusy) {
            	return true;
            }

            // Pinching cancels a long press and restarts its timer, so a pinch never starts a
            // stroke.
            isLongPress = false;
            touchDownTime = System.nanoTime();

            currentScale *= detector.getScaleFactor();

            // Example: with fitScale 1/3, the scale stays between 1/3 and 10.
            currentScale = Math.max(fitScale * minScale, Math.min(currentScale, fitScale * maxScale));

            invalidate();
            return true;
        }
    }
	
    /**
     * Bound to the thread that builds the view; prepareMask and the painting of fill results run
     * through it.
     */
    private Handler uiHandler = new Handler();
    private volatile boolean isBusy = false;
    /**
     * Runs 100 ms after onDraw shows the spinner, so the dialog can appear before prepareMask runs
     * on this thread; afterwards it lifts isBusy and redraws.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
        	prepareMask();
            isBusy = false;
            if (null != activity && !activity.isFinishing()) {
            	if (progressDialog != null && progressDialog.isShowing()) {
            		progressDialog.dismiss();
            	}
			}
            invalidate();
        }
    };
    /**
     * Runs on workHandler. isBusy blocks touches, pinches and buttons for the whole fill, while
     * isBackgroundWork keeps onDraw drawing cells as they arrive.
     */
    private Runnable fillRunnable = new Runnable() {

		@Override
		public void run() {
    		int[] arr = fillQueue.poll();
    		
            // The canvas is used only inside runnables posted to uiHandler, so the overlay is
            // written on that thread.
            final Canvas canvas = new Canvas(overlayBitmap);

            isBusy = true;
            isBackgroundWork = true;
            
			floodFill(arr[0], arr[1], canvas);
			
            isBusy = false;
            isBackgroundWork = false;
		}
    	
    };
	/**
	 * Cells marked by floodFill that are waiting for uiHandler to paint them; the blocking queue
	 * lets the worker add cells while the UI thread drains them.
	 */
	private Queue<int[]> drawQueue = new LinkedBlockingQueue<>();
    private HandlerThread workerThread;
    
    /**
     * Cells already queued by floodFill, keyed as "x_y"; the set is cleared and reused by each
     * fill.
     */
    private HashSet<String> visitedKeys = null;
    
    /**
     * Breadth-first queue of floodFill. It is only appended to and walked by index, so it ends up
     * holding every visited cell.
     */
    private ArrayList<int[]> visitQueue = null;

	// Fills the unmasked area connected to the given cell; drawing is batched onto the UI thread
	private void floodFill(int x, int y, final Canvas canvas) {
		if (visitedKeys == null) {
			visitedKeys = new HashSet<String>();
		} else {
			visitedKeys.clear();
		}
		
		if (visitQueue == null) {
			visitQueue = new ArrayList<>();
		} else {
			visitQueue.clear();
		}
		
		// Cell coordinates run from 0 to MAXX and from 0 to MAXY, one per source pixel.
		final int MAXX = sourceBitmap.getWidth() - 1;
		final int MAXY = sourceBitmap.getHeight() - 1;

        // The start cell and its in-range neighbours are seeded and marked visited up front
        // without checking the start cell, so a fill started on a marked cell still spreads from
        // its unmarked neighbours.
        visitQueue.add(new int[]{x, y});
        visitedKeys.add(String.valueOf(x) + "_" + String.valueOf(y));

        if (x != 0) {
            int nx = x - 1;
            visitQueue.add(new int[]{nx, y});
            visitedKeys.add(String.valueOf(nx) + "_" + String.valueOf(y));
        }

        if (x != MAXX) {
            int nx = x + 1;
            visitQueue.add(new int[]{nx, y});
            visitedKeys.add(String.valueOf(nx) + "_" + String.valueOf(y));
        }

        if (y != 0) {
            int ny = y - 1;
            visitQueue.add(new int[]{x, ny});
            visitedKeys.add(String.valueOf(x) + "_" + String.valueOf(ny));
        }

        if (y != MAXY) {
            int ny = y + 1;
            visitQueue.add(new int[]{x, ny});
            visitedKeys.add(String.valueOf(x) + "_" + String.valueOf(ny));
        }
		
        for (int i = 0; i < visitQueue.size(); ++i) {
        	// Every 100th entry after the first hundred, the cells marked so far go to the UI
        	// thread, so a large fill shows progress. Example: a 1,000-cell fill posts at i = 200,
        	// 300, … 900, and once more after the loop.
        	if (100 < i && i % 100 == 0) {
    			uiHandler.post(new Runnable() {
    				public void run() {
    					while (drawQueue.size() > 0) {
    						int arr[] = drawQueue.poll();
    						// Cells are marked before they are queued, so each is first cleared
    						// with the DST_OUT eraser and then painted, and the translucent colour
    						// is not stacked on itself.
    						if (colorMask[arr[0]][arr[1]]) {
    							drawCell(canvas, arr[0], arr[1], eraserPaint, maskScale);
    						}
    						drawCell(canvas, arr[0], arr[1], currentPaint, maskScale);
    					}
    					invalidate();
    				}
    			});
        	}
        	
        	x = visitQueue.get(i)[0];
        	y = visitQueue.get(i)[1];
        	
        	if (colorMask == null) {
        		return;
        	}
            // Only unmarked cells spread the fill, so marked cells bound it; each one is marked
            // before it is queued for drawing.
            if (!colorMask[x][y]) {

                if (x != 0) {
                    String key = String.valueOf(x - 1) + "_" + String.valueOf(y);
                    if (!visitedKeys.contains(key)) {
                        visitedKeys.add(key);
                        visitQueue.add(new int[]{x - 1, y});
                    }
                }

                if (x != MAXX) {
                    String key = String.valueOf(x + 1) + "_" + String.valueOf(y);
                    if (!visitedKeys.contains(key)) {
                        visitedKeys.add(key);
                        visitQueue.add(new int[]{x + 1, y});
                    }
                }

                if (y != 0) {
                    String key = String.valueOf(x) + "_" + String.valueOf(y - 1);
                    if (!visitedKeys.contains(key)) {
                        visitedKeys.add(key);
                        visitQueue.add(new int[]{x, y - 1});
                    }
                }

                if (y != MAXY) {
                    String key = String.valueOf(x) + "_" + String.valueOf(y + 1);
                    if (!visitedKeys.contains(key)) {
                        visitedKeys.add(key);
                        visitQueue.add(new int[]{x, y + 1});
                    }
                }

                colorMask[x][y] = true;
    			drawQueue.add(new int[]{x, y});
            }
            
        }
		

		// Paints the cells left over after the last batch.
		uiHandler.post(new Runnable() {
			public void run() {
				while (drawQueue.size() > 0) {
					int arr[] = drawQueue.poll();
					if (colorMask[arr[0]][arr[1]]) {
						drawCell(canvas, arr[0], arr[1], eraserPaint, maskScale);
					}
					drawCell(canvas, arr[0], arr[1], currentPaint, maskScale);
				}
				invalidate();
			}
		});
	}
	float translateX = 0;
	float translateY = 0;
	/**
	 * Maps each point of a move or up event, including its batched historical points, to a cell,
	 * then marks it, erases it or starts a fill there according to drawMode.
	 */
	private void drawStroke(MotionEvent event) {
		
		// Snapshot for the ink button's long-press restore. It is retaken on every call, so it
		// holds the mask as it was before the latest drawing event.
		for (int y = 0; y < sourceBitmap.getHeight(); y++) {
			for (int x = 0; x < sourceBitmap.getWidth(); x++) {
				colorMaskBackup[x][y] = colorMask[x][y];
			}
		}
	
		moveCount++;

        float drawW = imageDrawWidth * currentScale;
        float drawH = imageDrawHeight * currentScale;

        // same offset clamping as onDraw, without changing the fields
        float marginX = Math.max((viewWidth - drawW) / 2f, 0f);
        float drawOffsetX = offsetX;
        if (0 < offsetX + translateX) { drawOffsetX = -translateX; }
        if (offsetX + translateX + drawW < viewWidth - marginX) { drawOffsetX =  viewWidth - translateX - drawW - marginX; }
        float marginY = Math.max((viewHeight - drawH) / 2f, 0f);
        float drawOffsetY = offsetY;
        // The top edge is limited by baseY rather than 0, as in onDraw.
        if (0 < offsetY + translateY - baseY) { drawOffsetY = translateY * -1f + baseY; }
        if (offsetY + translateY + drawH <= viewHeight - marginY) { 
        	drawOffsetY =  viewHeight - translateY - drawH - marginY; 
        }
		
		// Move events carry the points since the previous event as history; they are walked oldest
		// first, with the current point last.
		int historySize = event.getHistorySize();
		
        final Canvas canvas = new Canvas(overlayBitmap);
		
		// Pen and fill both paint with maskPaint; floodFill also reads currentPaint.
		if (drawMode ==2) {
			currentPaint = eraserPaint;
		} else {
			currentPaint = maskPaint;
		}

		boolean isFloodFill = false;
		if (drawMode == 1) {
			isFloodFill = true;
		}
		
		for (int i = 0; i < historySize+1; i++) {
			if (i == historySize) {
				lastTouchX = event.getX();
				lastTouchY = event.getY();
			} else {
				lastTouchX = event.getHistoricalX(i);
				lastTouchY = event.getHistoricalY(i);
			}

			// Splits the jump from the previous point into steps no longer than one on-screen
			// cell, so fast strokes leave no gaps. Example: a 50-pixel jump with cells 10.8 pixels
			// wide on screen gives ceil(4.63) = 5 steps of 10 pixels.
			int interpolate_divisor = (int) Math.ceil(Math.sqrt(Math.pow(lastPointX - lastTouchX, 2) + Math.pow(lastPointY - lastTouchY, 2)) / (cellSize * currentScale));
			
			// Without a long press, or at the first point of a stroke, only the current point is
			// handled.
			if (!isLongPress || lastPointX == 0 || lastPointY == 0) {
				interpolate_divisor = 1;
			}
			
			double deltaX = (lastTouchX - lastPointX) / interpolate_divisor;
			double deltaY = (lastTouchY - lastPointY) / interpolate_divisor;
	
			for (int r = 1; r <= interpolate_divisor; r++) {
				// Inverts onDraw's transform: screen x = translateX + drawOffsetX + lastScale ×
				// canvas x. Example: a 1080-pixel view and a 100-pixel source give imageDrawWidth
				// 3240 and fitScale 1/3, so at fit a touch 540 pixels right of the image's left
				// edge gives ratio 540 / 1080 = 0.5 and cell 50.
				float ratioX = (-translateX + (float) (lastPointX + deltaX*r) - drawOffsetX) / (imageDrawWidth * lastScale);
				float ratioY = (-translateY + (float) (lastPointY + deltaY*r) - drawOffsetY) / (imageDrawHeight * lastScale);

				if (sourceBitmap != null) {
					int nowCellX = (int) (sourceBitmap.getWidth() * ratioX);
					int nowCellY = (int) (sourceBitmap.getHeight() * ratioY);
					// Points outside the image are clamped to the nearest edge cell.
					nowCellX = Math.max(Math.min((sourceBitmap.getWidth() - 1), nowCellX), 0);
					nowCellY = Math.max(Math.min((sourceBitmap.getHeight() -1), nowCellY), 0);
	
					// Each cell is handled once per entry, so a fill is queued only when the
					// pointer reaches a new cell.
					if ((lastCellX != nowCellX) || (lastCellY != nowCellY)) {
						lastCellX = nowCellX;
						lastCellY = nowCellY;
						if (isFloodFill) {
							fillQueue.add(new int[]{nowCellX, nowCellY});
							// fillRunnable takes one start cell per post.
							workHandler.postDelayed(fillRunnable, 0);
						} else {
							if (drawMode == 2) {
								// currentPaint is the DST_OUT eraser here, so the cell becomes
								// transparent in the overlay.
								colorMask[nowCellX][nowCellY] = false;
								drawCell(canvas, nowCellX,nowCellY,currentPaint, maskScale);
								
							} else {
								// The cell is cleared before it is painted, so repainting a marked
								// cell does not deepen its translucent colour.
								colorMask[nowCellX][nowCellY] = true;
								if (colorMask[nowCellX][nowCellY]) {
									drawCell(canvas, nowCellX, nowCellY, eraserPaint, maskScale);
								}
								drawCell(canvas, nowCellX, nowCellY, currentPaint, maskScale);
							} 
						}
					}
				}
			}
			lastPointX = lastTouchX;
			lastPointY = lastTouchY;
		}
		invalidate();
	}
	/**
	 * Fills the square of a cell at baseLength units per cell: maskScale for the overlay bitmap,
	 * cellSize for direct drawing in onDraw. Example: cell (2, 3) at 5 units spans x 10..15 and y
	 * 15..20.
	 */
	private void drawCell(Canvas c, int cellX, int cellY, Paint currPaint ,float baseLength ) {
	    float left   = baseLength *  cellX;
	    float top    = baseLength *  cellY;
	    float right  = baseLength * (cellX + 1);
	    float bottom = baseLength * (cellY + 1);
	    
		c.drawRect(left, top, right, bottom, currPaint);
	}
	
	/**
	 * Runs on the UI thread through finishRunnable. It allocates fresh all-false mask arrays and
	 * derives the cell size and scales from the view width; clearMask makes the next onDraw run it
	 * again.
	 */
	private void prepareMask() {
		
		// A non-null overlayPaint tells onDraw that preparation is done; filtering is off so cells
		// stay sharp when stretched.
		overlayPaint = new Paint();
		overlayPaint.setColor(Color.argb(255, 255, 0, 255));
		overlayPaint.setAntiAlias(false);
		overlayPaint.setFilterBitmap(false);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		// shrink the overlay cell size until the overlay bitmap stays within 2,000,000 pixels
		// or a cell is down to one pixel
		while (1 < maskScale && 2000000 < (sourceBitmap.getWidth() * maskScale*sourceBitmap.getHeight()) * maskScale) {
			maskScale = maskScale -1;
		}
		
	    // Example: a 300 × 200 source needs 2,940,000 pixels at scale 7 and 2,160,000 at 6, so
	    // maskScale ends at 5 with 1,500,000.
	    int width = sourceBitmap.getWidth();
	    int height = sourceBitmap.getHeight();

		colorMask = new boolean[width][height];
		colorMaskBackup = new boolean[width][height];

		colorList = new ArrayList<Integer>();
		// Only the first entry is read, as maskPaint's translucent red.
		colorList.add(Color.argb(100, 255, 0, 0));

		// Example: a 1080-pixel view and a 100-pixel source give 3 × 1080 / 100 = 32.4.
		cellSize =  fitZoomRatio * viewWidth / sourceBitmap.getWidth();

        srcRect    = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        // scaledRect covers the whole overlay and dstRect the whole laid-out image, so the source
        // and the overlay are stretched onto the same area.
        scaledRect = new Rect(0, 0, (int) (sourceBitmap.getWidth() * maskScale), (int) (sourceBitmap.getHeight() * maskScale));
        dstRect    = new Rect(0, 0, (int) (sourceBitmap.getWidth() * cellSize), (int) (sourceBitmap.getHeight() * cellSize));

        imageDrawWidth  = sourceBitmap.getWidth() * cellSize;
        imageDrawHeight = sourceBitmap.getHeight() * cellSize;

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(0);
        gridPaint.setAntiAlias(false);
        gridPaint.setColor(Color.argb(255, 100, 100, 100));

        maskPaint = new Paint();
        maskPaint.setStrokeWidth(0);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setAntiAlias(false);
        maskPaint.setColor(colorList.get(0));
        currentPaint = new Paint(maskPaint);

        eraserPaint = new Paint();
        eraserPaint.setStrokeWidth(0);
        eraserPaint.setStyle(Paint.Style.FILL);
        eraserPaint.setColor(Color.argb(255, 255, 255, 255));
        eraserPaint.setAntiAlias(false);
        // DST_OUT removes destination pixels wherever this paint draws, whatever its colour, so
        // the eraser makes cells transparent.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		// currentScale restarts at fit, so each preparation also resets the zoom.
		fitScale = viewWidth / imageDrawWidth;
		currentScale = fitScale;
		
		density = getResources().getDisplayMetrics().density;
		// Scales the slop with the view's shorter side in dp: 360 dp gives 10, 600 dp gives 15,
		// and from 840 dp on it is capped at 20.
		touchSlop = (int) ((Math.min(viewWidth, viewHeight) / density - 360) / 240 * 5 + 10);
		touchSlop = Math.max(10, touchSlop);
		touchSlop = Math.min(20, touchSlop);
	}

	  @Override
	public void onDraw(Canvas c) {
	    super.onDraw(c);

	    // The hardware layer is set once, on the first draw.
	    if (!layerTypeSet) {
            layerTypeSet = true;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
	    viewWidth = getWidth();
	    viewHeight = getHeight();
	    
        // Nothing is drawn while preparation holds isBusy; during a fill, isBackgroundWork lets
        // drawing continue.
        if (isBusy && !isBackgroundWork) {
            return;
        }
	    // A null overlayPaint means the mask is not prepared, either after the first bitmap or
	    // after clearMask. A non-cancelable spinner is shown and prepareMask is posted, and the
	    // check below then ends this draw.
	    if (overlayPaint == null) {
			if (activity == null || activity.isFinishing()) {
				return;
			}
			
			if (null != activity && !activity.isFinishing()) {
		    	if (progressDialog != null && progressDialog.isShowing()) {
		    		progressDialog.dismiss();
		    	}
			}
			
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			isBusy = true;
			uiHandler.postDelayed(finishRunnable, 100);
	    }
	    
        if (isBusy && !isBackgroundWork) {
            return;
        }

        // Clamped again because prepareMask may have changed fitScale since the last pinch.
        currentScale = Math.max(fitScale * minScale, Math.min(currentScale, fitScale * maxScale));
        lastScale = Math.max(fitScale * minScale, Math.min(lastScale, fitScale * maxScale));

        float drawW = imageDrawWidth * currentScale;
        float drawH = imageDrawHeight * currentScale;

        // keep the image point under the pinch center in place while the scale changes
        translateX = lastTouchX / viewWidth * viewWidth - ((lastTouchX - translateX - offsetX) / (imageDrawWidth* lastScale) * drawW + offsetX);
        // Same for y. Example for x: zooming from 1 to 2 about x = 500 with translateX and offsetX
        // at 0 moves that image point to 1000, so translateX becomes −500 and the point stays
        // under the fingers.
        translateY = lastTouchY / viewHeight * viewHeight - ( (lastTouchY - translateY - offsetY) / (imageDrawHeight* lastScale) * drawH + offsetY);

        clampedOffsetX = offsetX;
        clampedOffsetY = offsetY;

        // When the image is narrower than the view, the second check wins and centres it: a
        // 600-pixel image in a 1080-pixel view gets marginX 240, its right edge at 840 and its
        // left edge at 240.
        float marginX = Math.max((viewWidth - drawW) / 2f, 0f);
        if (0 < offsetX + translateX) { clampedOffsetX = -translateX; }
        if (offsetX + translateX + drawW < viewWidth - marginX) { clampedOffsetX =  viewWidth - translateX - drawW - marginX; }
        float marginY = Math.max((viewHeight - drawH) / 2f, 0f);
        if (0 < offsetY + translateY - baseY) { clampedOffsetY = translateY * -1f + baseY ; }
        if (offsetY + translateY + drawH <= viewHeight - marginY) { 
        	clampedOffsetY =  viewHeight - translateY - drawH - marginY; 
        }

        // Saved so the next draw and drawStroke know which scale the offsets were computed for.
        lastScale = currentScale;
	    
	    c.save();
	    c.translate(translateX, translateY);
	    c.scale(currentScale, currentScale);
	    c.translate(clampedOffsetX / currentScale, clampedOffsetY / currentScale);

	    // range of cells currently visible, with one cell of margin
	    float cellDrawSize = cellSize * currentScale;
	    float visibleCellsX = viewWidth / cellDrawSize;
	    float visibleCellsY = viewHeight / cellDrawSize;
	    float firstCellX = -(translateX + clampedOffsetX) / cellDrawSize;
	    float firstCellY = -(translateY + clampedOffsetY) / cellDrawSize;
	    float minCellX = firstCellX - 1;
	    float maxCellX = firstCellX + visibleCellsX + 1;
	    float minCellY = firstCellY - 1;
	    float maxCellY = visibleCellsY + firstCellY + 1;

	    // The grid fades in above 1.5 × fitScale and is fully opaque one scale unit later; with
	    // fitScale 1/3, it is invisible up to 0.5 and opaque from 1.5.
	    int gridAlpha = (int) Math.max(Math.min((currentScale - fitScale * 1.5) * 255.0, 255.0), 0.0);

	    if (sourceBitmap == null) {
	    	return;
	    }
	    c.drawBitmap(sourceBitmap, srcRect, dstRect, overlayPaint);

        if (isBusy && !isBackgroundWork) {
            return;
        }
	    gridPaint.setAlpha(gridAlpha);

	    // Created blank when missing; clearMask and the button long-presses recycle or replace it.
	    if (overlayBitmap == null) {
	    	overlayBitmap = Bitmap.createBitmap(
	    			(int) (sourceBitmap.getWidth() * maskScale), (int) (sourceBitmap.getHeight() * maskScale),
	    			Bitmap.Config.ARGB_8888);
	    }

	    // when zoomed in far enough, draw the grid and mask cell by cell instead of the overlay bitmap
	    float gridCellLimit = 20;
	    // Cells outside the visible range and its one-cell margin are skipped, though the loops
	    // still walk every row and column.
	    if (visibleCellsX <= gridCellLimit) {
	    	for (int y = 0; y < sourceBitmap.getHeight(); y++) {
	    		if (y < minCellY || maxCellY < y) {
	    			continue;
	    		}
	    		for (int x = 0; x < sourceBitmap.getWidth(); x++) {
	    			if (x < minCellX || maxCellX < x) {
	    				continue;
	    			}
	    			drawCell(c, x, y, gridPaint, cellSize);
	    			// Marked cells are drawn here from colorMask rather than from the overlay.
	    			if (colorMask[x][y]) {
	    				drawCell(c, x, y, maskPaint, cellSize);
	    			}
	    		}
	    	}
	    }
	    if (gridCellLimit < visibleCellsX) {
	    	c.drawBitmap(overlayBitmap, scaledRect, dstRect, overlayPaint);
	    }
	    c.restore();
	}
	  
	 @Override 
	 public boolean onKeyDown (int keyCode,KeyEvent event) { 
		// Back closes the activity unless work is running, in which case it is ignored; false is
		// returned either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		 	if (isBusy) {
		 		return false;
		 	}
			activity.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	 }

	 boolean layerTypeSet = false;
	 
	 /**
	  * Null until prepareMask runs and again after clearMask; onDraw treats it as the prepared
	  * flag and also draws both bitmaps with it.
	  */
	 Paint overlayPaint;
	 
		@Override
		public boolean onTouchEvent(MotionEvent event) {

            if (isBusy) {
                return true;
            }
			
		    int action = event.getAction();
		    switch (action & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	        	touchDownTime = System.nanoTime();
	        	isLongPress = false;
	        	lastCellX = -1;
	        	lastCellY = -1;
	        	isMultiTouch = false;
		        touchMode = MODE_NONE;
		        // The drag starts from the offsets actually drawn, so earlier clamping is not
		        // undone by the first move.
		        downOffsetX = offsetX = clampedOffsetX;
		        downOffsetY = offsetY = clampedOffsetY;

            	touchOffsetX = event.getX() - downOffsetX;
            	touchOffsetY = event.getY() - downOffsetY;
		        
	            break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	        	isMultiTouch = true;
	            touchMode = MODE_ZOOM;
	            // Midpoint of the first two pointers; onDraw zooms about it.
	            lastTouchX = (event.getX(0) + event.getX(1)) / 2f;
	            lastTouchY = (event.getY(0) + event.getY(1)) / 2f;
	            break;
	        case MotionEvent.ACTION_POINTER_UP:
	        	invalidate();
	        	touchMode = MODE_NONE;
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	if (!isMultiTouch) {
		            touchMode = MODE_DRAG;
	        		if (!isLongPress) {
	        			// Before a long press, moving pans the image; once it starts, the image
	        			// stays put and the finger draws.
	        			offsetX = event.getX() - touchOffsetX;
	    	            offsetY = event.getY() - touchOffsetY;
	        		}
	            	// Distance from the ACTION_DOWN point, which equals touchOffset + downOffset.
	            	moveDistance = Math.sqrt(
            					Math.pow(event.getX() - (touchOffsetX + downOffsetX), 2.0f) +
            					Math.pow(event.getY() - (touchOffsetY + downOffsetY), 2.0f));

            		// A long press means staying within 100 pixels of the down point for more than
            		// 300 ms (300,000,000 ns).
            		if (moveDistance < 100 && 300000000 < System.nanoTime() - touchDownTime) {
						isLongPress = true;
					}

	            	if (touchSlop < moveDistance) {
		            	isDrawing = true;
		            	
		            	if (isLongPress) {
							drawStroke(event);
		            	}
	            	} else {
		            	// Within the slop, the image is held at its down position, so jitter does
		            	// not pan it.
		            	offsetX = downOffsetX;
		            	offsetY = downOffsetY;
	            	}
				}
	            break;
	        case MotionEvent.ACTION_UP:
                // A tap, or a single-finger move under 10 pixels, marks the touched cell;
                // lastPointX is 0 here, so only that cell is marked.
                if (touchMode == MODE_NONE || (touchMode == MODE_DRAG && moveDistance < 10.0)) {
					if (! isMultiTouch ) {
						drawStroke(event);
					}
				}
                touchMode = MODE_NONE;
				isDrawing = false;
                isLongPress = false;
                downOffsetX = offsetX;
                downOffsetY = offsetY;
            	// Cleared so the next stroke does not interpolate from the end of this one.
            	lastPointX = 0;
            	lastPointY = 0;
	            break;
	        case MotionEvent.ACTION_CANCEL:
	            break;
	    }
	    
	    scaleDetector.onTouchEvent(event);
	    
	    // When zoomed in, a drawing drag or a pinch triggers a redraw here.
	    if (((touchMode == MODE_DRAG && isDrawing) || touchMode == MODE_ZOOM)  && fitScale < currentScale) {
			invalidate();
		} else if (fitScale == currentScale) {
			// During a pinch, lastTouchX is kept so the zoom centre survives.
			if (!isMultiTouch) {
				lastTouchX = 0;
				lastTouchY = 0;
			}
			float mX = sourceBitmap.getWidth() / 2f;
			float mY = sourceBitmap.getHeight() / 2f;
            offsetX = -mX * cellSize * currentScale + viewWidth / 2.0f;
            offsetY = -mY * cellSize * currentScale + viewHeight / 2.0f;
            translateX = 0;
            translateY = 0;
            clampedOffsetX = offsetX;
            clampedOffsetY = offsetY;
            
            downOffsetX = offsetX;
            downOffsetY = offsetY;

            lastScale = currentScale;
            invalidate();
        }
		
	    longPressDetector.onTouchEvent(event);
		
		return true;
	}
	public void recycleBitmap() {
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
	}

	/**
	 * Moves fill work onto a new thread named "other"; releaseResources quits it.
	 */
	public void startWorkerThread() {
		workerThread = new HandlerThread("other");
		workerThread.start();
		workHandler = new Handler(workerThread.getLooper());
	}
	
	/**
	 * The mode buttons are looked up in the activity and bound, and the redraw then prepares the
	 * mask if overlayPaint is null.
	 */
	public void setBmpArt_org(Bitmap bmpArt) {
		this.sourceBitmap = bmpArt;
		bindButtons();
		updateModeButtons();
		invalidate();
	}
	
	/**
	 * Returns the view's own array, indexed [x][y]; it is null until the first preparation.
	 */
	public boolean[][] getArrIsColored() {
		return colorMask;
	}
	
	/**
	 * Sets up a full rebuild: the next onDraw sees overlayPaint as null and runs prepareMask, and
	 * the overlay is recreated blank.
	 */
	public void clearMask() {
		overlayPaint = null;
		
		if (sourceBitmap != null) {
			if (colorMask != null && colorMaskBackup != null) {
				for (int y = 0; y < sourceBitmap.getHeight(); y++) {
					for (int x = 0; x < sourceBitmap.getWidth(); x++) {
						colorMask[x][y] = false;
						colorMaskBackup[x][y] = false;
					}
				}
			}
		}
		
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		
        offsetX = 0;
        offsetY = 0;
        clampedOffsetX = 0;
        clampedOffsetY = 0;
        downOffsetX = 0;
        downOffsetY = 0;
    	lastPointX = 0;
    	lastPointY = 0;
	}
	
	/**
	 * Cancels pending preparation and fills, ends the worker thread after any running fill, and
	 * recycles the source bitmap.
	 */
	public void releaseResources() {
		uiHandler.removeCallbacks(finishRunnable);
		workHandler.removeCallbacks(fillRunnable);

		if (null != activity && !activity.isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

        // Quitting is posted to the worker's own queue, so any fill already in progress finishes
        // first. It quits its own thread: startWorkerThread may already have made the next one.
        final HandlerThread quittingThread = workerThread;
        workHandler.post(new Runnable() {
            public void run() {
            	quittingThread.quit();
            }
        });    
        
		isBusy = false;
        
        recycleBitmap();	
    }

	/**
	 * Mode buttons are ignored while work runs. A long press on ink restores the snapshot from the
	 * last drawStroke call; a long press on the eraser unmarks every cell.
	 */
	private void bindButtons() {

		Button btnMaskPen = activity.findViewById(R.id.btnMaskPen);
		btnMaskPen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBusy) {
					return;
				}
				drawMode = 0;
				updateModeButtons();
			}
		});
		Button btnMaskInk = activity.findViewById(R.id.btnMaskInk);
		btnMaskInk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBusy) {
					return;
				}
				drawMode = 1;
				updateModeButtons();
			}
		});
		btnMaskInk.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (isBusy) {
					return true;
				}

				if (overlayBitmap != null) { 
					overlayBitmap.recycle();
					overlayBitmap = null;
				}
				
				// The overlay is replaced by a blank one and only the restored cells are painted,
				// so marks added since the snapshot vanish from it too.
				overlayBitmap = 
						Bitmap.createBitmap(
								(int) (sourceBitmap.getWidth() * maskScale),
								(int) (sourceBitmap.getHeight() * maskScale)
								, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(overlayBitmap);
				int y = 0;
				int x = 0;

				currentPaint = maskPaint;

				// restore the mask saved before the last stroke
				for (y = 0; y < sourceBitmap.getHeight(); y++) {
					for (x = 0; x < sourceBitmap.getWidth(); x++) {
						colorMask[x][y] = colorMaskBackup[x][y];
						if (colorMask[x][y]) {
							drawCell(canvas, x, y, currentPaint, maskScale);
						}
					}
				}

				drawMode = 1;
				updateModeButtons();
				invalidate();

				return true;
			}
		});
	
		Button btnMaskEraser = activity.findViewById(R.id.btnMaskEraser);
		btnMaskEraser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBusy) {
					return;
				}
				drawMode = 2;
				updateModeButtons();
			}
		});
		btnMaskEraser.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (isBusy) {
					return true;
				}
                int x, y;
				// Every cell is unmarked and the overlay is replaced by a blank bitmap;
				// colorMaskBackup is left as it is.
				for (y = 0; y < sourceBitmap.getHeight(); y++) {
					for (x = 0; x < sourceBitmap.getWidth(); x++) {
						colorMask[x][y] = false;
					}
				}
				
				if (overlayBitmap != null) {
					overlayBitmap.recycle();
					overlayBitmap = null;
				}
				
				overlayBitmap = Bitmap.createBitmap(
						(int) (sourceBitmap.getWidth() * maskScale), (int) (sourceBitmap.getHeight() * maskScale),
						Bitmap.Config.ARGB_8888);
				
				drawMode = 2;
				updateModeButtons();
				invalidate();
				return true;
			}
		});
	}

	/**
	 * Shows the checked background only on the button of the current drawMode.
	 */
	private void updateModeButtons() {
		int toggleButtonLineSize = activity.findViewById(R.id.togModeColorMesh).getLayoutParams().height;
		
		if (drawMode == 0) {
			activity.findViewById(R.id.btnMaskPen).setBackgroundResource(R.drawable.comp_btn_mask_pen_checked);
		} else {
			activity.findViewById(R.id.btnMaskPen).setBackgroundResource(R.drawable.comp_btn_mask_pen);
		}
		
		if (drawMode == 1) {
			activity.findViewById(R.id.btnMaskInk).setBackgroundResource(R.drawable.comp_btn_mask_ink_checked);
		} else {
			activity.findViewById(R.id.btnMaskInk).setBackgroundResource(R.drawable.comp_btn_mask_ink);
		}
		
		if (drawMode == 2) {
			activity.findViewById(R.id.btnMaskEraser).setBackgroundResource(R.drawable.comp_btn_mask_eraser_checked);
		} else {
			activity.findViewById(R.id.btnMaskEraser).setBackgroundResource(R.drawable.comp_btn_mask_eraser);
		}

	}
}
