/*
 * Runs an interactive color-by-number canvas: it loads a ColorBoard from the artwork's SVG, lets
 * the user pan, pinch-zoom and tap regions to fill them with the selected palette color, and
 * drives the palette buttons, hint tool, completion flow and sharing. Loading is split between
 * onDraw and a worker thread. The first draw posts renderTask to load the bitmap, a later draw
 * with no region map posts initTask to build it, and each stage posts back to the UI thread to
 * finish and clear the shared busy flag. While busy is set, drawing, touches and most buttons do
 * nothing. Each fill goes through refreshCount, which updates counters, picks the next unfinished
 * color and, once every color is done, runs checkCompletion, the zoom-out animation, fireworks and
 * the completion popup.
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
import android.graphics.Paint.Align;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.ads.RewardedAdManager;
import com.galratix.galratixLib.ColorNo33.drawable.LastFrameCallback;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.files.ClipboardHelper;
import com.galratix.galratixLib.ColorNo33.flag.FlagFiles;
import com.galratix.galratixLib.ColorNo33.hint.HintPopup;
import com.galratix.galratixLib.ColorNo33.galratixPushButton.PushButton;
import com.galratix.galratixLib.ColorNo33.popup.PopupHelper;
import com.galratix.galratixLib.ColorNo33.video.VideoMaker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

import mbanje.kurt.fabbutton.FabButton;


public class Zoom_view_svg extends View {

	/**
	 * Touch modes. NONE holds until a move or a second pointer arrives, DRAG is one-finger
	 * panning, and ZOOM is pinching. Only ZOOM forwards events to scaleDetector.
	 */
	static private int MODE_NONE = 0;
	static private int MODE_DRAG = 1;
	static private int MODE_ZOOM = 2;


	/**
	 * Factor applied in initBoard to derive pixelScale. At 1.0 the board width maps onto the view
	 * width, so fitZoom comes out as 1.
	 */
	private float initialScale = 1.0f;

	/**
	 * minZoom and maxZoom are multiples of fitZoom, so zoom stays within fitZoom to 30 * fitZoom.
	 * pixelScale converts board pixels into content units.
	 */
	private float minZoom = 1.0f,
			maxZoom = 30f, pixelScale = 1.0f;

	/**
	 * Board size in content units (boardSize * pixelScale), set in the UI step of initBoard.
	 * fillAtTouch divides by it, so it must be set before the first fill.
	 */
	private float contentWidth = 0;
	private float contentHeight = 0;

	private Rect srcRect = null;
	private Rect dstRect = null;

	private int selectedIndex = 0;

	private float fitZoom = 1.0f;
	/**
	 * zoom is the live value changed by pinching and the animator. fitZoom is the zoom at which
	 * the content fills the view width.
	 */
	private float zoom = 1.0f;

	/**
	 * The zoom used by the last onDraw. onDraw compares it with zoom to keep the pinch center
	 * fixed, then sets it equal to zoom.
	 */
	private float committedZoom = zoom;
	/**
	 * Finger position relative to anchorX/anchorY at ACTION_DOWN. Subtracting it from later finger
	 * positions moves offsetX/Y by exactly the finger's travel.
	 */
	private float touchOffsetX = 0;
	private float touchOffsetY = 0;
	/**
	 * offsetX/Y is the content origin the gesture is dragging toward. anchorX/Y is where that
	 * origin stood when the gesture began, and it is restored while the drag stays within
	 * touchSlop.
	 */
	private float offsetX = 0;
	private float offsetY = 0;
	private float anchorX = 0;
	private float anchorY = 0;

	private boolean hasMoved = false;

	/**
	 * Pinch center in view pixels, which onDraw keeps fixed while zooming. It is set to 0 when the
	 * picture is recentered outside a pinch.
	 */
	private float touchX = 0;
	private float touchY = 0;

	/**
	 * Distance of the latest move from the gesture start. ACTION_UP still treats a drag shorter
	 * than 10 px as a tap.
	 */
	private double dragDistance = 0.0;
	private boolean isPinching = false;

	private ScaleGestureDetector scaleDetector;

	private Activity activity;

	private ProgressDialog progressDialog;




	private int touchMode;


	Bitmap perspectiveIcon = null;
	private Paint bitmapPaint;
	private Paint textPaint;
	private Paint strokePaint;

	private ColorBoard board = null;

	/**
	 * Thread for board loading, region-map building and video frames. setArtwork creates a new one
	 * each time, and saveAndStop quits it.
	 */
	private HandlerThread workerThread;
	private Handler workerHandler = new Handler();


	private boolean vibrationEnabled = true;
	private boolean completedAtOpen = false;

	/**
	 * Finger travel in pixels before a move counts as a pan. initBoard recomputes it from the
	 * screen size, within 10 to 20.
	 */
	int touchSlop = 10;

	/**
	 * Board resolution in pixels. initBoard chooses 1080, or 720 when memory is short.
	 */
	private int boardSize = 1080;

	/**
	 * Amount added to zoom on each animator tick. startZoomAnimation makes it at most -0.1, so the
	 * animation only zooms out.
	 */
	private float zoomStep;

	/**
	 * False while the zoom is still shrinking. It becomes true for the 700 ms pause before the
	 * final snap, then resets for the next run.
	 */
	private boolean zoomSettled = false;

	/**
	 * Zoom-out animation started by checkCompletion. Every 5 ms it adds zoomStep until zoom is
	 * within 0.11 of fitZoom or the next step would reach zero, then waits 700 ms and snaps to
	 * fitZoom centered. Example: zoom 4, fitZoom 1, step -0.1 takes 29 ticks to reach 1.1, where
	 * the gap 0.1 stops it.
	 */
	private Runnable zoomAnimator = new Runnable() {
		@Override
		public void run() {
			zoom += zoomStep;
			invalidate();
			if (zoomSettled == false && 0.11 < Math.abs(fitZoom - zoom) && 0 < (zoom + zoomStep)) {
				uiHandler.postDelayed(this, 5);
			} else {
				if (zoomSettled == false) {
					zoomSettled = true;
					uiHandler.postDelayed(this, 700);
				} else {
					zoom = fitZoom;
					if (isPinching == false) {
						touchX = 0;
						touchY = 0;
					}
					// Centers the board by putting its middle at the middle of the view. Example:
					// size 1080, pixelScale 1, zoom 1, view 1080x1920 gives offsetX 0 and offsetY
					// 420.
					offsetX = -(board.size / 2.0f) * pixelScale * zoom + viewWidth / 2.0f;
					offsetY = -(board.size / 2.0f) * pixelScale * zoom + viewHeight / 2.0f;
					// Pan, render position, anchor and committed zoom are all set together, so the
					// next onDraw has nothing left to re-derive and draws exactly this position.
					panX = 0;
					panY = 0;
					renderX = offsetX;
					renderY = offsetY;
					anchorX = offsetX;
					anchorY = offsetY;
					committedZoom = zoom;
					invalidate();
					// fireworksPending is set by every tap fill and by auto-fill, so fireworks
					// play after a completion reached by filling. The fireworks' last frame then
					// opens the completion popup.
					if (fireworksPending) {
						fireworksPending = false;
						playFireworks();
					}
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(activity, activity.getString(R.string.alertDialog_common_ok), Toast.LENGTH_SHORT);
					toast.show();
					zoomSettled = false;

				}
			}
		}
	};

	/**
	 * Consumed by zoomAnimator when it settles, and cleared there before playFireworks runs.
	 */
	boolean fireworksPending = false;

	private AnimationDrawable fireworksAnim;
	// The drawable holds its callback only weakly, so the view keeps it while the animation runs.
	private LastFrameCallback fireworksCallback;

	/**
	 * Set just before a rewarded ad is shown and cleared in setArtwork. While it is true,
	 * saveAndStop keeps the board loaded.
	 */
	private boolean rewardPending = false;
	private TextView videoLoadingText = null;

	/**
	 * Worker-thread half of the video share. It saves progress when the history is longer than the
	 * saved copy, then renders 480 px frames. The UI half opens the video popup, whose close
	 * reopens the completion popup, and clears the busy flag the caller set.
	 */
	private Runnable shareTask = new Runnable() {
		@Override
		public void run() {
			if (board.history != null) {
				if (ColorBoard.savedCount(artworkName) < board.history.size()) {
					board.saveProgress(artworkName + ".txt");
				}
			}
			board.renderVideoFrames(artworkName + ".svg", 480);
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					VideoMaker vm = new VideoMaker() {
						@Override
						public void close() {
							showCompletePopup();
						}
					};
					vm.createVideoPopup((AppCompatActivity) activity, board.videoGray, board.videoColors,
							board.videoFinished, artworkName, board.videoFillOrder, board.videoRepeatGroups);
					if (activity != null && !activity.isFinishing()) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					busy = false;
				}
			});

		}
	};

	/**
	 * Runs on the UI thread after the 100 ms delay set by a long press on reset. It deletes the
	 * saved picture, resets the board and palette row, and reselects the first color.
	 */
	private Runnable resetTask = new Runnable() {

		@Override
		public void run() {
			busy = true;
			CompletionStore.deleteSavedPicture(artworkName, activity);

			resetBoardState();

			// Clearing this lets onDraw build the region map if it was skipped because the picture
			// opened already complete.
			completedAtOpen = false;

			if (activity != null && !activity.isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			busy = false;

			// busy is cleared first because selectColor returns at once while busy.
			selectColor(colorButtons.get(0));
		}
	};

	/**
	 * Both are set in initBoard. selectorSize (70 dp in pixels) is the mini-map size and also the
	 * top margin onDraw keeps free when clamping.
	 */
	float density;
	float selectorSize;

	/**
	 * Pending reward: 1 sets hints to one, 2 adds hints with at least three, and 3 starts the
	 * video share. 0 means no reward is pending.
	 */
	private int rewardMode = 0;

	/**
	 * Fires after the idle delay that refreshCount and the hint button schedule. It starts the
	 * progress button unless ads are turned off.
	 */
	private Runnable hintTask = new Runnable() {
		@Override
		public void run() {
			if (parentActivity.isNoAds()) {
				return;
			}
			startHintProgress();
		}
	};

	private ColorByNumberActivity parentActivity = null;

	private float progressValue = 0;

	/**
	 * Animates the progress fab, one tick every 100 ms, from 0 to 100. At 100 it stops reposting,
	 * moves the button back, and schedules hintTask again if one or no hint is left.
	 */
	private Runnable progressTask = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			if (progressValue == 0) {
				// The first tick shifts the button left by 1.1 of its width and shows it. The
				// final tick shifts it right by the same amount.
				progressButton.animate().translationX(-progressButton.getWidth() * 1.1f).start();
				progressButton.setVisibility(View.VISIBLE);
			}
			// Each tick adds about 1.43, so 100 is reached after 70 ticks, about 7 seconds.
			progressValue += 1 / 0.7f;
			progressButton.setProgress(progressValue);
			Log.i("hoge", "prog:" + progressValue);

			if (progressValue < 100) {
				uiHandler.postDelayed(this, 100);
			} else {
				progressButton.animate().translationX(progressButton.getWidth() * 1.1f).start();
				if (toolCounter <= 1) {
					// The delay is 300 s plus 0 to 4 minutes, so 300, 360, 420, 480 or 540
					// seconds.
					int sec = 300 + new Random().nextInt(5) * 60;
					uiHandler.removeCallbacks(hintTask);
					uiHandler.postDelayed(hintTask, sec * 1000);
				}
			}
			int top = 7;
			int interval = 1;
			int reset = 20;
			// Bobbing effect. While progressValue % 20 is below 10 the button moves down 7 px and
			// shrinks over 400 ms, otherwise it moves up and grows over 200 ms. The phase flips
			// about every 7 ticks.
			if (progressValue % reset < reset / 2) {
				progressButton.animate().translationY(interval * top).setDuration(200 * reset / 10).start();
				progressButton.animate().scaleX(1.0f / 1.1f).scaleY(1.0f / 1.1f).setDuration(200 * reset / 10).start();

			} else {
				progressButton.animate().translationY(-interval * top).setDuration(200).start();
				progressButton.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
			}
		}
	};

	/**
	 * Pending auto-fill entries as {cellX, cellY, regionIndex}. It is null when no auto-fill has
	 * been prepared, and autoFillTask sets it back to null when done.
	 */
	private ArrayList<int[]> fillOrder = null;

	/**
	 * Fills at most 30 entries per run, removing each one. Entries already filled are dropped but
	 * still count toward the 30. It reposts with no delay so the view can redraw between batches.
	 * When the list is empty it refreshes every color's count and clears the list.
	 */
	private Runnable autoFillTask = new Runnable() {

		@Override
		public void run() {
			busy = true;
			int count = 0;
			Iterator<int[]> iterator = fillOrder.iterator();
			while (iterator.hasNext()) {
				if (30 < ++count) {
					break;
				}
				int[] info = iterator.next();
				int colorIndex = info[2];
				if (board.filled[colorIndex] == true) {
					iterator.remove();
					continue;
				}
				fillCount++;
				board.fill(colorIndex);
				// Small regions linked to a filled region are filled along with it, which also
				// happens on a tap fill.
				if (board.smallRegions.containsKey(colorIndex)) {
					for (int i = 0; i < board.smallRegions.get(colorIndex).size(); i++) {
						int smallIndex = board.smallRegions.get(colorIndex).get(i);
						if (board.filled[smallIndex] == false) {
							board.fill(smallIndex);
						}
					}
				}

				// refreshCount may finish the selected color and switch the selection. The final
				// loop over all colors covers colors that were never selected during the run.
				refreshCount(selectedIndex);
				iterator.remove();
			}
			busy = false;
			if (0 < fillOrder.size()) {
				uiHandler.postDelayed(this, 0);
			} else {
				for (int i = 0; i < board.palette.size(); i++) {
					refreshCount(i);
				}
				fillOrder.clear();
				fillOrder = null;
			}
			invalidate();

		}
	};

	/**
	 * View size, read again on every onDraw. initBoard relies on these, and renderTask is only
	 * posted from onDraw after they are set.
	 */
	float viewWidth;
	float viewHeight;

	/**
	 * Content origin actually drawn, after onDraw clamps offsetX/Y so the picture stays on screen.
	 */
	private float renderX = 0.0f;
	private float renderY = 0.0f;

	/**
	 * Number of fills since the view opened. It sets the period of the optional autosave in
	 * updateTotals.
	 */
	int fillCount = 0;

	/**
	 * panX/Y is the extra shift onDraw derives to keep the pinch center fixed. layerSet makes the
	 * hardware layer request happen only once.
	 */
	float panX = 0, panY = 0;
	boolean layerSet = false;
	

	private Handler uiHandler = new Handler();

	/**
	 * Set while loading, filling, sharing or resetting. onDraw, touches and most click handlers
	 * return early while it is true.
	 */
	private boolean busy = false;

	/**
	 * Stage one of loading, posted by onDraw when there is no bitmap yet.
	 */
	private Runnable renderTask = new Runnable() {
		@Override
		public void run() {
			busy = true;
			initBoard();
		}
	};

	// periodic progress saving in updateTotals
	private boolean autoSaveEnabled = false;

	/**
	 * True once the palette row is built. It gates the save in saveAndStop and the vibration when
	 * a color is finished.
	 */
	boolean boardLoaded = false;

	/**
	 * Stage two of loading, posted by onDraw once the bitmap exists but no region map does. It
	 * builds the map on the worker, then on the UI thread builds the palette, marks finished
	 * colors, applies the grid highlight and clears busy.
	 */
	private Runnable initTask = new Runnable() {

		@Override
		public void run() {
			busy = true;
			board.buildRegionMap();

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					buildColorButtons();
					for (int i = 0; i < board.palette.size(); i++) {
						countLabels.get(i).setText(String.valueOf(board.filledCounts.get(i)) + "/" + String.valueOf(board.totalCounts.get(i)));
						// Colors already complete at load are hidden here directly. boardLoaded is
						// still false at this point, so later refreshCount calls do not vibrate
						// for them.
						if (board.filledCounts.get(i).intValue() == board.totalCounts.get(i).intValue()) {
							countLabels.get(i).setBackgroundColor(Color.BLACK);
							countLabels.get(i).setTextColor(Color.WHITE);
							colorButtons.get(i).setText("OK");
							countLabels.get(i).setVisibility(View.GONE);
							colorButtons.get(i).setVisibility(View.GONE);
						}
					}

					if (gridVisible == true) {
						board.highlightPattern(selectedIndex);
					}


					if (activity != null && !activity.isFinishing()) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					busy = false;
					// Runs after busy is cleared so its selectColor call can act. It also
					// refreshes the total and the hint timer.
					refreshCount(0);

					boardLoaded = true;
					invalidate();
				}
			});
		}
	};

	/**
	 * Both lists are index-aligned with board.palette, one label and one button per color.
	 */
	ArrayList<TextView> countLabels;
	ArrayList<PushButton> colorButtons;

	/**
	 * miniIconRect is where the icon is drawn. miniMapRect, inset inside it, is where the board
	 * thumbnail and viewport box go. miniIconSrcRect covers the whole icon.
	 */
	private Rect miniIconRect = null;
	private Rect miniIconSrcRect = null;
	private Rect miniMapRect = null;

	private Toast toast;

	private String artworkName;

	private int artworkId;

	private String artworkPath;

	private boolean gridVisible;

	private FabButton progressButton;

	/**
	 * Hints left. -1 means ads are off, 0 means the next use requires a rewarded ad, and 1 to 3
	 * pick the button art. The value is saved to preferences in saveAndStop.
	 */
	private int toolCounter;

	public Zoom_view_svg(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Releases the board, recycles the mini-map icon and empties the palette row. The activity's
	 * views must still exist.
	 */
	public void releaseResources() {
		if (board != null) {
			board.release();
		}
		if (perspectiveIcon != null) {
			perspectiveIcon.recycle();
			perspectiveIcon = null;
		}
		LinearLayout lay = (LinearLayout) activity.findViewById(R.id.llBtn);
		lay.removeAllViews();
	}

	/**
	 * Leave path. It stores the hint count, cancels every pending task on both handlers, dismisses
	 * the spinner, quits the worker, saves progress and a thumbnail, then releases the board
	 * unless a reward is pending.
	 */
	public void saveAndStop() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("toolCounter", toolCounter);
		editor.commit();

		// Every task is removed from both handlers so none runs against a board that is about to
		// be released.
		uiHandler.removeCallbacks(resetTask);
		workerHandler.removeCallbacks(renderTask);
		uiHandler.removeCallbacks(zoomAnimator);
		uiHandler.removeCallbacks(autoFillTask);
		workerHandler.removeCallbacks(initTask);
		workerHandler.removeCallbacks(shareTask);
		uiHandler.removeCallbacks(shareTask);
		uiHandler.removeCallbacks(progressTask);
		uiHandler.removeCallbacks(hintTask);

		if (activity != null && !activity.isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		// The quit is posted rather than called, so the worker first finishes any task it is
		// already running.
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				workerThread.quit();
				workerThread = null;
			}

		});
		busy = false;

		if (boardLoaded == true) {
			// Saves when the stored count is not ahead of the history, so equal counts save again.
			// The highlight is cleared before the 240 px thumbnail is rendered.
			if (ColorBoard.savedCount(artworkName) <= board.history.size()) {
				board.saveProgress(artworkName + ".txt");
				board.highlightPattern(-1);
				board.saveThumbnail(artworkName + ".svg", activity, 240);
			}
		}


		// While a rewarded ad is pending (rewardPending), resources are kept so the board is still
		// usable when the ad returns, and it stays loaded so that the next leave saves it again.
		if (rewardPending == false) {
			boardLoaded = false;
			releaseResources();
		}
	}

	/**
	 * Prepares the view for one artwork. It reads settings, starts a new worker thread, wires the
	 * back, completion and grid buttons, and switches to view-only mode when the artwork is
	 * already marked complete. Loading itself starts later from onDraw.
	 */
	public void setArtwork(int artworkId, String artworkName, String artworkPath) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		vibrationEnabled = prefs.getBoolean("flagVibration", true);
		// The default is 2 hints on first use. A stored -1 from no-ads mode becomes 0.
		toolCounter = prefs.getInt("toolCounter", 2);
		toolCounter = Math.max(0, toolCounter);


		ImageView fw = (ImageView) activity.findViewById(R.id.iv_fireworks);
		fw.setVisibility(View.INVISIBLE);

		// A new thread is needed each time because saveAndStop quit the previous one.
		workerThread = new HandlerThread("other");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
		workerHandler.removeCallbacks(renderTask);
		workerHandler.removeCallbacks(initTask);
		// Busy here only when a reward started the video share while paused under the ad; the worker
		// that share was posted to has quit, so it starts on the new one.
		if (busy) {
			workerHandler.postDelayed(shareTask, 300);
		}

		// Cleared here, after the ad has returned, so the next saveAndStop releases resources
		// again.
		rewardPending = false;

		this.artworkId = artworkId;
		this.artworkName = artworkName;
		this.artworkPath = artworkPath;

		Button completion = (Button) activity.findViewById(R.id.btnComp);
		completion.setVisibility(View.INVISIBLE);
		

		
		completion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy) {
					return;
				}
				showCompletePopup();
			}
		});

		Button btnBack = (Button) activity.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (busy) {
					return;
				}
				activity.finish();
			}

		});
		// While busy, the click flips the toggle back, so its checked state stays unchanged.
		// Otherwise it highlights the selected color's regions, or clears the highlight with -1.
		ToggleButton gridOnOff = (ToggleButton) activity.findViewById(R.id.togGridShowHide);
		gridOnOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (busy) {
					((ToggleButton) arg0).toggle();
					return;
				}
				ToggleButton toggle = (ToggleButton) arg0;
				if (board == null) {
					return;
				}

				busy = true;
				if (toggle.isChecked()) {
					gridVisible = true;
					board.highlightPattern(selectedIndex);
				} else {
					gridVisible = false;
					board.highlightPattern(-1);
				}
				busy = false;
				invalidate();

			}
		});

		gridOnOff.setVisibility(View.VISIBLE);
		// The button's checked state is brought in line with gridVisible being true.
		gridOnOff.setChecked(true);

		gridVisible = true;

		invalidate();

		// Pictures already complete open showing the completion button without the grid toggle.
		// completedAtOpen then keeps onDraw from building the region map.
		if (CompletionStore.loadSvgCompleted().contains(artworkName)) {
			completedAtOpen = true;
			completion.setVisibility(View.VISIBLE);
			activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
		}

	}

	// Called after a rewarded video: mode 1/2 refills hints, mode 3 starts the video share.
	public void onRewarded() {
		if (activity != null && !activity.isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		// Modes 1 and 2 refill hints. Mode 3 shows a spinner and restarts the share on the worker.
		if (rewardMode != 1 && rewardMode != 2) {
			if (rewardMode == 3) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.setMessage("....");
				progressDialog.show();
				// Stays busy until shareTask's UI step clears it.
				busy = true;

				workerHandler.removeCallbacks(shareTask);
				uiHandler.removeCallbacks(shareTask);
				workerHandler.postDelayed(shareTask, 300);
				rewardMode = 0;
			}
		} else {
			// Mode 1 always gives 1. Mode 2 with 0 hints gives max(3, 2) = 3, and with 2 hints
			// gives 4, which matches no branch below and leaves the button art unchanged.
			if (rewardMode == 1) {
				toolCounter = 1;
			} else {
				toolCounter = Math.max(3, toolCounter + rewardMode);
			}
			Button button = (Button) activity.findViewById(R.id.btnTool);
			if (toolCounter == 0) {
				button.setBackgroundResource(R.drawable.comp_btn_hint_ad);
			} else if (toolCounter == 1) {
				button.setBackgroundResource(R.drawable.comp_btn_hint1);
			} else if (toolCounter == 2) {
				button.setBackgroundResource(R.drawable.comp_btn_hint2);
			} else if (toolCounter == 3) {
				button.setBackgroundResource(R.drawable.comp_btn_hint3);
			}
			rewardMode = 0;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			editor.putInt("toolCounter", toolCounter);
			editor.commit();
		}
	}

	public TextView getVideoLoadingText() {
		return videoLoadingText;
	}

	/**
	 * The context must be an Activity, since it is cast here and used for view lookups and
	 * dialogs.
	 */
	private void init(Context context) {
		activity = (Activity) context;
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	/**
	 * Worker-thread half of loading. It picks the board resolution from free memory, creates or
	 * reuses the board, and loads the SVG. The UI half sets the source and destination rects,
	 * paints, fit zoom, mini-map rects and touch slop, then clears busy.
	 */
	private void initBoard() {
		bitmapPaint = new Paint();
		bitmapPaint.setColor(Color.MAGENTA);
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		String info = "id:" + this.artworkId + " path:" + this.artworkPath + " name:" + this.artworkName;
		Log.i("hogehoge", info);

		long freeMemory = ColorBoard.availableMemory(activity);
		boardSize = 1080;
		// 1080 * 1080 * 4 * 10 = 46,656,000. When ColorBoard.availableMemory reports less than
		// that, the board drops to 720.
		if (freeMemory < boardSize * boardSize * 4 * 10) {
			boardSize = 720;
		}

		
		// Example: a view 1080 wide with a 720 board gives pixelScale 1.5, contentWidth 1080 and
		// fitZoom 1.
		pixelScale = initialScale * viewWidth / boardSize;
		
		// An existing board with a bitmap is kept. The SVG is loaded into it either way.
		if (board == null || board.bitmap == null) {
			board = new ColorBoard(activity, boardSize, pixelScale);
		}
		board.loadSvg(artworkName + ".svg");

		// A failed load finishes the activity, but the UI step below is still posted.
		if (board.bitmap == null) {
			activity.finish();
		}

		uiHandler.post(new Runnable() {
			@Override
			public void run() {

				LinearLayout lay = (LinearLayout) activity.findViewById(R.id.llBtn);
				lay.removeAllViews();

				srcRect = new Rect(0, 0, boardSize, boardSize);
				dstRect = new Rect(0, 0, (int) (boardSize * pixelScale), (int) (boardSize * pixelScale));

				contentWidth = boardSize * pixelScale;
				contentHeight = boardSize * pixelScale;

				textPaint = new Paint();
				textPaint.setStyle(Paint.Style.FILL);
				textPaint.setAntiAlias(false);
				textPaint.setColor(Color.BLACK);
				
				strokePaint = new Paint();
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(3.0f);
				strokePaint.setAntiAlias(false);
				strokePaint.setColor(Color.argb(255, 0, 200, 0));

				fitZoom = viewWidth / contentWidth;
				zoom = fitZoom;
				setLabelTextSize(pixelScale);

				density = activity.getResources().getDisplayMetrics().density;

				selectorSize = density * 70;

				initIconRects();
				
				// Scales slop with the short screen side in dp: 360 dp gives 10 and 600 dp gives
				// 15, clamped to 10 to 20. Example: 1080 px at density 3 is 360 dp, so 10.
				touchSlop = (int) ((Math.min(viewWidth, viewHeight) / density - 360) / (600 - 360) * 5 + 10);
				touchSlop = Math.max(10, touchSlop);
				touchSlop = Math.min(20, touchSlop);
				
				if (activity != null && !activity.isFinishing()) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				busy = false;

				invalidate();

			}

		});

	}

	/**
	 * Example at density 3: pad 15, selectorSize 210, icon rect 15 to 225, inset 6, mini-map 21 to
	 * 210. drawViewport repeats this arithmetic, so the two must change together.
	 */
	private void initIconRects() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		perspectiveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.comp_btn_perspective, options);
		miniIconSrcRect = new Rect(0, 0, perspectiveIcon.getWidth(), perspectiveIcon.getHeight());
		float pad = 5 * density;
		miniIconRect = new Rect((int) pad, (int) pad, (int) (selectorSize + pad), (int) (selectorSize + pad));
		float inset = 0.4f * pad;
		miniMapRect = new Rect((int) (pad + inset), (int) (pad + inset), (int) (pad + selectorSize - inset * 2.5f), (int) (pad
				+ selectorSize - inset * 2.5f));
	}

	/**
	 * Resets the board and restores every palette button and label to its unfinished look. It
	 * builds the palette first if it was never built, such as after opening in view-only mode. It
	 * must run on the UI thread.
	 */
	private void resetBoardState() {
		board.reset();

		if(countLabels==null){
			buildColorButtons();
			boardLoaded = true;
		}
		for (int i = 0; i < board.palette.size(); i++) {

			countLabels.get(i).setVisibility(View.VISIBLE);
			colorButtons.get(i).setVisibility(View.VISIBLE);
			countLabels.get(i).setBackgroundColor(Color.WHITE);
			countLabels.get(i).setTextColor(Color.BLACK);
			colorButtons.get(i).setText(String.valueOf(i));
			refreshCount(i);
		}
		refreshCount(0);
		
		activity.findViewById(R.id.btnComp).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.togGridShowHide).setVisibility(View.VISIBLE);
		invalidate();
	}

	/**
	 * Long-press auto-fill. It does nothing once the completion button shows. The first call
	 * collects every unfilled, non-hidden region and sorts it. Later calls reuse the remaining
	 * list and just restart the task.
	 */
	private void startAutoFill(View view) {

		Button completion = (Button) activity.findViewById(R.id.btnComp);
		
		refreshCount(0);

		if (completion.getVisibility() == View.VISIBLE) {
			return;
		}

		if (fillOrder == null) {


			fireworksPending = true;
			fillOrder = new ArrayList<>();

			for (int i = 0; i < board.filled.length; i++) {
				if (board.filled[i] == true || board.hidden[i] == true) {
					continue;
				}
				float x = board.labels[i * 3];
				float y = board.labels[i * 3 + 1];
				int[] info = new int[3];
				// Label position reduced to a coarse 10x10 grid. Example: a label at (540, 108) on
				// a 1080 board lands in cell (5, 1).
				info[0] = (int) (x * 10f / board.size);
				info[1] = (int) (y * 10f / board.size);
				info[2] = i;
				fillOrder.add(info);
			}
			// Sorts rows first, then columns within a row, so the fill sweeps top to bottom and
			// left to right by grid cell.
			Collections.sort(fillOrder, new Comparator<int[]>() {
				@Override
				public int compare(int[] lhs, int[] rhs) {
					if (lhs[1] < rhs[1]) {
						return -1;
					} else {
						if (lhs[1] > rhs[1]) {
							return 1;
						} else {
							if (lhs[0] < rhs[0]) {
								return -1;
							} else {
								if (lhs[0] > rhs[0]) {
									return 1;
								} else {
									return 0;
								}
							}
						}
					}
				}
			});
		}
		uiHandler.removeCallbacks(autoFillTask);
		uiHandler.postDelayed(autoFillTask, 100);
	}

	/**
	 * Opens a share chooser with the app text, which is also copied to the clipboard. The saved
	 * picture from the share folder is attached when it exists.
	 */
	private void shareArtwork(String fileName) {
		String appName = activity.getString(R.string.app_name);
		String text = AppUtils.buildShareText(activity)
				+ "\nhttps://play.google.com/store/apps/details?id=com.galratix.ColorNo33_castle";
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
		builder.setChooserTitle(activity.getString(R.string.setting_share) + ":"
				+ activity.getString(R.string.app_name));
		builder.setSubject(appName);
		builder.setText(text);
		new ClipboardHelper(activity).copyText(null, text);
		File file = new File(AppUtils.getSaveDirectory() + "share/" + fileName);
		if (file.exists()) {
			// From Android N on, the file is shared through a FileProvider content URI with read
			// permission granted. Older versions attach a file URI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				builder.setStream(FileProvider.getUriForFile(activity, "com.galratix.ColorNo33_castle.fileprovider", file));
				builder.setType("image/png");
				Intent intent = builder.createChooserIntent();
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent);
				return;
			}
			builder.setStream(Uri.fromFile(file));
			builder.setType("image/png");
		} else {
			// With no saved file, only the text is shared.
			builder.setType("text/plain");
		}
		builder.startChooser();
	}

	/**
	 * Builds the completion popup: video and picture sharing, download, reset, tag info and
	 * navigation. Every action that starts work checks busy first.
	 */
	private void showCompletePopup() {
		final Activity hostActivity = activity;

		final PopupHelper popup = new PopupHelper(hostActivity);
		LayoutInflater inflater = hostActivity.getLayoutInflater();
		View view = inflater.inflate(R.layout.popup_comp, null);

		final LinearLayout ll1 = (LinearLayout) view.findViewById(R.id.ll1);

		Button btnInfo = (Button) view.findViewById(R.id.btnInfo);

		Button btnShareVideo = (Button) view.findViewById(R.id.btnShareVideo);
		Button btnSharePicture = (Button) view.findViewById(R.id.btnSharePicture);
		Button btnDownloadPicture = (Button) view.findViewById(R.id.btnDownloadPicture);

		Button btnReset = (Button) view.findViewById(R.id.btnReset);
		Button btnBackToQuest = (Button) view.findViewById(R.id.btnBack);
		Button btnClose = (Button) view.findViewById(R.id.btnClose);

		// The video row appears only when there are at least 3 history steps and the device runs
		// JELLY_BEAN or later.
		if ((board.history != null) && (3 <= board.history.size()) && (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT)) {
			ll1.setVisibility(View.VISIBLE);
		} else {
			ll1.setVisibility(View.GONE);
		}

		btnBackToQuest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (popup.getPopupWindow().isShowing()) {
					popup.getPopupWindow().dismiss();
				}
				activity.finish();
			}

		});

		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (popup.getPopupWindow().isShowing()) {
					popup.getPopupWindow().dismiss();
				}
			}

		});
		// artworkId -1 hides reset. -2 never shows the info button.
		if (artworkId == -1) {
			btnReset.setVisibility(View.INVISIBLE);
		}
		if (artworkId != -2) {
			if (TagInfoPopup.loadTagInfo(artworkName, hostActivity) == true) {
				btnInfo.setVisibility(View.VISIBLE);
				btnInfo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (popup.getPopupWindow().isShowing()) {
							popup.getPopupWindow().dismiss();
						}
						TagInfoPopup.showTagInfo(artworkName, hostActivity);
					}

				});
			} else {
				btnInfo.setVisibility(View.GONE);
			}
		} else {
			btnInfo.setVisibility(View.GONE);
		}

		btnShareVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (popup.getPopupWindow().isShowing()) {
					popup.getPopupWindow().dismiss();
				}
				final String sp = AppUtils.getSaveDirectory() + "share/";
				Boolean noAds = parentActivity.isNoAds();
				File vf = new File(sp + artworkName + "_s.mp4");
				RewardedAdManager videoAd = parentActivity.getVideoAd();
				// An ad is required only when ads are on, at least 2 pictures are complete, no
				// video exists yet, and the ad manager is present and has not failed. Otherwise
				// the share starts directly.
				if (noAds == false && 2 <= CompletionStore.loadSvgCompleted().size()
						&& !vf.exists() && videoAd != null && videoAd.hasFailedToLoad() == false) {
					showVideoAdPopup();
				} else {
					if (activity != null && !activity.isFinishing()) {
						if (activity != null && !activity.isFinishing()) {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
						progressDialog = new ProgressDialog(activity);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(false);
						progressDialog.setMessage("...");
						progressDialog.show();
						busy = true;

						workerHandler.removeCallbacks(shareTask);
						workerHandler.postDelayed(shareTask, 0);
					}
				}
			}
		});

		btnSharePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (popup.getPopupWindow().isShowing()) {
					popup.getPopupWindow().dismiss();
				}
				// The third argument is false for sharing and true for the download button.
				board.savePicture(artworkName + ".svg", 720, false);
				shareArtwork(artworkName + "_720.png");
			}
		});
		btnDownloadPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (popup.getPopupWindow().isShowing()) {
					popup.getPopupWindow().dismiss();
				}
				board.savePicture(artworkName + ".svg", 720, true);
				// From Android R on, a plain toast appears. Earlier versions name the share
				// folder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					Toast.makeText(hostActivity, hostActivity.getString(R.string.alertDialog_common_ok),
							Toast.LENGTH_LONG).show();
				} else {
					String downloadedAt = AppUtils.getSaveDirectory() + "share";
					Toast.makeText(hostActivity, hostActivity.getString(R.string.view_popup_long_click_downloaded_at,
							downloadedAt), Toast.LENGTH_LONG).show();
				}
			}
		});

		// A short click only shows a hint. The reset itself needs a long press.
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				Toast.makeText(hostActivity,
						hostActivity.getString(R.string.view_popup_long_click_short_reset),
						Toast.LENGTH_LONG).show();
			}
		});
		btnReset.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (popup.getPopupWindow().isShowing()) {
					popup.getPopupWindow().dismiss();
				}

				if (activity != null && !activity.isFinishing()) {
					if (activity != null && !activity.isFinishing()) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					progressDialog = new ProgressDialog(activity);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(".");
					progressDialog.show();
					busy = true;

					uiHandler.removeCallbacks(resetTask);
					uiHandler.postDelayed(resetTask, 100);
				}
				return true;
			}
		});


		popup.setContentView(view);
		popup.setGravity(Gravity.CENTER);
		popup.setPortraitHeightRatio(-1);
		popup.showAtLayoutId(R.id.rlRoot);
		popup.setFocusable(true);

	}

	/**
	 * Offers a rewarded ad before the video share. The loading text stays blank only when the
	 * network is up and the ad is loaded. Cancel returns to the completion popup.
	 */
	private void showVideoAdPopup() {
		RewardedAdManager rewardAd = this.parentActivity.getVideoAd();
		final PopupHelper popup = new PopupHelper(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.popup_make_video_ad, null);

		Button btnVideo = (Button) view.findViewById(R.id.btnVideo);
		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		videoLoadingText = (TextView) view.findViewById(R.id.txtloading);
		if (AppUtils.isNetworkConnected(activity) && rewardAd.isLoaded()) {
			videoLoadingText.setText(" ");
		} else {
			videoLoadingText.setText(activity.getString(R.string.watchVideo_loading));
		}

		btnVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (popup.getPopupWindow().isShowing()) {
					popup.getPopupWindow().dismiss();
				}
				if (rewardAd != null && rewardAd.isLoaded()) {
					// rewardPending keeps saveAndStop from releasing the board while the ad is
					// shown.
					rewardPending = true;
					rewardMode = 3;
					rewardAd.show();
				} else {
					HintPopup hintPop = new HintPopup(activity);
					hintPop.showMessage("4m",
							"center", activity.getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (popup.getPopupWindow().isShowing()) {
					popup.getPopupWindow().dismiss();
				}
				showCompletePopup();
			}
		});

		popup.setContentView(view);
		popup.setGravity(Gravity.CENTER);
		popup.setPortraitHeightRatio(-1);
		popup.getPopupWindow().setOutsideTouchable(true);
		popup.getPopupWindow().setFocusable(true);
		popup.showAtLayoutId(R.id.rlRoot);
	}

	/**
	 * Example: zoom 3 and fitZoom 1 give (1 - 3) / 30, about -0.067, raised in size to -0.1 per
	 * tick.
	 */
	private void startZoomAnimation() {

		if (board.bitmap == null) {
			return;
		}
		zoomStep = (fitZoom - zoom) / 30;
		zoomStep = Math.min(zoomStep, -0.1f);
		uiHandler.removeCallbacks(zoomAnimator);
		uiHandler.postDelayed(zoomAnimator, 10);
	}

	/**
	 * Restarts the progress animation from 0 after a 1 s delay.
	 */
	private void startHintProgress() {
		progressValue = 0;
		this.progressButton.setProgress(0);
		uiHandler.removeCallbacks(progressTask);
		uiHandler.postDelayed(progressTask,1000);
	}

	/**
	 * Hint action. It finds the lowest-index region that is unfilled, not hidden and of the
	 * selected color, then centers its label at the current zoom. With no such region it does
	 * nothing.
	 */
	private void centerOnColor(View view) {
		if (busy) {
			return;
		}
		if (board.bitmap == null) {
			return;
		}
		int correctColor = board.palette.get(selectedIndex);
		int count = 0;
		
		while (count < board.regionColors.length) {
			if (!board.filled[count] && !board.hidden[count] && correctColor == board.regionColors[count]) {
				break;
			}
			count++;
		}
		if(board.regionColors.length<=count){
			return;
		}
		float x = board.labels[3 * count];
		float y = board.labels[3 * count + 1];

		touchX = 0;
		touchY = 0;
		// Example: label (300, 500), zoom 2, view 1080x1920 gives offsetX -600 + 540 = -60 and
		// offsetY -1000 + 960 = -40.
		offsetX = -x * zoom + viewWidth / 2.0f;
		offsetY = -y * zoom + viewHeight / 2.0f;
		panX = 0;
		panY = 0;
		renderX = offsetX;
		renderY = offsetY;
		anchorX = offsetX;
		anchorY = offsetY;
		committedZoom = zoom;
		invalidate();
	}

	/**
	 * Sets a default size and centered alignment. onDraw sets the size again for each label.
	 */
	private void setLabelTextSize(float pixelScale) {
		textPaint.setTextSize(pixelScale*0.5f);
		textPaint.setTextAlign(Align.CENTER);
	}

	/**
	 * Builds one label-and-button column per palette color, then wires the progress fab and the
	 * hint button. The llBtn row must already be laid out, because its height sizes the buttons.
	 */
	private void buildColorButtons() {
		LinearLayout ll = (LinearLayout) activity.findViewById(R.id.llBtn);
		ll.removeAllViews();

		colorButtons = new ArrayList<PushButton>();
		countLabels = new ArrayList<TextView>();

		float toolWidth = activity.findViewById(R.id.btnTool).getLayoutParams().width;
		
		// Example: view 1080 and tool 180 give 180 px columns, so five columns span the width
		// beside the tool button.
		int buttonWidth = (int) ((viewWidth-toolWidth)/5);
		// Buttons are the row height divided by 1.3. Labels use btnSize/5 and numbers btnSize/2.5
		// as pixel text sizes.
		int btnSize = (int) ((ll.getHeight()) / 1.3);
		
		for (int i = 0; i < board.palette.size(); i++) {

			LinearLayout buttonColumn = new LinearLayout(activity);
			buttonColumn.setOrientation(LinearLayout.VERTICAL);

			TextView countLabel = new TextView(activity);
			countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnSize/5);
			countLabel.setTextColor(Color.BLACK);
			countLabel.setGravity(Gravity.CENTER);
			countLabel.setIncludeFontPadding(false);

			PushButton btn = new PushButton(activity);
			if (i == selectedIndex) {
				btn.setBackgroundResource(R.drawable.comp_btn_color_big);
			} else {
				btn.setBackgroundResource(R.drawable.comp_btn_color_small);
			}
			// mutate gives this button its own drawable state, so the color filter tints only this
			// button.
			btn.getBackground().mutate();

			btn.getBackground().setColorFilter(board.palette.get(i), Mode.MULTIPLY);

			if (board.darkColors.get(i) == true) {
				btn.setTextColor(Color.WHITE);
			} else {
				btn.setTextColor(Color.BLACK);
			}

			buttonColumn.addView(countLabel);
			buttonColumn.addView(btn);

			ll.addView(buttonColumn);
			countLabels.add(countLabel);
			colorButtons.add(btn);

			countLabel.getLayoutParams().width = buttonWidth;
			countLabel.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			btn.getLayoutParams().width = buttonWidth;
			btn.getLayoutParams().height =  btnSize;
			btn.setText(String.valueOf(i));
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnSize/2.5f);

			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (busy) {
						return;
					}
					selectColor(view);
				}
			});
			refreshCount(i);
		}

		progressButton = (FabButton) activity.findViewById(R.id.btnPopupToolProg);
		progressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uiHandler.removeCallbacks(progressTask);
				uiHandler.removeCallbacks(hintTask);
				progressButton.setVisibility(View.INVISIBLE);
				progressButton.animate().translationX(0).translationY(0).setDuration(0).start();
				progressValue = 0;
				progressButton.setProgress(progressValue);

				RewardedAdManager rewardAd = parentActivity.getVideoAd();
				if (rewardAd != null && rewardAd.isLoaded()) {
					rewardPending = true;
					rewardMode = 2;
					rewardAd.show();
				} else {
					HintPopup info = new HintPopup(activity);
					info.showMessage("4m",
							"center", activity.getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true,
							100);
				}

			}
		});

		uiHandler.removeCallbacks(hintTask);
		Button button = (Button) activity.findViewById(R.id.btnTool);
		Boolean noAds = parentActivity.isNoAds();
		// With ads off, toolCounter becomes -1, and clicks center on a color without spending
		// hints.
		if (noAds) {
			toolCounter = -1;
			button.setBackgroundResource(R.drawable.comp_btn_hint);
		}
		if (toolCounter == 0) {
			button.setBackgroundResource(R.drawable.comp_btn_hint_ad);
		} else if (toolCounter == 1) {
			button.setBackgroundResource(R.drawable.comp_btn_hint1);
		} else if (toolCounter == 2) {
			button.setBackgroundResource(R.drawable.comp_btn_hint2);
		} else if (toolCounter == 3) {
			button.setBackgroundResource(R.drawable.comp_btn_hint3);
		}

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (busy) {
					return;
				}

				if (noAds) {
					centerOnColor(view);
					return;
				}

				// With no hints left, a loaded ad is shown in mode 1 and the progress fab is
				// reset. Otherwise a message reports that no ads are available.
				if (toolCounter <= 0) {
					RewardedAdManager rewardAd = parentActivity.getVideoAd();
					if (rewardAd != null && rewardAd.isLoaded()) {
						rewardPending = true;
						rewardMode = 1;
						progressButton.animate().translationX(0).translationY(0).setDuration(0).start();
						uiHandler.removeCallbacks(progressTask);
						progressValue = 0;
						progressButton.setProgress(progressValue);

						rewardAd.show();
					} else {
						HintPopup info = new HintPopup(activity);
						info.showMessage("4m",
								"center", activity.getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true,
								100);
					}

				} else {
					// Spends one hint. Reaching 0 schedules hintTask after 5 to 9 minutes.
					toolCounter -= 1;
					if (toolCounter == 0) {
						view.setBackgroundResource(R.drawable.comp_btn_hint_ad);
						
						int sec = 300 + new Random().nextInt(5) * 60;
						uiHandler.removeCallbacks(hintTask);
						uiHandler.postDelayed(hintTask, sec * 1000);
					} else if (toolCounter == 1) {
						view.setBackgroundResource(R.drawable.comp_btn_hint1);
					} else if (toolCounter == 2) {
						view.setBackgroundResource(R.drawable.comp_btn_hint2);
					} else if (toolCounter == 3) {
						view.setBackgroundResource(R.drawable.comp_btn_hint3);
					}

					centerOnColor(view);
				}
			}
		});

		// Starts auto-fill only when FlagFiles reports its first flag file.
		button.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (busy) {
					return true;
				}
				if (FlagFiles.hasFirstFlagFile() == true) {
					startAutoFill(view);
				}
				return true;
			}
		});
	}

	/**
	 * Enlarges the clicked color's button and shrinks the others. The tint is applied again
	 * because setBackgroundResource replaces the drawable. With the grid on, the new color's
	 * regions are highlighted.
	 */
	private void selectColor(View view) {
		if (busy) {
			return;

		}
		for (int i = 0; i < board.palette.size(); i++) {
			Button btn = colorButtons.get(i);
			if (btn == view) {
				if (view.equals("OK")) {
					continue;
				}
				colorButtons.get(i).setBackgroundResource(R.drawable.comp_btn_color_big);
				selectedIndex = i;
				if (gridVisible == true) {
					Log.i("hogehoge", "ppppattern:" + i);
					board.highlightPattern(i);
				}

			} else {
				colorButtons.get(i).setBackgroundResource(R.drawable.comp_btn_color_small);

			}
			colorButtons.get(i).getBackground().mutate();

			colorButtons.get(i).getBackground().setColorFilter(board.palette.get(i), Mode.MULTIPLY);
		}
		invalidate();
	}

	/**
	 * Maps the touch to a board pixel, finds a fillable region near it, fills that region and its
	 * small regions, and refreshes the selected color's count. busy blocks re-entry during the
	 * fill.
	 */
	private void fillAtTouch(MotionEvent ev) {
		if (busy) {
			return;
		}
		busy = true;

		fillCount++;

		float mx = offsetX;
		float my = offsetY;

		touchX = ev.getX();
		touchY = ev.getY();
		// Example: touch 540, pan 0, offset 0, contentWidth 1080, committedZoom 1, size 1080 gives
		// 0.5 of the width, so px 540. Results are clamped to 0..size-1.
		float pivotX = -panX + (touchX) - mx;
		float pivotY = -panY + (touchY) - my;
		pivotX /= contentWidth * committedZoom;
		pivotY /= contentHeight * committedZoom;
		int px = (int) ((pivotX * board.size));

		px = Math.max(Math.min(board.size - 1, px), 0);

		int py = (int) (pivotY * board.size);
		py = Math.max(Math.min(board.size - 1, py), 0);
		if (board.bitmap == null) {
			busy = false;
			return;
		}

		int dimension = board.bitmap.getWidth();
		int clickedIndex = findFillableIndex(px, py, dimension);

		if (clickedIndex == -1) {
			busy = false;
			return;
		}


		board.fill(clickedIndex);

		if (board.smallRegions.containsKey(clickedIndex)) {
			for (int i = 0; i < board.smallRegions.get(clickedIndex).size(); i++) {
				int smallIndex = board.smallRegions.get(clickedIndex).get(i);
				if (board.filled[smallIndex] == false) {
					board.fill(smallIndex);
					Log.i("hogehoge", "small:" + smallIndex);
				} else {
					Log.i("hogehoge", "small:done error");
				}
			}
		}

		fireworksPending = true;

		busy = false;
		refreshCount(selectedIndex);
		invalidate();

	}

	/**
	 * Runs once per artwork, and returns if the completion button already shows. It stops hint
	 * timers, marks the board and the store complete, hides the grid toggle and starts the
	 * zoom-out.
	 */
	private void checkCompletion() {
		uiHandler.removeCallbacks(progressTask);
		uiHandler.removeCallbacks(hintTask);
		Button completion = (Button) activity.findViewById(R.id.btnComp);
		if (completion.getVisibility() == View.VISIBLE) {
			return;
		}
		board.markCompleted(artworkName + ".svg", activity);
		Log.i("hogehoge", "ccccomp");
		completion.setVisibility(View.VISIBLE);
		activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
		CompletionStore.markSvgComplete(artworkName);
		startZoomAnimation();
	}

	/**
	 * Updates color i's counter and the total. When i is finished it vibrates (once loaded), hides
	 * its column, then selects the first unfinished color, or calls checkCompletion when none is
	 * left.
	 */
	private void refreshCount(int i) {

		countLabels.get(i).setText(String.valueOf(board.filledCounts.get(i)) + "/" + String.valueOf(board.totalCounts.get(i)));
		updateTotals();
		if (board.filledCounts.get(i).intValue() == board.totalCounts.get(i).intValue()) {
			countLabels.get(i).setBackgroundColor(Color.BLACK);
			countLabels.get(i).setTextColor(Color.WHITE);
			colorButtons.get(i).setText("OK");
			// Vibrates only when the column was still visible and loading is done, so colors
			// finished at load or already hidden stay silent.
			if (countLabels.get(i).getVisibility() == View.VISIBLE && boardLoaded == true) {
				if (vibrationEnabled) {
					Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
					vibrator.vibrate(300);
				}
			}

			countLabels.get(i).setVisibility(View.GONE);
			colorButtons.get(i).setVisibility(View.GONE);

			int count = 0;
			while (count < board.palette.size()) {
				// While the button list does not match the palette, count stays below the palette
				// size, so completion is not checked.
				if (colorButtons.size() != board.palette.size()) {
					break;
				}
				if (board.filledCounts.get(count).intValue() != board.totalCounts.get(count).intValue()) {
					Button button = colorButtons.get(count);
					selectColor(button);
					break;
				}
				count++;

			}
			if (count >= board.palette.size()) {
				checkCompletion();
			}
		}
	}

	/**
	 * Writes "done/all(percent%)" with the percentage rounded down. Example: 37/120 gives 30%.
	 * With all at 0 the double division gives NaN, which casts to 0.
	 */
	private void updateTotals() {
		int complete = 0, all = 0;
		for (int i = 0; i < board.filledCounts.size(); i++) {
			complete += board.filledCounts.get(i);
			all += board.totalCounts.get(i);
		}
		TextView totalCount = (TextView) activity.findViewById(R.id.txtTotalCount);
		double c = complete;
		double a = all;
		int percentage = (int) Math.floor(100.0 * c / a);
		totalCount.setText(complete + "/" + all + "(" + String.valueOf(percentage) + "%)");
		if (autoSaveEnabled == true) {
			// When enabled, it saves at fill counts 50, 100, 150 and so on, and only if the
			// history is ahead of the saved copy.
			if (fillCount % 50 == 0 && 10 < fillCount) {
				if (ColorBoard.savedCount(artworkName) < board.history.size()) {
					board.saveProgress(artworkName + ".txt");
				}
			}
		}
		// Each refresh restarts the 5 to 9 minute hint timer, so it fires only after a quiet
		// stretch.
		if (toolCounter <= 1) {
			int sec = 300 + new Random().nextInt(5) * 60;
			uiHandler.removeCallbacks(hintTask);
			uiHandler.postDelayed(hintTask, sec * 1000);
		}
	}

	/**
	 * Drawn after canvas.restore, so these rects are in plain view pixels.
	 */
	private void drawMiniMap(Canvas canvas) {
		bitmapPaint.setAlpha(255);
		canvas.drawBitmap(perspectiveIcon, miniIconSrcRect, miniIconRect, bitmapPaint);
		canvas.drawBitmap(board.bitmap, srcRect, miniMapRect, bitmapPaint);
		drawViewport(canvas);
	}


	/**
	 * Scales the visible part of the zoomed board into the mini-map span. Example: board drawn
	 * 2000 px wide, visibleLeft 500, span 50 puts the box's left edge 12.5 px past start. Edges
	 * are clamped to the span.
	 */
	private void drawViewport(Canvas canvas) {

		float pixelScaleZoom = pixelScale * zoom;
		float boardViewWidth = board.size * pixelScaleZoom;
		float boardViewHeight = board.size * pixelScaleZoom;

		float visibleLeft = -(panX + renderX);
		float visibleTop = -(panY + renderY);
		float visibleRight = viewWidth + visibleLeft;
		float visibleBottom = viewHeight + visibleTop;

		float pad = density * 5.0f;
		float inset = 0.4f * pad;
		float start = pad + inset;
		float endX = pad + selectorSize - inset * 2.5f;
		float endY = pad + selectorSize - inset * 2.5f;
		float spanX = endX - start;
		float spanY = endY - start;

		float boxLeft = Math.max(visibleLeft / boardViewWidth * spanX + start, start);
		float boxTop = Math.max(visibleTop / boardViewHeight * spanY + start, start);
		float boxRight = Math.min(spanX * (visibleRight / boardViewWidth) + start, endX);
		float boxBottom = Math.min(spanY * (visibleBottom / boardViewHeight) + start, endY);

		strokePaint.setStrokeWidth(3f);
		strokePaint.setColor(Color.argb(255, 255, 200, 0));
		canvas.drawRect(boxLeft, boxTop, boxRight, boxBottom, strokePaint);
		strokePaint.setStrokeWidth(1.0f);
		strokePaint.setColor(Color.BLACK);
		canvas.drawRect(boxLeft - 1.5f, boxTop - 1.5f, boxRight + 1.5f, boxBottom + 1.5f, strokePaint);
		canvas.drawRect(boxLeft + 1.5f, boxTop + 1.5f, boxRight - 1.5f, boxBottom - 1.5f, strokePaint);

	}

	private void drawNumber(Canvas canvas, int px, int py, String text) {
		canvas.drawText(text, px, py, textPaint);
	}

	/**
	 * Shows the fireworks view and restarts its frame animation from frame 0. When the last frame
	 * is reached, the callback stops the animation, hides the view and opens the completion popup.
	 */
	private void playFireworks() {
		ImageView fw = (ImageView) activity.findViewById(R.id.iv_fireworks);
		fw.setVisibility(View.VISIBLE);
		fw.setBackgroundResource(R.drawable.animation_list);
		fireworksAnim = (AnimationDrawable) fw.getBackground();
		fireworksCallback = new LastFrameCallback(fireworksAnim, fw) {
			@Override
			public void onLastFrame() {

				if (fireworksAnim.isRunning()) {
					fireworksAnim.stop();
				}
				fw.setVisibility(View.INVISIBLE);

				showCompletePopup();

			}
		};
		fireworksAnim.setCallback(fireworksCallback);
		fireworksAnim.stop();
		fireworksAnim.selectDrawable(0);
		fireworksAnim.start();
		Log.i("hogehoge", "firework:start");
	}

	// Searches outward from the touched pixel for an unfilled region of the selected color.
	private int findFillableIndex(int px, int py, int width) {
		if (board.regionMap == null) {
			return -1;
		}

		// Search radius in board pixels is the short view side over the on-screen pixel size,
		// divided by 14. Example: 1080x1920 view, pixelScale 1, zoom 2 gives 540 / 14, which is
		// 38.
		float inc = 1.0f;
		inc *= (pixelScale * zoom);
	
		inc = Math.min(viewWidth/inc, viewHeight/inc);
		inc/=7;
		inc/=2;
		int searchRadius = (int) (inc);

		int mx, my;
		mx = px;
		my = py;
		// The touched pixel is checked first. Entries equal to 0xffffff are skipped as no region.
		if (0 <= mx && mx <= width - 1 && 0 <= my && my <= width - 1) {
			int i = my * width + mx;
			int idx = 0;
			if (board.regionMap[i] != 0xffffff) {
				idx = board.regionMap[i];
				if (board.filled[idx] == false && board.hidden[idx] == false && board.colorToIndex.get(board.regionColors[idx]) == selectedIndex) {
					return idx;
				}
			}
		}
		// At each distance c, eight points are probed in this order: below, below-right, right,
		// above-right, above, above-left, left, below-left. The nearest ring with a match wins.
		for (int c = 1; c < searchRadius; c++) {
			int s = c;
			mx = px;
			my = py + s;
			if (0 <= mx && mx <= width - 1 && 0 <= my && my <= width - 1) {
				int i = my * width + mx;
				int idx = 0;
				if (board.regionMap[i] != 0xffffff) {
					idx = board.regionMap[i];
					if (board.filled[idx] == false && board.hidden[idx] == false && board.colorToIndex.get(board.regionColors[idx]) == selectedIndex) {
						return idx;
					}
				}
			}

			mx = px + s;
			my = py + s;
			if (0 <= mx && mx <= width - 1 && 0 <= my && my <= width - 1) {
				int i = my * width + mx;
				int idx = 0;
				if (board.regionMap[i] != 0xffffff) {
					idx = board.regionMap[i];
					if (board.filled[idx] == false && board.hidden[idx] == false && board.colorToIndex.get(board.regionColors[idx]) == selectedIndex) {
						return idx;
					}
				}
			}

			mx = px + s;
			my = py;
			if (0 <= mx && mx <= width - 1 && 0 <= my && my <= width - 1) {
				int i = my * width + mx;
				int idx = 0;
				if (board.regionMap[i] != 0xffffff) {
					idx = board.regionMap[i];
					if (board.filled[idx] == false && board.hidden[idx] == false && board.colorToIndex.get(board.regionColors[idx]) == selectedIndex) {
						return idx;
					}
				}
			}

			mx = px + s;
			my = py - s;
			if (0 <= mx && mx <= width - 1 && 0 <= my && my <= width - 1) {
				int i = my * width + mx;
				int idx = 0;
				if (board.regionMap[i] != 0xffffff) {
					idx = board.regionMap[i];
					if (board.filled[idx] == false && board.hidden[idx] == false && board.colorToIndex.get(board.regionColors[idx]) == selectedIndex) {
						return idx;
					}
				}
			}

			mx = px;
			my = py - s;
			if (0 <= mx && mx <= width - 1 && 0 <= my && my <= width - 1) {
				int i = my * width + mx;
				int idx = 0;
				if (board.regionMap[i] != 0xffffff) {
					idx = board.regionMap[i];
					if (board.filled[idx] == false && board.hidden[idx] == false && board.colorToIndex.get(board.regionColors[idx]) == selectedIndex) {
						return idx;
					}
				}
			}

			mx = px - s;
			my = py - s;
			if (0 <= mx && mx <= width - 1 && 0 <= my && my <= width - 1) {
				int i = my * width + mx;
				int idx = 0;
				if (board.regionMap[i] != 0xffffff) {
					idx = board.regionMap[i];
					if (board.filled[idx] == false && board.hidden[idx] == false && board.colorToIndex.get(board.regionColors[idx]) == selectedIndex) {
						return idx;
					}
				}
			}

			mx = px - s;
			my = py;
			if (0 <= mx && mx <= width - 1 && 0 <= my && my <= width - 1) {
				int i = my * width + mx;
				int idx = 0;
				if (board.regionMap[i] != 0xffffff) {
					idx = board.regionMap[i];
					if (board.filled[idx] == false && board.hidden[idx] == false && board.colorToIndex.get(board.regionColors[idx]) == selectedIndex) {
						return idx;
					}
				}
			}

			mx = px - s;
			my = py + s;
			if (0 <= mx && mx <= width - 1 && 0 <= my && my <= width - 1) {
				int i = my * width + mx;
				int idx = 0;
				if (board.regionMap[i] != 0xffffff) {
					idx = board.regionMap[i];
					if (board.filled[idx] == false && board.hidden[idx] == false && board.colorToIndex.get(board.regionColors[idx]) == selectedIndex) {
						return idx;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Back finishes the activity unless busy. It returns false either way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (busy) {
				return false;
			}
			activity.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Drives the two-stage load while there is no bitmap or no region map. Otherwise it clamps
	 * zoom, derives the pan, clamps the picture into view, draws the board and the numbers of
	 * unfilled visible regions, and adds the mini-map when zoomed in.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The hardware layer is requested once, only above GINGERBREAD_MR1.
		if (layerSet == false) {
			layerSet = true;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}

		viewWidth = getWidth();
		viewHeight = getHeight();

		if (busy) {
			return;
		}
		// Stage one: shows a spinner, logs memory use and posts renderTask.
		if (board == null || board.bitmap == null) {
			if(activity == null ||activity.isFinishing()){
				return;
			}
			if (activity != null && !activity.isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(".");
			progressDialog.show();
			busy = true;
			double totalMb = Runtime.getRuntime().totalMemory();
			totalMb /= 1000000;
			double usedMb = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			usedMb /= 1000000;
			double freeMb = Runtime.getRuntime().freeMemory();
			freeMb /= 1000000;
			double maxMb = Runtime.getRuntime().maxMemory();
			maxMb /= 1000000;
			String text = "java 1(MB) allnow:%.1f used:%.1f free:%.1f all:%.1f";
			Log.i("hogehoge", ":" + String.format(text, totalMb, usedMb, freeMb, maxMb));
			workerHandler.removeCallbacks(renderTask);
			workerHandler.postDelayed(renderTask, 0);
		}
		if (busy) {	return;}

		// Both zooms are kept within fitZoom to 30 * fitZoom before the pan math uses them.
		zoom = Math.max(minZoom * fitZoom, Math.min(zoom, maxZoom * fitZoom));
		committedZoom = Math.max(minZoom * fitZoom, Math.min(committedZoom, maxZoom * fitZoom));

		// keep the point under the pinch center fixed while the zoom changes
		float dx = contentWidth * zoom;
		float dy = contentHeight * zoom;
		float pivotX = -panX + touchX;
		float pivotY = -panY + touchY;
		// Example: contentWidth 1000, committedZoom 1, zoom 2, offsetX 0, panX 0, touchX 500 gives
		// a pivot fraction of 0.5, which lands at 1000, so panX becomes -500 and the point stays
		// at 500.
		panX = touchX / viewWidth * viewWidth - ((pivotX - offsetX) / (contentWidth * committedZoom) * dx + offsetX);
		panY = viewHeight * (touchY / viewHeight) - ((pivotY - offsetY) / (committedZoom * contentHeight) * dy + offsetY);
		renderX = offsetX;
		renderY = offsetY;

		// clamp the picture to the view; the top edge leaves room for the selector
		float min = Math.max((viewWidth - dx) / 2.0f, 0);
		// Narrower content is centered by min. Otherwise the left edge may not pass 0, and the
		// right edge may not come short of the view's right side.
		if (0 < offsetX + panX) {
			renderX = -panX;
		}
		if (offsetX + panX + dx < viewWidth - min) {
			renderX = viewWidth - panX - dx - min;
		}
		float min2 = Math.max((viewHeight - dy) / 2.0f, 0);
		if (0 < offsetY + panY - selectorSize) {
			renderY = -panY + selectorSize;
		}
		if (offsetY + panY + dy <= viewHeight - min2) {
			renderY = viewHeight - panY - dy - min2;
		}

		committedZoom = zoom;

		canvas.save();
		canvas.translate(panX, panY);
		canvas.scale(zoom, zoom);
		// After pan, scale, then render/zoom, the content origin sits at pan + render in view
		// pixels, and later drawing uses content units.
		canvas.translate(renderX / zoom, renderY / zoom);

		float pixelScaleZoom = pixelScale * zoom;
		// Visible area in board pixels, widened by 1 on each side. Multiplying by pixelScale below
		// gives the content-unit bounds that labels are tested against.
		float visibleWidth = viewWidth / pixelScaleZoom;
		float visibleHeight = viewHeight / pixelScaleZoom;
		float visibleLeft = -(panX + renderX) / pixelScaleZoom;
		float visibleTop = -(panY + renderY) / pixelScaleZoom;
		float leftEdge = visibleLeft - 1.0f;
		float rightEdge = visibleLeft + visibleWidth + 1.0f;
		float topEdge = visibleTop - 1.0f;
		float bottomEdge = visibleHeight + visibleTop + 1.0f;

		if (board != null && board.bitmap != null) {
			canvas.drawBitmap(board.bitmap, srcRect, dstRect, bitmapPaint);
			if (busy) {
				return;
			}

			// Stage two: without a region map, initTask is posted unless the picture opened
			// complete, which leaves it view-only.
			if (board.regionMap == null) {
				if(completedAtOpen){
					return;
				}
				if (activity == null || activity.isFinishing()) {
					return;
				}
				if (activity != null && !activity.isFinishing()) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				progressDialog = new ProgressDialog(activity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.setMessage("..");
				progressDialog.show();
				busy = true;

				workerHandler.removeCallbacks(initTask);
				workerHandler.postDelayed(initTask, 0);
			}
			if (busy) {
				return;
			}

			float leftPX = leftEdge * pixelScale;
			float rightPX = rightEdge * pixelScale;
			float topPX = topEdge * pixelScale;
			float bottomPX = bottomEdge * pixelScale;

			// Dividing by zoom caps numbers at about 199 px on screen. The label's own size
			// applies when smaller, and the selected color's numbers are red.
			float maxTextSize = (199.0f / (this.zoom));

			for (int i = 0; i < board.filled.length; i++) {
				if (board.filled[i] || board.hidden[i] == true) {
					continue;
				}
				float qx = board.labels[i * 3];
				if (qx < leftPX || rightPX < qx) {
					continue;
				}
				float qy = board.labels[i * 3 + 1];
				if (qy < topPX || bottomPX < qy) {
					continue;
				}
				float f = board.labels[i * 3 + 2];

				int colorNumber = board.colorToIndex.get(board.regionColors[i]).intValue();
				if (colorNumber == selectedIndex) {
					textPaint.setColor(Color.RED);
				} else {
					textPaint.setColor(Color.BLACK);
				}
				textPaint.setTextSize(Math.min(maxTextSize, f));
				drawNumber(canvas, (int) qx, (int) qy, String.valueOf(colorNumber));
			}

			canvas.restore();

			// Below 90% of the board visible, the mini-map is drawn and the back button hidden.
			if (visibleWidth < contentWidth / pixelScale * 0.9) {
				drawMiniMap(canvas);
				activity.findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
				return;
			}
			activity.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Consumes every event. Down records the drag origin, a second pointer starts a pinch at the
	 * midpoint, move pans beyond touchSlop, and up fills when nothing moved.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (busy) {
			return true;}
					
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			isPinching = false;
			touchMode = MODE_NONE;
			offsetX = renderX;
			offsetY = renderY;
			anchorX = offsetX;
			anchorY = offsetY;
			touchOffsetX = ev.getX() - anchorX;
			touchOffsetY = ev.getY() - anchorY;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			isPinching = true;
			touchMode = MODE_ZOOM;
			touchX = (ev.getX(0) + ev.getX(1)) / 2.0f;
			touchY = (ev.getY(0) + ev.getY(1)) / 2.0f;
			break;
		// Fills when the gesture never moved, or dragged under 10 px, and no pinch happened.
		case MotionEvent.ACTION_UP:
			if ((touchMode == MODE_NONE || (touchMode == MODE_DRAG && dragDistance < 10)) && isPinching == false) {

				fillAtTouch(ev);
			}
			touchMode = MODE_NONE;
			hasMoved = false;
			anchorX = offsetX;
			anchorY = offsetY;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (gridVisible)
				invalidate();
			touchMode = MODE_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isPinching == false) {
				touchMode = MODE_DRAG;
				// Drags within touchSlop snap back to the anchor.
				offsetX = ev.getX() - touchOffsetX;
				offsetY = ev.getY() - touchOffsetY;
				dragDistance = (Math.sqrt(Math.pow(ev.getX() - (touchOffsetX + anchorX), 2)
						+ Math.pow(ev.getY() - (touchOffsetY + anchorY), 2)));

				if (touchSlop < dragDistance) {
					hasMoved = true;
				} else {
					offsetX = anchorX;
					offsetY = anchorY;
				}
			}
			break;
		}
		if (touchMode == MODE_ZOOM) {
			scaleDetector.onTouchEvent(ev);
		}
		// Above fit zoom, pans and pinches redraw. At fit zoom the picture is recentered, so it
		// cannot be panned.
		if (((touchMode == MODE_DRAG && hasMoved) || touchMode == MODE_ZOOM) && fitZoom < zoom) {
			invalidate();
		} else if (zoom == fitZoom) {
			if (isPinching == false) {
				touchX = 0;
				touchY = 0;
			}
			if (board.bitmap == null) {
				activity.finish();
			} else {
				offsetX = -(board.size / 2.0f) * pixelScale * zoom + viewWidth / 2.0f;
				offsetY = -(board.size / 2.0f) * pixelScale * zoom + viewHeight / 2.0f;
				panX = 0;
				panY = 0;
				renderX = offsetX;
				renderY = offsetY;
				anchorX = offsetX;
				anchorY = offsetY;
				committedZoom = zoom;
				invalidate();
			}
		}
		return true;
	}

	public void setParentActivity(ColorByNumberActivity activity) {
		this.parentActivity = activity;
	}

	/**
	 * Multiplies zoom by the gesture's scale factor and clamps it to fitZoom to 30 * fitZoom. It
	 * only receives events while touchMode is ZOOM.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (busy) {
				return true;
			}
			zoom *= detector.getScaleFactor();
			zoom = Math.max(minZoom * fitZoom, Math.min(zoom, maxZoom * fitZoom));
			invalidate();
			return true;
		}
	}
}
