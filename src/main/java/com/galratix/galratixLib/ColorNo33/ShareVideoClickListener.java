/*
 * Handles the long-click popup's video share button: it closes that popup and then either opens
 * the replay-video popup or first asks the user to watch a rewarded ad through the fragment's
 * showVideoAdPopup. It works on the fragment's package-visible state (imageItems, isSvgMode, the
 * two bitmaps, popup and the pending view and position) and on the host MainActivity's progress
 * dialog and handler. SVG items are deferred to the fragment's delayedShowRunnable behind a
 * spinner. Bitmap items load the picture, make a grayscale copy and open the popup at once.
 */
package com.galratix.galratixLib.ColorNo33;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.assetpack.AssetPackLoader;
import com.galratix.galratixLib.ColorNo33.flag.FlagFiles;
import com.galratix.galratixLib.ColorNo33.ads.RewardedAdManager;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorBoard;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletionStore;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.Zoom_view;
import com.galratix.galratixLib.ColorNo33.popup.PopupHelper;
import com.galratix.galratixLib.ColorNo33.video.VideoMaker;

import java.io.File;

// 長押しポップアップの動画共有ボタン
class ShareVideoClickListener implements View.OnClickListener {

    /**
     * Captured when the popup was built; position indexes fragment.imageItems when the button is
     * pressed.
     */
    final ImagePageFragment fragment;
    final PopupHelper popup;
    final Activity activity;
    final int position;
    final View anchor;

    ShareVideoClickListener(ImagePageFragment fragment, PopupHelper popup, Activity activity, int position, View view) {
        this.fragment = fragment;
        this.popup = popup;
        this.activity = activity;
        this.position = position;
        this.anchor = view;
    }

    @Override
    public void onClick(View v) {
        if(popup.getPopupWindow().isShowing()) {
            popup.getPopupWindow().dismiss();
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The no-ads flag starts from preferences. The second flag file forces it off and the
        // first forces it on; because they are checked in that order, the first wins when both
        // exist.
        Boolean isNoAds = pref.getBoolean("isNoAds", false);
        if (FlagFiles.hasSecondFlagFile()) {
            isNoAds = false;
        }
        if (FlagFiles.hasFirstFlagFile()) {
            isNoAds = true;
        }

        // An existing video file for this item, named with "_s.mp4" in SVG mode, skips the ad
        // prompt.
        File preview = new File(AppUtils.getSaveDirectory() + "share/" + fragment.imageItems.get(position).name + (fragment.isSvgMode ? "_s.mp4" : ".mp4"));

        RewardedAdManager ads = null;
        if (fragment.getActivity() != null) {
            ads = ((MainActivity) fragment.getActivity()).getRewardedAd();
        }
        // The ad prompt is skipped when ads are off, when fewer than two pictures of the current
        // mode are complete, when the video file exists, or when there is no ad manager or it
        // failed to load.
        if (isNoAds || (!fragment.isSvgMode && CompletionStore.loadCompleted().size() < 2) ||
                (fragment.isSvgMode && CompletionStore.loadSvgCompleted().size() < 2)
                || preview.exists() || ads == null || ads.hasFailedToLoad())
        {
            if (fragment.isSvgMode) {
                // The deferred build reads these fragment fields.
                fragment.pendingView = anchor;
                fragment.pendingPosition = position;

                // A spinner that is still showing is dismissed before a new, non-cancellable one
                // replaces it.
                if (fragment.getActivity() != null &&
                        !fragment.getActivity().isFinishing() &&
                        ((MainActivity) fragment.getActivity()).progressDialog != null &&
                        ((MainActivity) fragment.getActivity()).progressDialog.isShowing())
                {
                    ((MainActivity) fragment.getActivity()).progressDialog.dismiss();
                }
                ((MainActivity) fragment.getActivity()).progressDialog = new ProgressDialog(fragment.getActivity());
                ((MainActivity) fragment.getActivity()).progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                ((MainActivity) fragment.getActivity()).progressDialog.setCancelable(false);
                ((MainActivity) fragment.getActivity()).progressDialog.setMessage("....");
                ((MainActivity) fragment.getActivity()).progressDialog.show();

                ((MainActivity) fragment.getActivity()).handler.removeCallbacks(fragment.delayedShowRunnable);
                ((MainActivity) fragment.getActivity()).handler.postDelayed(fragment.delayedShowRunnable, 300);    // 0.3秒後に実行
            }
            else {
                VideoMaker videoMaker = new VideoMaker() {
                    @Override
                    public void close() {
                        // Closing the video popup brings the long-click popup back.
                        fragment.showLongClickPopup(anchor, position, activity);
                    }
                };

                // 以前のビットマップを解放
                if (fragment.thumbBitmap != null) {
                    // After recycling, pictureBitmap is null, so the picture is loaded fresh
                    // below.
                    fragment.thumbBitmap.recycle();
                    fragment.thumbBitmap = null;
                }

                if (fragment.pictureBitmap != null) {
                    fragment.pictureBitmap.recycle();
                    fragment.pictureBitmap = null;
                }

                if (fragment.pictureBitmap == null) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inScaled = false;
                    // Kind -5 reads a pixel picture from the on-demand asset pack; other kinds
                    // decode kind as a resource id without density scaling.
                    if (fragment.imageItems.get(position).kind == -5) {
                        String pixelPath = "pixel/z_fig_" + fragment.imageItems.get(position).name + ".png";
                        pixelPath = AssetPackLoader.resolveAbsPath(pixelPath, "OnDemandPack_pixel", activity);
                        fragment.pictureBitmap = AssetPackLoader.loadBitmap(pixelPath);
                    } else {
                        fragment.pictureBitmap = BitmapFactory.decodeResource(fragment.getResources(), fragment.imageItems.get(position).kind, opts);
                    }
                }

                if (fragment.pictureBitmap == null) {
                    // Fallbacks in order: Zoom_view's loader, then for kind -4 a stored PNG and
                    // finally an SVG render.
                    fragment.pictureBitmap = Zoom_view.loadFigureBitmap(fragment.imageItems.get(position).kind, fragment.imageItems.get(position).path, fragment.imageItems.get(position).name);
                }
                if (fragment.pictureBitmap == null) {
                    final int kind = fragment.imageItems.get(position).kind;
                    if (kind == -4) {   // custom
                        fragment.pictureBitmap = ColorBoard.loadStoredPng(fragment.imageItems.get(position).name + ".png", fragment.getActivity());
                        if (null == fragment.pictureBitmap) {
                            fragment.pictureBitmap = ColorBoard.renderSvg(fragment.imageItems.get(position).name + ".svg", fragment.getActivity(), false, 240, fragment.isSvgMode, true);
                        }
                    }
                }
                if (fragment.thumbBitmap == null) {
                    // The grayscale copy is made from whichever picture was loaded and is passed
                    // to createPopup together with it.
                    fragment.thumbBitmap = Zoom_view.toGrayscale(fragment.pictureBitmap);
                }

                // Stored in fragment.popup so that onPause can dismiss it.
                fragment.popup = videoMaker.createPopup((AppCompatActivity) fragment.getActivity(), fragment.thumbBitmap, null, fragment.pictureBitmap, fragment.imageItems.get(position).name);
            }
        }
        else
        {
            // 動画広告を見るかどうかを確認する
            fragment.showVideoAdPopup(anchor, position, activity);
        }
    }
}
