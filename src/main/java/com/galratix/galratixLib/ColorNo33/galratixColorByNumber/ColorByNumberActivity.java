/*
 * Runs one coloring screen for a figure passed in by intent. onCreate picks once between a
 * panel-mode layout holding Zoom_view_svg and a bitmap layout holding Zoom_view, and every later
 * lifecycle, key, touch, reward and dialog-dismiss event goes to that view. onResume hands the
 * figure to the view and works out the ad-free state from preferences, flag files and billing.
 * When ads stay on, it starts a chain of handler runnables that waits for the network, shows a
 * spinner and creates the banner and rewarded managers at staggered delays. onPause stops the
 * view, cancels that chain and pauses each manager.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.ads.BannerAdManager;
import com.galratix.galratixLib.ColorNo33.ads.ConsentManager;
import com.galratix.galratixLib.ColorNo33.ads.RewardedAdManager;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerDialog;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerHost;
import com.galratix.galratixLib.ColorNo33.flag.FlagFiles;
import com.galratix.galratixLib.ColorNo33.hint.HintPopup;
import com.galratix.galratixLib.ColorNo33.dialog.DismissListener;
import com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling.NoAdsBilling;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;

import java.util.ArrayList;

public class ColorByNumberActivity extends AppCompatActivity implements ImageViewerHost, DismissListener {

    /**
     * Figure id, name and path read from the launching intent in onCreate; onResume passes them to
     * the zoom view on every resume.
     */
    String imagePath;
    String imageName;
    int imageId;

    /**
     * Billing client, connected in onCreate, paused and resumed with the activity and disconnected
     * in onDestroy.
     */
    private NoAdsBilling billing;
    /**
     * Stays null until adManagerTask runs; the null checks in the lifecycle methods cover the time
     * before that and the case where ads never load.
     */
    private BannerAdManager adManager;
    private RewardedAdManager videoAd;
    private ProgressDialog progressDialog;
    private Activity activity;

    /**
     * True when ads are off for this screen; refreshAdState and the billing callback set it, and
     * every ad runnable checks it first.
     */
    private boolean noAds = false;
    /**
     * Created with the activity on the main thread, so adCheckTask, adManagerTask and videoAdTask
     * all run there and onPause can cancel them in one place.
     */
    private Handler handler = new Handler();

    private ImageViewerDialog colorDialog;

    private Handler uiHandler;

    /**
     * Fixed in onCreate from ColorBoard.isPanelMode; it picks the layout and decides whether
     * R.id.zoom_view is cast to Zoom_view_svg or Zoom_view throughout.
     */
    private boolean isSvg = false;

    /**
     * Shows the three-page bitmap-mode help once, as HintPopup key 3 is marked shown before the
     * dialog opens; it is only called from onResume when isSvg is false.
     */
    private void showExplainDialog() {
        if (HintPopup.shouldShow(3, activity)) {
            HintPopup.markShown(3, activity);
            colorDialog = new ImageViewerDialog();
            ArrayList<Integer> idArray = new ArrayList<>();
            idArray.add(R.drawable.explain001_coloring1);
            idArray.add(R.drawable.explain001_coloring2);
            idArray.add(R.drawable.explain001_coloring3);
            Bundle args = new Bundle();
            args.putIntegerArrayList("imageIdArray", idArray);
            colorDialog.setArguments(args);
            colorDialog.show(getSupportFragmentManager(), "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The mode has to be known before setContentView, because the two layouts hold different
        // zoom view classes under the same id.
        isSvg = ColorBoard.isPanelMode(this);
        uiHandler = new Handler();

        if (isSvg) {
            setContentView(R.layout.activity_color_by_number_svg);
        } else {
            setContentView(R.layout.activity_color_by_number);
        }

        Intent intent = getIntent();
        // A missing extra gives -1 for the id and null for the name and path; these are passed on
        // to the zoom view unchanged.
        imageId = intent.getIntExtra("imageId", -1);
        imageName = intent.getStringExtra("imageName");
        imagePath = intent.getStringExtra("imagePath");

        activity = this;

        new ConsentManager(this).requestConsent();

        // onReady may arrive off the main thread, so the view change is posted through uiHandler.
        // When the second flag file exists, the billing result is ignored so the flag keeps ads
        // on.
        billing = new NoAdsBilling(this) {
            @Override
            public void onReady() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (FlagFiles.hasSecondFlagFile()) return;
                        if (isNoAds()) {
                            noAds = true;
                            hideAdSpace();
                        }
                    }
                });
            }
        };
        billing.startConnection();

        // Both managers are left null here; adCheckTask creates them later, once the network is
        // up.
        adManager = null;
        videoAd = null;
    }

    public boolean isNoAds() {
        return noAds;
    }

    /**
     * Hides the banner view and collapses banner_space to zero height at the bottom of its parent.
     */
    private void hideAdSpace() {
        findViewById(R.id.adView).setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) AppUtils.dpToPx(0, this));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        findViewById(R.id.banner_space).setLayoutParams(params);
    }

    /**
     * The order decides the result: preferences first, then the second flag file forces ads on and
     * returns, then the first flag file forces ads off. With no flag file, noAds comes from
     * preferences only and the ad space is not hidden here.
     */
    private void refreshAdState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        noAds = sp.getBoolean("isNoAds", false);
        if (FlagFiles.hasSecondFlagFile()) { noAds = false; return; }
        if (FlagFiles.hasFirstFlagFile()) { noAds = true; hideAdSpace(); }
    }

    /**
     * Returns null until videoAdTask has run.
     */
    public RewardedAdManager getVideoAd() { return videoAd; }

    @Override
    public ImageViewerDialog getViewer() { return colorDialog; }

    /**
     * A closed viewer dialog triggers the same zoom view call as a granted reward in videoAdTask.
     */
    @Override
    public void onDialogDismissed() {
        if (isSvg) {
            Zoom_view_svg zoomView = findViewById(R.id.zoom_view);
            zoomView.onRewarded();
        } else {
            Zoom_view zoomView = findViewById(R.id.zoom_view);
            zoomView.showPopupAd();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adManager != null) adManager.destroy();
        if (videoAd != null) videoAd.destroy();
        if (billing != null) billing.endConnection();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the zoom view and false is returned without calling super. The activity's
        // own back handling is skipped, so the view decides what back does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            View zoomView = findViewById(R.id.zoom_view);
            zoomView.onKeyDown(keyCode, event);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isSvg) {
            Zoom_view_svg zoomView = findViewById(R.id.zoom_view);
            if (zoomView != null) zoomView.saveAndStop();
        } else {
            Zoom_view zoomView = findViewById(R.id.zoom_view);
            if (zoomView != null) zoomView.release();
        }

        // All three runnables are removed because each can repost itself or the others; leaving
        // one would show a progress dialog over a paused screen. A spinner already shown is
        // dismissed with them, as only they dismiss it; onResume posts the ad check again.
        handler.removeCallbacks(adCheckTask);
        handler.removeCallbacks(adManagerTask);
        handler.removeCallbacks(videoAdTask);
        if (progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); }

        if (adManager != null) adManager.pause();
        if (videoAd != null) videoAd.pause();
        if (billing != null) billing.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume because onPause stopped or released the view; the figure is set
        // again and the activity is passed in as the view's parent.
        if (isSvg) {
            Zoom_view_svg zoomView = findViewById(R.id.zoom_view);
            if (zoomView != null) {
                zoomView.setArtwork(imageId, imageName, imagePath);
                zoomView.setParentActivity(this);
            }
        } else {
            Zoom_view zoomView = findViewById(R.id.zoom_view);
            if (zoomView != null) {
                zoomView.startFigure(imageId, imageName, imagePath);
                zoomView.setParentActivity(this);
            }
        }

        // The listener is set again on each resume. Panel mode shows three help pages; bitmap mode
        // shows those three after the four bitmap pages. colorDialog keeps the newest dialog for
        // getViewer.
        findViewById(R.id.btnHatena).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSvg) {
                    colorDialog = new ImageViewerDialog();
                    ArrayList<Integer> idArray = new ArrayList<>();
                    idArray.add(R.drawable.explain006_coloring5);
                    idArray.add(R.drawable.explain006_coloring6);
                    idArray.add(R.drawable.explain006_coloring7);
                    Bundle args = new Bundle();
                    args.putIntegerArrayList("imageIdArray", idArray);
                    colorDialog.setArguments(args);
                    colorDialog.show(getSupportFragmentManager(), "");
                } else {
                    colorDialog = new ImageViewerDialog();
                    ArrayList<Integer> idArray = new ArrayList<>();
                    idArray.add(R.drawable.explain001_coloring1);
                    idArray.add(R.drawable.explain001_coloring2);
                    idArray.add(R.drawable.explain001_coloring3);
                    idArray.add(R.drawable.explain001_coloring4);
                    idArray.add(R.drawable.explain006_coloring5);
                    idArray.add(R.drawable.explain006_coloring6);
                    idArray.add(R.drawable.explain006_coloring7);
                    Bundle args = new Bundle();
                    args.putIntegerArrayList("imageIdArray", idArray);
                    colorDialog.setArguments(args);
                    colorDialog.show(getSupportFragmentManager(), "");
                }
            }
        });

        if (billing != null) billing.resume();

        // Must run before the noAds check below, so flag files and preferences decide whether ads
        // are shown on this resume.
        refreshAdState();

        if (adManager != null) adManager.resume();
        if (videoAd != null) videoAd.resume();

        if (!noAds) {
            if (adManager != null) adManager.show();
            // Posted with no delay, so the first check runs on the next pass of the main loop,
            // after onResume returns.
            handler.postDelayed(adCheckTask, 0);
        } else {
            if (adManager != null) adManager.hide();
        }

        if (!isSvg) {
            showExplainDialog();
        }
    }

    /**
     * Every touch on the activity goes to the zoom view and is reported as handled whatever the
     * view returns.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        View zoomView = findViewById(R.id.zoom_view);
        zoomView.onTouchEvent(event);
        return true;
    }

    // Retries every second until the network is available, then creates the missing ad managers
    private Runnable adCheckTask = new Runnable() {
        @Override
        public void run() {
            // Trace, online with no managers: the first run shows a spinner, posts adManagerTask
            // at 100 ms and videoAdTask at 200 ms, and checks again at 1000 ms. Both managers
            // exist then, so the chain ends without reposting.
            if (noAds) return;
            if (!AppUtils.isNetworkConnected(getApplication())) { handler.postDelayed(this, 1000); return; }
            if (adManager != null && videoAd != null) return;

            if (adManager == null) {
                // A finishing activity ends the chain, as this return comes before the repost at
                // the end.
                if (activity == null || activity.isFinishing()) return;

                // Any spinner still showing is dismissed before a new one replaces the field, so
                // the older one is not left on screen with no reference.
                if (activity != null && !activity.isFinishing()
                        && progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); }
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.show();
                handler.postDelayed(adManagerTask, 100);
                handler.postDelayed(videoAdTask, 200);
            } else {
                if (activity == null || activity.isFinishing()) return;

                if (activity != null && !activity.isFinishing()
                        && progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); }
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.show();
                handler.postDelayed(videoAdTask, 200);
            }
            handler.postDelayed(this, 1000);
        }
    };

    private Runnable adManagerTask = new Runnable() {
        @Override
        public void run() {
            // The banner is created, loaded and resumed only once; on later runs it is only shown
            // again.
            if (adManager == null) {
                adManager = new BannerAdManager(activity);
                adManager.load();
                adManager.resume();
            }
            // This closes the spinner adCheckTask opened, so the banner becomes visible without
            // waiting for the rewarded manager.
            if (activity != null && !activity.isFinishing()
                    && progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); }
            if (adManager != null) adManager.show();
        }
    };

    private Runnable videoAdTask = new Runnable() {
        @Override
        public void run() {
            // noAds may have turned true between scheduling and running; then no rewarded manager
            // is made, but the spinner is still closed below.
            if (!noAds && videoAd == null) {
                videoAd = new RewardedAdManager(activity) {
                    @Override
                    public void onRewardGranted() {
                        if (isSvg) {
                            Zoom_view_svg zoomView = findViewById(R.id.zoom_view);
                            zoomView.onRewarded();
                        } else {
                            Zoom_view zoomView = findViewById(R.id.zoom_view);
                            zoomView.showPopupAd();
                        }
                    }
                    @Override
                    public void onPoll() {
                        TextView popupVideoTxt;
                        if (isSvg) {
                            Zoom_view_svg zoomView = findViewById(R.id.zoom_view);
                            popupVideoTxt = zoomView.getVideoLoadingText();
                        } else {
                            Zoom_view zoomView = findViewById(R.id.zoom_view);
                            popupVideoTxt = zoomView.getVideoLoadingText();
                        }

                        if (popupVideoTxt != null) {
                            if (AppUtils.isNetworkConnected(activity) && videoAd.isLoaded()) {
                                popupVideoTxt.setText(" ");
                            } else {
                                popupVideoTxt.setText(getString(R.string.watchVideo_loading));
                            }
                        }
                    }
                };
                videoAd.initialize();
                videoAd.resume();
            }
            if (progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); }
        }
    };
}
