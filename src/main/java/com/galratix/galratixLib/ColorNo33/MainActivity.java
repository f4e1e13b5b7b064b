/*
 * Runs the app's main screen: a tabbed ViewPager of figure groups supplied by FigureManager, which
 * switches between a browse view and an edit view and between pixel and panel drawing modes, each
 * switch played as a two-stage 3D flip. onResume rebuilds the pager and buttons from saved
 * preferences, then schedules handler tasks that wait for storage permission before loading
 * on-demand asset packs and that poll the network before creating the rewarded-ad manager. Opening
 * a figure passes through gateClickWithAd, which uses clickCounter, pendingFragment, pendingIndex,
 * adRequestSource and adRewarded to decide whether a rewarded video must come first. Back presses,
 * a rating popup, sibling-app icons, user-file import and help images are handled here too.
 */
package com.galratix.galratixLib.ColorNo33;

import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.adapter.ColorAdapter;
import com.galratix.galratixLib.ColorNo33.ads.ConsentManager;
import com.galratix.galratixLib.ColorNo33.ads.RewardedAdManager;
import com.galratix.galratixLib.ColorNo33.animation.Rotate3dAnimation;
import com.galratix.galratixLib.ColorNo33.dialog.DismissListener;
import com.galratix.galratixLib.ColorNo33.flag.FlagFiles;
import com.galratix.galratixLib.ColorNo33.media.MediaFileFinder;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapStore;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.CameraFolderActivity;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorBoard;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberFigures;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletionStore;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.Zoom_view;
import com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling.NoAdsBilling;
import com.galratix.galratixLib.ColorNo33.galratixSetting.SettingPrefActivity;
import com.galratix.galratixLib.ColorNo33.assetpack.AssetPackLoader;
import com.galratix.galratixLib.ColorNo33.permission.PermissionHelper;
import com.galratix.galratixLib.ColorNo33.popup.PopupHelper;
import com.galratix.galratixLib.ColorNo33.hint.HintPopup;
import com.galratix.galratixLib.ColorNo33.rating.RatingPopup;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.files.FileTransfer;
import com.galratix.galratixLib.ColorNo33.video.VideoMaker;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerDialog;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerHost;

import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ImageViewerHost through getViewer and DismissListener through onDialogDismissed,
 * which reloads the selected image in whichever drawing mode is active.
 */
public class MainActivity extends AppCompatActivity implements ImageViewerHost, DismissListener {

    /**
     * Renderer for the selected SVG figure; loadImageTask releases the previous one before it
     * builds a replacement.
     */
    public ColorBoard svgRenderer;
    /**
     * One spinner shared by the search scan, ad polling and SVG loading; each place that opens a
     * new one first dismisses any that is still showing.
     */
    public ProgressDialog progressDialog;
    /**
     * Runs every delayed task in this class; onPause removes each of these tasks so none of them
     * fires while the activity is paused.
     */
    public Handler handler = new Handler();
    /**
     * Counts storage-permission requests during this activity instance: the first denial asks the
     * system, and a later one closes the screen.
     */
    int permissionAttempts = 0;
    /**
     * Total of the non-blank lines in both completion files, recomputed on each onResume and sent
     * as the value of rating events.
     */
    int ratingCount = 0;
    /**
     * Persisted as flagShowPixelMode; while it is false, panel mode hides the switch back to pixel
     * mode.
     */
    boolean pixelModeSeen;
    /**
     * Persisted as flagShowPanelMode; while it is false, pixel mode hides the switch to panel
     * mode.
     */
    boolean panelModeSeen;
    /**
     * Starts from the isNoAds preference, is overridden by the flag files in updateNoAdsFlag, and
     * the billing callback can set it later.
     */
    private boolean noAds = false;
    /**
     * Set in onResume once more than 20 completions are counted; the next back press consumes it
     * and opens the rating popup.
     */
    private boolean showRatingDialog = false;
    /**
     * Read from ColorBoard on each onResume and flipped by the mode button; it picks the pack, the
     * completion list and the image loader.
     */
    private boolean isPanelMode;
    /**
     * Copied from the saved "mode" preference; setupPager uses it to put FigureManager into browse
     * or edit mode before reloading.
     */
    private int currentMode = FigureManager.MODE_BROWSE;
    private ViewPager viewPager;
    private ImageViewerDialog viewerDialog;
    /**
     * Cycles through 0, 1 and 2 so that a count of 2, or any negative value, makes the next figure
     * click ask for an ad. The initial -1 becomes 0 on the first click, so no ad is asked then.
     */
    private int clickCounter = -1;
    /**
     * Lets the billing callback post its result onto the thread that created this handler.
     */
    private Handler uiHandler;
    /**
     * Stays null until adLoadTask creates it after the network comes up; adPollTask stops polling
     * once it is set.
     */
    private RewardedAdManager rewardedAd;
    /**
     * Set by the ad's reward callback and read after the ad closes, or on the next onResume when
     * the request came from setPendingClick.
     */
    private boolean adRewarded;
    /**
     * A value of 1 means the ad was asked for by gateClickWithAd and onAdClosed opens the pending
     * figure; a value of 2 means setPendingClick set it and onResume loads the image instead.
     */
    private int adRequestSource = 1;
    private ImagePageFragment pendingFragment;
    private int pendingIndex;
    /**
     * Label inside the reward popup that onPoll updates while the video is still loading.
     */
    private TextView loadingText;
    /**
     * Popup that shows the pack download percentage; it is removed once FigureManager reports that
     * a pack is present.
     */
    private HintPopup hintPopup;
    private AssetPackLoader pixelPack = null;
    private AssetPackLoader svgPack = null;
    /**
     * Set while a media scan is queued or running; it blocks a second scan and makes back presses
     * do nothing.
     */
    private boolean searching = false;
    /**
     * Assigned in onResume, so tasks that check it for null or for a finishing state do nothing
     * before the first resume.
     */
    private Activity activity;
    /**
     * A value of -1 means no page was saved for the current mode.
     */
    private int savedPage;
    private View pendingView;
    /**
     * Set only by the mode button; the flip then runs with 0 ms and 50 ms halves and ends by
     * showing the mode hint, after which it is cleared.
     */
    private boolean skipAnimation = false;
    /**
     * Nonzero only while reloadPacks runs: 1 forces creation of the pixel pack and 2 forces
     * creation of the SVG pack, even when the user type would skip it.
     */
    private int pendingPackType = 0;
    private NoAdsBilling billingHelper;
    /**
     * Page that receives the video popup built by loadImageTask; it is set in loadSvgImage and at
     * the end of each flip.
     */
    private ImagePageFragment currentFragment;
    /**
     * Copies every media file found into the save directory's user folder, skipping any name
     * already there, then toasts the number copied. For "/storage/DCIM/a.jpg" the last slash
     * yields "a.jpg" as the destination name.
     */
    private Runnable searchTask = new Runnable() {
        public void run() {
            ArrayList<String> files = MediaFileFinder.findMediaFiles(activity, null);

            int addCount = 0;
            for (int i = 0; i < files.size(); i++) {
                int slashIndex = files.get(i).lastIndexOf("/");
                // Paths without a slash are skipped entirely.
                if (0 <= slashIndex) {
                    String filename = files.get(i).substring(slashIndex + 1);//後ろから検索して最初に現れたところのあとの文字列を取得

                    File dstFile = new File(AppUtils.getSaveDirectory() +"user/"+ filename);
                    // A file whose name already exists is neither copied nor counted, even if its
                    // content differs.
                    if (dstFile.exists() == false) {
                        //コピー
                        File srcFile = new File(files.get(i));


                        try {
                            FileUtils.copyFile(srcFile, dstFile);
                            addCount++;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }

                }

            }

            // The spinner is dismissed only while the activity is alive, because dismissing it on
            // a finishing activity is not wanted here.
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            Toast.makeText(getApplicationContext(), getString(R.string.toast_imported, addCount), Toast.LENGTH_SHORT).show();

            // The pager is refreshed only when at least one file was copied; otherwise only the
            // toast appears.
            if (0 < addCount) {
                // リストを更新
                int currentTabNo = viewPager.getCurrentItem();//viewPagerこのページ番号を取得
                // The tab index is read before the pager is looked up again, so the same tab is
                // selected before the figure list reloads.
                viewPager = findViewById(R.id.pager);//再よみこみ

                viewPager.setCurrentItem(currentTabNo);
                FigureManager.reload(activity);
                updateButtons();
                // The adapter returns POSITION_NONE for every page, so this call rebuilds all
                // pages from the reloaded list.
                viewPager.getAdapter().notifyDataSetChanged();
            }
            // Clears the flag set by btnClick_search, which allows both a new scan and back
            // presses again.
            searching = false;
        }
    };
    /**
     * Builds an SVG renderer for the saved imageName and attaches a video popup to
     * currentFragment. loadSvgImage posts it 300 ms after opening its spinner.
     */
    private Runnable loadImageTask = new Runnable() {
        public void run() {
            // Only close is overridden, and it does nothing.
            VideoMaker videoMaker = new VideoMaker() {
                @Override
                public void close() {
                }
            };

            //データ取得
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            String imageName = sharedPref.getString("imageName", "");

            // The previous renderer is released before the field is overwritten.
            if (svgRenderer != null) {
                svgRenderer.release();
            }
            // The board is built at a width of 480 in mode 1.
            int width = 480;
            int mode = 1;
            svgRenderer = new ColorBoard(activity, width, mode);
            // The file loaded is the saved name plus ".svg"; an empty saved name gives ".svg".
            svgRenderer.loadSvg(imageName + ".svg");

            //メインbitmap取得
            currentFragment.popup = videoMaker.createVideoPopup((AppCompatActivity) activity, svgRenderer.videoGray, svgRenderer.videoColors, svgRenderer.videoFinished, imageName, svgRenderer.videoFillOrder, svgRenderer.videoRepeatGroups);

            //ダイアログクローズ
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Clears showRatingDialog first so the prompt comes at most once per resume. The popup appears
     * only when more than 7 days have passed since the last rating; otherwise the call acts as a
     * back press.
     */
    private void askForRating() {
        showRatingDialog = false;

        // Each override calls the base behaviour and then logs a distinct event with the current
        // ratingCount.
        RatingPopup popup = new RatingPopup(this) {
            @Override
            public void remindLater() {
                super.remindLater();
                logRatingEvent(ratingCount, "fbEvent_askForRating_later");
            }

            @Override
            public void dismissAfterMail() {
                super.dismissAfterMail();
                String address = "developer@mail.example";//mailAppのインテントに送信先をセット
                String subject = getString(R.string.app_name);//タイトルをセット
                String message = "";//本文をセット

                // Opens a mail composer with the app name as the subject and an empty body.
                AppUtils.sendMail(activity, address, subject, message, null);//メールを送る画面を開く
                logRatingEvent(ratingCount, "fbEvent_askForRating_mail");
            }

            @Override
            public void dismissNo() {
                super.dismissNo();
                logRatingEvent(ratingCount, "fbEvent_askForRating_no");
            }

            @Override
            public void onYes() {
                //評価
                if (getAnswer() == 1) {
                    String url = "https://play.google.com/store/apps/details?id=com.example.ColorNo33_castle";//遷移先のURL
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    logRatingEvent(ratingCount, "fbEvent_askForRating_rate");
                }


                super.onYes();
            }
        };

        long daysSinceRating = popup.getDaysSinceRating();

        // Example: 8 days shows the popup, while exactly 7 days falls through to the back path.
        if (7 < daysSinceRating) {
            popup.show("4m", getString(R.string.explain_rate_yesNo4m_q_rate1), 22, R.id.rlRoot, 4444);
        } else {

            //直接back
            onKeyDown(KeyEvent.KEYCODE_BACK, null);

        }
    }

    /**
     * Called on every onResume. Any permission state other than 1 triggers a toast, then a system
     * request the first time, or a 3 second sleep on the calling thread followed by finish on
     * later calls.
     */
    private void requestStoragePermission() {
        // パーミッションの取得状態を確認
        int permissionState = PermissionHelper.checkStoragePermission(this);
        if (1 != permissionState) {
            // パーミッションが取得されていなかった場合
            Toast.makeText(getApplicationContext(), getString(R.string.toast_permission_required), Toast.LENGTH_LONG).show();

            if (permissionAttempts == 0) {
                permissionAttempts++;

                // Request code 1 matches the only case handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, PermissionHelper.permissions, 1);
            } else {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }

                // permissionAttempts is never reset, so a second refusal in the same activity
                // instance closes the screen.
                this.finish();
            }
        }
    }

    /**
     * Counts the non-blank lines of comp/comp_svg.txt when isSvgMode is true, or of comp/comp.txt
     * otherwise. Lines "a", "", "  ", "b" give 2. A missing file gives 0, and a read error returns
     * whatever was counted before it.
     */
    private int countSavedEntries(boolean isSvgMode) {
        String filename = isSvgMode ? "comp_svg.txt" : "comp.txt";
        File file = new File(AppUtils.getSaveDirectory() + "comp/" + filename);

        int count = 0;

        if (file.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines made only of spaces are trimmed to empty and not counted.
                        if (!line.trim().isEmpty()) {
                            count++;
                        }
                    }
                } finally {
                    if (br != null) {
                        br.close();
                    }
                }
            } catch (Exception ex) {
            }
        }

        return count;
    }

    /**
     * Nothing is logged while the first flag file exists; otherwise the event carries the count
     * under the key "value".
     */
    private void logRatingEvent(int count, String eventName) {
        if (FlagFiles.hasFirstFlagFile() == true) {
        } else {
            Bundle params = new Bundle();
            params.putInt("value", count);
            FirebaseAnalytics.getInstance(this).logEvent(eventName, params);
        }
    }

    /**
     * Creates the save folders, puts FigureManager into the mode from preferences, reloads it, and
     * attaches a fresh adapter and tab layout. onResume calls it each time, so it must be safe to
     * repeat.
     */
    private void setupPager() {
        if (AppUtils.isExternalStorageWritable()) {
            File dir = new File(AppUtils.getSaveDirectory());

            //外部ストレージに作る
            if (!dir.exists()) {
                // mkdir makes one level only, so the save directory is created before its share
                // subfolder.
                dir.mkdir();
            }
            dir = new File(AppUtils.getSaveDirectory() + "share");
            if (!dir.exists()) {
                dir.mkdir();
            }

        }

        if (currentMode == FigureManager.MODE_BROWSE) {
            FigureManager.setBrowseMode();
        } else {
            FigureManager.setEditMode();
        }
        FigureManager.reload(this);

        final TabLayout tabLayout = findViewById(R.id.tabs);

        viewPager = findViewById(R.id.pager);
        final FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // The tab count and titles are read live from FigureManager, so a reload followed
                // by notifyDataSetChanged changes the tabs.
                return FigureManager.getGroupCount();
            }

            @Override
            /*
            ページにセットされるタイトル
             */
            public CharSequence getPageTitle(int position) {
                String groupName = FigureManager.getGroupName(position);//グループ名の取得
                return (FigureManager.getTitle(getApplicationContext(), groupName));
            }

            @Override
            public int getItemPosition(Object object) {
                // 全てのPositionを変更対象とする
                return POSITION_NONE;
            }

            @Override
            /*
            ViewPagerにセットするFragmentを生成
             */
            public Fragment getItem(int position) {
                // A new page knows only its group index; it reads its figures from FigureManager.
                return ImagePageFragment.newInstance(position);
            }

        };

        viewPager.setAdapter(pagerAdapter);//ページ使えるようにする


        // 表示するページをセット
        if (savedPage == -1) {
            savedPage = FigureManager.findInitialGroupIndex();
        }

        // 前回選択したページにするとき
        if (savedPage < viewPager.getAdapter().getCount()) {//アダプタからカウントが取れるならば
            viewPager.setCurrentItem(savedPage);//ページ番号セット
        }

        // ページ切替に連動（前回の onResume で付けたリスナーは外す）
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            //ページ切り替え監視する
            public void onPageScrollStateChanged(int state) {//状態変化

                // タブが開かれたとき、アンカーを揃える
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    int currentPosition = viewPager.getCurrentItem();

                    List<Fragment> fragList = getSupportFragmentManager().getFragments();//今使ってるフラグメントリストを取得
                    for (int index = 0; index < fragList.size(); index++) {//各フラグ
                        final ImagePageFragment fragment = (ImagePageFragment) fragList.get(index);//タブ内
                        // instantiateItem hands back the fragment already attached for the current
                        // position, so the comparison below skips the visible page.
                        final ImagePageFragment currentFragment = (ImagePageFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                        if (fragment != null) {
                            if (!fragment.equals(currentFragment)) {
                                fragment.alignToolbar();
                            }
                        }
                    }
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        // The tabs are bound last so their titles come from the adapter that was just set.
        tabLayout.setupWithViewPager(viewPager);//TABlayoutデータセット
    }

    /**
     * Decides, after detecting the user type, whether to create and request the pixel pack and the
     * SVG pack. Each pack's completion marks its folder, refreshes completion data and, while
     * resumed, calls onResume to rebuild the screen.
     */
    private void loadPacks() {
        AssetPackLoader.detectUserType();

        // The pixel pack is created when its files are marked missing, when no pack exists and the
        // user type is neither 11 nor 12, or when reloadPacks asked for a pixel reload.
        if (AssetPackLoader.pixelMissing || (pixelPack == null && (AssetPackLoader.userType != 11 && AssetPackLoader.userType != 12)) || (pixelPack == null && pendingPackType == 1)) {//pixelモードなしのレベル
            pixelPack = new AssetPackLoader(this, "OnDemandPack_pixel", "OnDemandPack_pixel_check.png") {
                @Override
                public void onCompleted(String pathPixel) {
                    // A null path means the pack gave no folder, and nothing else happens.
                    if (pathPixel == null) {
                        return;
                    }
                    //完了
                    AssetPackLoader.copyMissingPixelImages(activity, pixelPack, svgPack);

                    //フラグたてる
                    AssetPackLoader.checkPixelFolder(pathPixel);

                    // Finished figures are collected again before the completion list is saved
                    // back, so the list reflects the newly copied images.
                    ColorByNumberFigures.collectFinishedFigures(getApplicationContext(), false);
                    CompletionStore.saveCompleted(CompletionStore.loadCompleted());

                    // At level 22, or when an SVG download is pending, the SVG pack is started
                    // only after the pixel pack is done, so the two downloads run one after the
                    // other, and its completion rebuilds the screen. When the SVG pack is already
                    // there, requestPack fetches nothing (no 10 in its code), so it is done here.
                    if ((AssetPackLoader.userType == 22 || AssetPackLoader.svgMissing) && svgPack != null && svgPack.requestPack() > 10) {
                        //パネルもdownloadしなければならない
                    } else {
                        // The loading message goes away only when FigureManager finds at least one
                        // pack.
                        if (hintPopup != null) {
                            if (FigureManager.hasAnyPack() == true) {
                                HintPopup.removePopup(activity, R.id.rlRoot, 100);
                            }
                        }
                        // Calling onResume directly rebuilds the pager and buttons so the new pack
                        // content shows at once; while paused, the coming onResume does it.
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            MainActivity.this.onResume();
                        }
                    }
                }

                @Override
                public void onProgress(long downloadedMb, long totalMb, double progress) {
                    if (hintPopup != null) {
                        // The percentage is rounded to a whole number: 42.6 becomes "43%".
                        hintPopup.setMessage(getString(R.string.onDemandPack_loading, String.format("%.0f", progress) + "%"));
                    }
                }


            };
            // The hint below is shown only when the pack's asset folder cannot yet be resolved
            // after the request.
            pixelPack.requestPack();
            if ((pixelPack == null) || (pixelPack.resolvePath(pixelPack.assetFolder) == null)) {
                //ダウンロード中であるならば
                if (hintPopup == null) {
                    hintPopup = new HintPopup(activity);
                }
                // The message starts without a percentage; onProgress fills it in later.
                hintPopup.showMessage("4m", "left", getString(R.string.onDemandPack_loading, ""), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
            }
        }
        // The SVG pack is created when none exists and the user type is not 21, or when
        // reloadPacks asked for an SVG reload.
        if ((svgPack == null && AssetPackLoader.userType != 21) || (svgPack == null && pendingPackType == 2)) {//svgモードなしのレベル
            svgPack = new AssetPackLoader(this, "OnDemandPack_svg", "OnDemandPack_svg_check.png") {
                @Override
                public void onCompleted(String pathSvg) {
                    if (pathSvg == null) {
                        return;
                    }
                    //完了
                    CompletionStore.saveSvgCompleted(CompletionStore.loadSvgCompleted());

                    if (hintPopup != null) {
                        if (FigureManager.hasAnyPack() == true) {
                            HintPopup.removePopup(activity, R.id.rlRoot, 100);
                        }
                    }

                    //フラグたてる
                    AssetPackLoader.checkSvgFolder(pathSvg);
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        MainActivity.this.onResume();
                    }
                }

                @Override
                public void onProgress(long downloadedMb, long totalMb, double progress) {
                    if (hintPopup != null) {
                        hintPopup.setMessage(getString(R.string.onDemandPack_loading, String.format("%.0f", progress) + "%"));
                    }
                }


            };

            // At user type 22 the request is left to the pixel pack's completion handler, so only
            // the object is created here.
            if (AssetPackLoader.userType != 22) {

                svgPack.requestPack();
                // Whether the loading hint appears depends on the pixel pack's folder, and it is
                // left out for user type 12.
                if ((pixelPack == null) || (pixelPack.resolvePath(pixelPack.assetFolder) == null)) {
                    //ダウンロード中であるならば
                    if (hintPopup == null) {
                        hintPopup = new HintPopup(activity);
                    }
                    if ((AssetPackLoader.userType != 12)) {
                        hintPopup.showMessage("4m", "left", getString(R.string.onDemandPack_loading, ""), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                    }
                }
            }
        }
    }

    //パックをリロード
    private void reloadPacks() {
        // The pack for the mode just entered is marked pending so loadPacks creates it even when
        // the user type alone would skip it; an existing pack object is not recreated.
        if (isPanelMode) {
            pendingPackType = 2;
        } else {
            pendingPackType = 1;
        }

        //すでにダウンロードしたのが存在しているなら
        if (pendingPackType == 1) {
            // Before any new download, pixel images already present are copied across.
            AssetPackLoader.copyMissingPixelImages(this, pixelPack, svgPack);
        }

        //新規または追加ダウンロード
        loadPacks();
        // Reset right after loadPacks, so the force applies only to this call; completion
        // callbacks that run later do not see it.
        pendingPackType = 0;
    }

    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The page key depends on the mode, so mode 0 reads "viewPagerPage_0", and each mode
        // remembers its own tab.
        currentMode = sharedPref.getInt("mode", FigureManager.MODE_BROWSE);
        savedPage = sharedPref.getInt("viewPagerPage_" + currentMode, -1);
        // With no saved value the counter is -1, so the first figure click after a fresh install
        // asks for no ad.
        clickCounter = sharedPref.getInt("clickCounter", -1);
        pixelModeSeen = sharedPref.getBoolean("flagShowPixelMode", false);
        panelModeSeen = sharedPref.getBoolean("flagShowPanelMode", false);
    }

    /**
     * The second flag file forces ads on and outranks the first, which forces them off; without
     * either file the isNoAds preference decides.
     */
    private void updateNoAdsFlag() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        noAds = prefs.getBoolean("isNoAds", false);

        if (FlagFiles.hasSecondFlagFile() == true) {
            noAds = false;
            return;
        }

        if (FlagFiles.hasFirstFlagFile() == true) {
            noAds = true;
            return;
        }
    }

    /**
     * Fills a horizontal strip of store links whose first entry is always the developer page with
     * an empty label. Each sibling app is added only when its folder is absent from external
     * storage, so installed siblings drop out.
     */
    private void setupIconRecycler() {
        ArrayList<String> urls = new ArrayList<>();
        urls.add("https://play.google.com/store/apps/developer?id=example_dev");

        ArrayList<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.icon_000_more);
        ArrayList<String> labels = new ArrayList<>();
        labels.add("");

        //全種類のリスト
        String otherAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_landscape";
        File otherAppFolder = new File(otherAppFolderPath);
        // urls, icons and labels grow together, so a given index points to the same app in all
        // three lists.
        if (otherAppFolder.exists() == false) {//ファイルがない
            // ダウンロードフラグがないならば
            urls.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_landscape");
            icons.add(R.drawable.icon_106_landscape);
            labels.add("Lv3");
        }

        otherAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_fantasy";
        otherAppFolder = new File(otherAppFolderPath);
        if (otherAppFolder.exists() == false) {//ファイルがない
            // ダウンロードフラグがないならば
            urls.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_fantasy");
            icons.add(R.drawable.icon_121_fantasy);
            labels.add("Lv3");
        }
        otherAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_flower";
        otherAppFolder = new File(otherAppFolderPath);
        if (otherAppFolder.exists() == false) {//ファイルがない
            // ダウンロードフラグがないならば
            urls.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_flower");
            icons.add(R.drawable.icon_103_flower);
            labels.add("Lv3");
        }

        otherAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_cat";
        otherAppFolder = new File(otherAppFolderPath);
        if (otherAppFolder.exists() == false) {//ファイルがない
            // ダウンロードフラグがないならば
            urls.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_cat");
            icons.add(R.drawable.icon_111_cat);
            labels.add("Lv3");
        }

        otherAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_dog";
        otherAppFolder = new File(otherAppFolderPath);
        if (otherAppFolder.exists() == false) {//ファイルがない
            // ダウンロードフラグがないならば
            urls.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_dog");
            icons.add(R.drawable.icon_112_dog);
            labels.add("Lv3");
        }
        otherAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_mandala";
        otherAppFolder = new File(otherAppFolderPath);
        if (otherAppFolder.exists() == false) {//ファイルがない
            // ダウンロードフラグがないならば
            urls.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_mandala");
            icons.add(R.drawable.icon_102_mandala);
            labels.add("Lv3");
        }


        otherAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_art";
        otherAppFolder = new File(otherAppFolderPath);
        if (otherAppFolder.exists() == false) {//ファイルがない
            // ダウンロードフラグがないならば
            urls.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_art");
            icons.add(R.drawable.icon_107_art);
            labels.add("Lv4");
        }
        otherAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_poupelle";
        otherAppFolder = new File(otherAppFolderPath);
        if (otherAppFolder.exists() == false) {//ファイルがない
            // ダウンロードフラグがないならば
            urls.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_poupelle");
            icons.add(R.drawable.icon_099_poupelle);
            labels.add("Lv4");
        }

        otherAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_anime";
        otherAppFolder = new File(otherAppFolderPath);
        if (otherAppFolder.exists() == false) {//ファイルがない
            // ダウンロードフラグがないならば
            urls.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_anime");
            icons.add(R.drawable.icon_105_anime);
            labels.add("Lv4");
        }
        otherAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_food";
        otherAppFolder = new File(otherAppFolderPath);
        if (otherAppFolder.exists() == false) {//ファイルがない
            // ダウンロードフラグがないならば
            urls.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_food");
            icons.add(R.drawable.icon_108_food);
            labels.add("Lv2");
        }

        otherAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_san";
        otherAppFolder = new File(otherAppFolderPath);
        if (otherAppFolder.exists() == false) {//ファイルがない
            // ダウンロードフラグがないならば
            urls.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_san");
            icons.add(R.drawable.icon_101_san);
            labels.add("Lv1");
        }

        otherAppFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_beginner";
        otherAppFolder = new File(otherAppFolderPath);
        if (otherAppFolder.exists() == false) {//ファイルがない
            // ダウンロードフラグがないならば
            urls.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_beginner");
            icons.add(R.drawable.icon_100_beginner);
            labels.add("Lv0");
        }

        RecyclerView rv = findViewById(R.id.rvIcons);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));//横に表示

        ColorAdapter adapter = new ColorAdapter(this, icons, labels) {//次のactivityに遷移する
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urls.get(position)));
                startActivity(intent);
            }
        };
        rv.setAdapter(adapter);
    }

    /**
     * Counts a figure click and either opens the figure at once or shows the reward popup, leaving
     * the figure pending until the ad closes.
     */
    public void gateClickWithAd(ImagePageFragment fragment, int index) {
        // The click is counted even when ads are off.
        clickCounter++;

        if (0 < clickCounter) {
            // Only positive values are wrapped, so negative values survive until the next click
            // raises them. Example: 2 becomes 3 and then 0, while -2 becomes -1 and still asks for
            // an ad.
            clickCounter = clickCounter % 3;
        }

        if (!noAds) {
            if (clickCounter < 0 || (clickCounter % 3 == 2)) {//このときだけviewAdを発動

                // Ads are asked for only in pixel mode; panel clicks open directly.
                if (!isPanelMode) {//pixelのとき
                    //インターバル中にかどうか

                    if ((rewardedAd != null) && (!rewardedAd.isInInterval())) {//インターバルでないならば広告要求

                        // With fewer than two completed pixel figures, no ad is shown and the
                        // counter steps back one.
                        if ((!isPanelMode && CompletionStore.loadCompleted().size() < 2) || (isPanelMode && CompletionStore.loadSvgCompleted().size() < 2)) {//画像が2つ未満なら広告なし
                            clickCounter--;
                        } else {
                            // The click is stored for onAdClosed, and source 1 tells it to open
                            // the pending figure after a rewarded ad.
                            this.adRewarded = false;
                            pendingFragment = fragment;
                            pendingIndex = index;
                            this.adRequestSource = 1;

                            //2つ以上あるなら
                            //報酬付きビデオを表示
                            showRewardPopup();
                            // Returns so the figure opens only after the ad closes with a reward.
                            return;
                        }
                    } else {
                        clickCounter--;
                    }
                }
            }
        }

        fragment.openColorByNumber(index);
    }

    public void btnClick_back(View view) {
        // The page of the mode being left is saved before the mode changes, and saveModeState then
        // stores the new mode.
        savePreferences();
        FigureManager.setBrowseMode();
        saveModeState();
        // true turns the flip one way, and the gallery button passes false for the other.
        flipTransition(true);
    }

    public void btnClick_camera(View view) {
        Intent intent = new Intent(MainActivity.this, CameraFolderActivity.class);
        // The request value picks what CameraFolderActivity opens; the folder button sends 101.
        intent.putExtra("REQUEST_IMAGE", 100);
        startActivity(intent);
    }

    public void btnClick_folder(View view) {
        Intent intent = new Intent(MainActivity.this, CameraFolderActivity.class);
        intent.putExtra("REQUEST_IMAGE", 101);//フォルダを直接
        startActivity(intent);
    }

    public void btnClick_gallery(View view) {
        savePreferences();
        FigureManager.setEditMode();
        saveModeState();
        flipTransition(false);
    }

    public void btnClick_hatena(View view) {
        // The dialog is kept in viewerDialog so getViewer can return it to ImageViewerHost
        // callers.
        viewerDialog = new ImageViewerDialog();
        ArrayList<Integer> imageIdArray = new ArrayList<>();

        imageIdArray.add(R.drawable.explain003_main1);
        imageIdArray.add(R.drawable.explain003_main2);

        // Pixel mode adds two more help images, for four in total; panel mode shows two.
        if (!isPanelMode) {

            imageIdArray.add(R.drawable.explain003_main3);
            imageIdArray.add(R.drawable.explain003_main4);

        }


        Bundle args = new Bundle();
        args.putIntegerArrayList("imageIdArray", imageIdArray);
        viewerDialog.setArguments(args);
        viewerDialog.show(getSupportFragmentManager(), "");
    }

    public void btnClick_panelPixel(View view) {
        if (pixelPack != null) {
            Log.i("hoge:::", "util_OnDemand_pixel");
        }
        if (svgPack != null) {
            Log.i("hoge:::", "util_OnDemand_svg");
        }
        // Preferences are saved while isPanelMode still holds the old mode, so that mode's seen
        // flag is recorded.
        savePreferences();
        //モード入れ替え
        isPanelMode = !isPanelMode;
        // The new mode is persisted through ColorBoard, so onResume reads it back.
        ColorBoard.setPanelMode(this, isPanelMode);
        skipAnimation = true;
        // With skipAnimation set, the flip runs almost at once and ends with the mode hint;
        // reloadPacks then makes sure the new mode's pack exists.
        flipTransition(isPanelMode);
        reloadPacks();
    }

    public void btnClick_search(View v) {
        // Returns while a scan is queued or before onResume has set activity.
        if (searching) return;
        if (activity == null || activity.isFinishing()) return;
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // From API level 30 on, the user is guided to a folder picker instead of scanning media
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showSearchExplanation();
            return;
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.show();
        searching = true;
        // searchTask runs on the main thread 100 ms later, after the spinner has been shown;
        // onPause cancels it if the screen is left first.
        handler.postDelayed(searchTask, 100);  // wait 100ms
    }

    public void btnClick_setting(View view) {
        Intent intent = new Intent(this, SettingPrefActivity.class);
        startActivity(intent);
    }

    /**
     * Records a click for resumption after an ad shown by other code: source 2 makes onResume load
     * the image, not onAdClosed.
     */
    public void setPendingClick(ImagePageFragment fragment, View view, int index, Activity activity, PopupHelper popupHelper) {

        this.adRewarded = false;
        pendingFragment = fragment;
        pendingIndex = index;
        adRequestSource = 2;
        pendingView = view;

    }

    public RewardedAdManager getRewardedAd() {
        return rewardedAd;
    }

    @Override
    public void onDialogDismissed() {
        if (isPanelMode) {
            loadSvgImage();
        } else {
            loadPixelImage();
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with RESULT_OK and request code 779 from openFolderPicker are used, and
        // only when a URI came back.
        if (resultCode == RESULT_OK) {

            if (requestCode == 779 && data.getData() != null) {//フォルダ選択から
                importSettings(data.getData());// data オブジェクトの Uri は選択したフォルダの URI
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById, including the icon strip at the end.
        setContentView(R.layout.activity_main);

        // AppUtils gets the application context before the helpers below use it.
        AppUtils.appContext = getApplicationContext();

        uiHandler = new Handler();

        ConsentManager consentManager = new ConsentManager(this);
        consentManager.requestConsent();

        //ユーザー画像をpngに変換
        convertUserImages();

        billingHelper = new NoAdsBilling(this) {
            @Override
            public void onReady() {
                // The callback's result is posted onto uiHandler before noAds is written, and the
                // second flag file blocks the billing result from turning ads off.
                uiHandler.post(() -> {
                    if (FlagFiles.hasSecondFlagFile() == true) {
                    } else {
                        if (isNoAds()) {
                            noAds = true;
                        }
                    }
                });
            }
        };
        billingHelper.startConnection();

        // Left null so adPollTask creates the manager once the network is available.
        rewardedAd = null;

        setupIconRecycler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each helper is released only if it was created, so a partly initialised activity does
        // not fail here.
        if (billingHelper != null) billingHelper.endConnection();
        if (rewardedAd != null) rewardedAd.destroy();
        if (pixelPack != null) pixelPack.unregisterListener();
        if (svgPack != null) svgPack.unregisterListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in order: nothing while scanning, then leaving edit mode, then the
        // pending rating prompt, and otherwise saving scroll resets and finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searching) {
                return false;
            }
            if (FigureManager.getMode() == FigureManager.MODE_EDIT) {
                btnClick_back(null);
                return false;
            }

            if (showRatingDialog) {
                showRatingDialog = false;
                askForRating();
                return false;
            }
            //セーブして終了
            resetScrollPositions();//position全部0に
            finish();
            // Returning false for back means the default back handling is not called; finish has
            // already been requested.
            return false;
        }
        // Keys other than back go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The current page and counter are saved before the pager is torn down or the mode changes
        // elsewhere.
        savePreferences();

        // A scan still waiting for its delay is dropped, so no import happens and searching is
        // cleared.
        handler.removeCallbacks(searchTask);

        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        searching = false;

        // All polling and loading tasks are removed here; onResume posts the ad poll and the
        // storage wait again.
        handler.removeCallbacks(adPollTask);
        handler.removeCallbacks(adLoadTask);
        handler.removeCallbacks(loadImageTask);
        handler.removeCallbacks(waitForStorageTask);
        if (billingHelper != null) billingHelper.pause();
        if (rewardedAd != null) rewardedAd.pause();
        HintPopup.removePopup(this, R.id.rlRoot, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // The storage type goes to 0 whatever the user answered; a refusal only adds a
                // toast.
                AppUtils.storageType = 0;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //権限を取得できたとき
                } else {
                    //拒否したとき
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_permission_required), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("hogehoge", "onResume");
        // ラジオボタンの選択状態を読み込み
        isPanelMode = ColorBoard.isPanelMode(this);

        ratingCount = countSavedEntries(false);
        ratingCount += countSavedEntries(true);

        // Example: 15 pixel completions plus 6 panel completions make 21, so the next back press
        // asks for a rating.
        if (20 < ratingCount) {
            showRatingDialog = true;
        }


        // Assigned before the tasks below, which check activity before they show dialogs.
        activity = this;

        // ストレージ権限の取得
        requestStoragePermission();

        loadPreferences();

        // FigureManager is reset before setupPager reloads it, and the buttons are drawn after,
        // because they read its mode and its completed figures.
        FigureManager.reset();
        setupPager();//ページがリロードされる
        updateButtons();

        if (billingHelper != null) billingHelper.resume();
        if (rewardedAd != null) rewardedAd.resume();
        updateNoAdsFlag();

        if (!noAds) {
            // The poll runs at once; it stops without ads, waits on the network, and ends once
            // rewardedAd exists.
            handler.postDelayed(adPollTask, 0);
        }

        // Handles a reward granted for a click recorded by setPendingClick, loading the image for
        // the current mode once.
        if (adRewarded == true && adRequestSource == 2) {
            adRewarded = false;
            //data画像ロード
            if (isPanelMode) {
                loadSvgImage();
            } else {
                loadPixelImage();
            }
        }

        if (hintPopup != null) {
            if (FigureManager.hasAnyPack() == true) {
                HintPopup.removePopup(activity, R.id.rlRoot, 100);
            }
        }

        // Packs load only after this task sees storage permission, so an onResume without
        // permission loads nothing.
        handler.postDelayed(waitForStorageTask, 0);
    }

    /**
     * Explains where user data lives, naming the app storage path when it exists, and opens the
     * folder picker once the hint closes.
     */
    private void showSearchExplanation() {
        new HintPopup(activity) {
            @Override
            public void onClosed() {
                super.onClosed();

                openFolderPicker();

            }
        }.showMessage("4m", "left", new File(AppUtils.getAppStoragePath()).exists() ? getString(R.string.explain_searchUserDataFolder1, AppUtils.getAppStoragePath()) : getString(R.string.explain_searchUserDataFolder2), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
    }

    /**
     * Imports color files from the chosen folder, toasts success or an invalid file, then toasts
     * the count; a failure leaves the count at 0.
     */
    private void importSettings(Uri uri) {
        int addCount = 0;
        try {
            addCount = FileTransfer.importColorFilesFromUri(this, uri);
            Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_success), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_invalidFile), Toast.LENGTH_SHORT).show();
        }

        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        Toast.makeText(getApplicationContext(), getString(R.string.toast_imported, addCount), Toast.LENGTH_SHORT).show();

        // Finished figures are collected again even when nothing was added.
        ColorByNumberFigures.collectFinishedFigures(getApplicationContext(), true);

        // Refreshes the pager only when files were added, keeping the current tab selected.
        if (0 < addCount) {

            // リストを更新
            int currentTabNo = viewPager.getCurrentItem();
            viewPager = findViewById(R.id.pager);

            viewPager.setCurrentItem(currentTabNo);
            FigureManager.reload(activity);
            updateButtons();
            viewPager.getAdapter().notifyDataSetChanged();
        }
        searching = false;
    }

    private void openFolderPicker() {
        // ACTION_OPEN_DOCUMENT_TREE を指定して Intent を開始
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        // 読み取り権限を付与
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // 初期表示フォルダ
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, AppUtils.getPublicAppDataPath());

        // Request code 779 is the code onActivityResult checks before importing.
        startActivityForResult(intent, 779);
    }

    /**
     * Paints the toolbar, tabs and pager with one color, then sets tab text colors for the mode:
     * black and pink in browse, white and yellow in edit.
     */
    private void applyTheme(int colorResId) {
        findViewById(R.id.rlToolBar).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), colorResId));
        findViewById(R.id.tabs).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), colorResId));
        findViewById(R.id.pager).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), colorResId));

        if (FigureManager.getMode() == FigureManager.MODE_BROWSE) {
            final TabLayout tabLayout = findViewById(R.id.tabs);
            tabLayout.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.black), ContextCompat.getColor(getApplicationContext(), R.color.pink));
        }
        if (FigureManager.getMode() == FigureManager.MODE_EDIT) {
            final TabLayout tabLayout = findViewById(R.id.tabs);
            tabLayout.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.white), ContextCompat.getColor(getApplicationContext(), R.color.yellow));
        }
    }

    /**
     * Sets which top-bar buttons are visible for the current mode. The later checks only hide the
     * mode switch, so they override what the mode branches showed.
     */
    private void updateButtons() {
        if (isPanelMode) {
            // The switch shows the mode it leads to: in panel mode it shows the pixel icon.
            findViewById(R.id.btnModePanelPixel).setBackgroundResource(R.drawable.comp_btn_mode_pixel);
            findViewById(R.id.btnModePanelPixel2).setBackgroundResource(R.drawable.comp_btn_mode_pixel);
        } else {
            findViewById(R.id.btnModePanelPixel).setBackgroundResource(R.drawable.comp_btn_mode_panel);
            findViewById(R.id.btnModePanelPixel2).setBackgroundResource(R.drawable.comp_btn_mode_panel);
        }

        if (FigureManager.getMode() == FigureManager.MODE_BROWSE) {
            findViewById(R.id.rvIcons).setVisibility(View.VISIBLE);

            findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnModePanelPixel).setVisibility(View.VISIBLE);
            findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtMyGallery).setVisibility(View.INVISIBLE);

            findViewById(R.id.btnCamera).setVisibility(View.VISIBLE);
            findViewById(R.id.btnFolder).setVisibility(View.VISIBLE);

            findViewById(R.id.btnHatena).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
            // Panel mode in browse view hides search, camera and folder.
            if (isPanelMode) {
                findViewById(R.id.btnSearch).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnCamera).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnFolder).setVisibility(View.INVISIBLE);

            }
            // The gallery button appears only when the current drawing mode has completed figures.
            if (FigureManager.hasCompletedFigures(isPanelMode)) {
                findViewById(R.id.btnGallery).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btnGallery).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.btnSetting).setVisibility(View.VISIBLE);

            applyTheme(R.color.lightGray);
        }
        if (FigureManager.getMode() == FigureManager.MODE_EDIT) {
            findViewById(R.id.rvIcons).setVisibility(View.GONE);

            findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
            findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
            // In edit view the second switch appears only when the other drawing mode has
            // completed figures to show.
            if (FigureManager.hasCompletedFigures(!isPanelMode)) {//コンテンツあれば
                findViewById(R.id.btnModePanelPixel2).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.txtMyGallery).setVisibility(View.VISIBLE);

            findViewById(R.id.btnCamera).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnFolder).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnGallery).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnHatena).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnSearch).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnSetting).setVisibility(View.INVISIBLE);

            applyTheme(R.color.black);
        }
        // The switch stays hidden until the mode it leads to has been seen, which savePreferences
        // records once that mode's pack object exists.
        if ((isPanelMode == true) && (pixelModeSeen == false)) {
            findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
        }

        if ((isPanelMode == false) && (panelModeSeen == false)) {
            findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
        }
        if (pixelPack != null) {
            String pathNoSvg = pixelPack.resolvePath("noSvg.txt");
            // A noSvg.txt file in the pixel pack hides the mode switch in pixel mode.
            if ((pathNoSvg != null && !pathNoSvg.isEmpty() && pathNoSvg != "" && (new File(pathNoSvg)).exists())) {
                // The current mode is read from ColorBoard rather than from isPanelMode.
                if (ColorBoard.isPanelMode(this) == false) {
                    findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
                    findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Turns the root layout 0 to 90 degrees, swaps the content while it is edge-on, then turns it
     * 270 to 360 degrees. The pivot is the layout center, so 1080 by 1920 turns around 540, 960.
     */
    private void flipTransition(boolean isFlippingLeft) {
        //３D アニメーション
        final RelativeLayout rlMain = findViewById(R.id.rlRoot);

        final int width = rlMain.getWidth();
        final int height = rlMain.getHeight();

        Animation rotate = new Rotate3dAnimation(0, 90, width / 2, height / 2, 0, isFlippingLeft);
        // A mode switch uses 0 ms and 50 ms halves, and other flips use 150 ms each.
        if (skipAnimation == true) {
            rotate.setDuration(0);
        } else {
            rotate.setDuration(150);
        }
        // fillAfter keeps the layout edge-on between the two halves, so the content swap is not
        // seen.
        rotate.setFillAfter(true);
        rotate.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                RelativeLayout rlMain = findViewById(R.id.rlRoot);

                Animation rotate2 = new Rotate3dAnimation(270, 360, width / 2, height / 2, 0, isFlippingLeft);

                if (skipAnimation == true) {
                    rotate2.setDuration(50);
                } else {
                    rotate2.setDuration(150);
                }
                rotate2.setFillAfter(true);
                rotate2.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        final ViewPager viewPager = findViewById(R.id.pager);
                        viewPager.setCurrentItem(0);//ここの順序注意

                        // The mode was already changed by the caller, so this reload reads the new
                        // mode's groups before the buttons and pages refresh.
                        FigureManager.reload(activity);//現在のベースデータとなるpackフォルダリスト読み込み
                        updateButtons();//トップバーセット
                        viewPager.getAdapter().notifyDataSetChanged();

                        TabLayout tabLayout = findViewById(R.id.tabs);
                        // Pages beyond the new tab count are destroyed so that leftover fragments
                        // from a larger group list do not linger.
                        if (tabLayout.getTabCount() < viewPager.getChildCount()) {
                            //一応不要なアダプタを削除
                            for (int i = tabLayout.getTabCount(); i < viewPager.getChildCount(); i++) {
                                try {
                                    final Object obj = viewPager.getAdapter().instantiateItem(viewPager, i);//これでアクセスで　nullならそのまま
                                    if (obj != null) {
                                        //アダプタから削除
                                        viewPager.getAdapter().destroyItem(viewPager, i, obj);
                                    }
                                } catch (Exception ex) {
                                    //何もしない
                                }

                            }
                        }

                        // Reads the page saved for the new mode; here a missing page becomes 0
                        // rather than FigureManager's initial group.
                        loadPreferences();


                        if (savedPage == -1) {
                            savedPage = 0;
                        }
                        // 前回保存した値にする
                        if (savedPage < viewPager.getAdapter().getCount()) {//アダプタからカウントが取れるならば
                            viewPager.setCurrentItem(savedPage);//ページ番号セット
                        }
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        //ヒント表示 pixelmode
                        if (skipAnimation == true) {
                            HintPopup hintPopup = new HintPopup(activity);


                            if (isPanelMode) {
                                hintPopup.showImage(R.id.rlRoot, R.drawable.explain007_chose_panel_mode, R.drawable.explain007_chose_panel_mode, true, 99);
                            } else {
                                hintPopup.showImage(R.id.rlRoot, R.drawable.explain007_chose_pixel_mode, R.drawable.explain007_chose_pixel_mode, true, 99);
                            }
                            skipAnimation = false;
                        }
                        // The page now visible becomes currentFragment, which loadImageTask later
                        // writes into.
                        currentFragment = (ImagePageFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                        if (currentFragment != null) {
                            currentFragment.alignToolbar();
                        }
                    }


                });
                rlMain.startAnimation(rotate2);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        rlMain.startAnimation(rotate);
    }

    /**
     * Saves the current page under a mode-specific key, the click counter and the mode, and
     * records the current drawing mode as seen only when its pack object exists. commit writes
     * synchronously before returning.
     */
    private void savePreferences() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        // 現在のモードでのページを保存
        int mode = FigureManager.getMode();
        editor.putInt("viewPagerPage_" + mode, viewPager.getCurrentItem());

        editor.putInt("clickCounter", clickCounter);

        // 現在のモードを保存
        editor.putInt("mode", mode);


        //モード別フラグ
        if (isPanelMode) {
            if (svgPack != null) {
                panelModeSeen = true;
                editor.putBoolean("flagShowPanelMode", true);
                Log.i("hogeHideShow", "flagSvg");
            }
        } else {
            if (pixelPack != null) {
                pixelModeSeen = true;
                editor.putBoolean("flagShowPixelMode", true);
                Log.i("hogeHideShow", "not flagSvg");
            }
        }


        editor.commit();
    }

    /**
     * Like savePreferences, but it stores only the mode and seen flags; callers change
     * FigureManager's mode first, so the new mode is stored.
     */
    private void saveModeState() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("mode", FigureManager.getMode());

        if (isPanelMode) {
            if (svgPack != null) {
                panelModeSeen = true;
                editor.putBoolean("flagShowPanelMode", true);
            }
        } else {
            //pixelpackあり常にtrue
            if (pixelPack != null) {
                pixelModeSeen = true;
                editor.putBoolean("flagShowPixelMode", true);
            }
        }
        editor.commit();
    }

    /**
     * Runs only while the first flag file exists. Each user file whose name contains "_colBN33"
     * gets a PNG in user/fig named with that part replaced by ".png", so "abc_colBN33" becomes
     * "user/fig/abc.png". Existing PNGs are skipped.
     */
    private void convertUserImages() {
        if (FlagFiles.hasFirstFlagFile() == true) {
            String dirPath = AppUtils.getSaveDirectory() + "user";
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // Both folders are created in order, because mkdir does not create parents.
                dir.mkdir();
            }
            String subDirPath = AppUtils.getSaveDirectory() + "user/fig";
            File subDir = new File(subDirPath);
            if (!subDir.exists()) {
                subDir.mkdir();
            }


            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        if (files[i].getName().contains("_colBN33")) {
                            String pngPath = AppUtils.getSaveDirectory() + "user/fig/" + files[i].getName().replace("_colBN33", ".png");
                            File dst = new File(pngPath);
                            if (!dst.exists()) {


                                //保存
                                try {

                                    //bmpを展開
                                    Bitmap bitmap = BitmapStore.loadBitmap(files[i].getAbsolutePath());

                                    try {


                                        File filePNG = new File(pngPath);

                                        //変換
                                        try (OutputStream streamPNG = new FileOutputStream(filePNG)) {//保存
                                            // Quality 100 is passed, and PNG ignores the quality
                                            // setting.
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, streamPNG);
                                            streamPNG.flush();
                                        }

                                    } catch (Exception ex) {
                                        // A PNG left unwritten would stop every later conversion of this file.
                                        dst.delete();

                                    } finally {
                                        // The bitmap is recycled after each file so its pixel
                                        // memory is freed before the next decode.
                                        if (bitmap != null) {
                                            //保持を離す
                                            bitmap.recycle();
                                            bitmap = null;
                                        }
                                    }


                                } catch (Exception ex) {

                                }


                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a spinner and queues adLoadTask once the network is up. Without a network it retries
     * every second; it stops once rewardedAd exists, when ads are off, or while activity is null
     * or finishing.
     */
    private Runnable adPollTask = new Runnable() {
        public void run() {
            if (noAds) return;
            if (!AppUtils.isNetworkConnected(getApplication())) {
                handler.postDelayed(this, 1000);
                return;
            }

            // 既にロード済みならダイアログを出さない
            if (rewardedAd != null) return;

            //ネットワークはつながっているが準備完了していない状態
            if (activity != null && !activity.isFinishing()) {
                if (activity != null && !activity.isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);  // back押下 or outsid押下でキャンセルできる

                progressDialog.show();  // ダイアログ表示

                handler.postDelayed(adLoadTask, 200);
                // The repeat a second later finds rewardedAd set by adLoadTask and returns, which
                // ends the loop.
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Creates the rewarded-ad manager once, wiring its callbacks into the click gate, and then
     * dismisses the spinner opened by adPollTask.
     */
    private Runnable adLoadTask = new Runnable() {
        public void run() {
            if (!noAds && rewardedAd == null) {
                rewardedAd = new RewardedAdManager(activity) {
                    @Override
                    public void onRewardGranted() {
                        adRewarded = true;
                    }

                    @Override
                    public void onAdClosed() {
                        Log.i("hogehoge", "id:" + adRequestSource);

                        // Source 2 is left to onResume; for source 1 a rewarded close opens the
                        // pending figure.
                        if (adRequestSource != 2) {


                            Log.i("hogehoge", "adsOnRewarded on playActivity");

                            if (pendingFragment != null && (adRewarded)) {
                                pendingFragment.openColorByNumber(pendingIndex);
                            } else {
                                // Without a reward the counter is stored as -2, which becomes -1
                                // on the next click and asks for an ad again.
                                clickCounter = -2;//ずっとポップアップ
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putInt("clickCounter", clickCounter);
                                editor.commit();
                            }
                        }
                    }

                    @Override
                    public void onPoll() {
                        // Both labels show a blank only while the network is up and an ad is
                        // loaded; otherwise they show the loading text.
                        if (loadingText != null) {
                            if ((AppUtils.isNetworkConnected(activity)) && (rewardedAd.isLoaded())) {
                                loadingText.setText(" ");
                            } else {
                                loadingText.setText(getString(R.string.watchVideo_loading));
                            }
                        }

                        TextView pageLoadingText = null;


                        // The loading label of the visible page gets the same status as the
                        // popup's label.
                        final ImagePageFragment fragment = (ImagePageFragment) (viewPager.getAdapter()).instantiateItem(viewPager, viewPager.getCurrentItem());
                        if (fragment != null) {
                            pageLoadingText = fragment.getLoadingText();
                        }

                        if (pageLoadingText != null) {
                            if ((AppUtils.isNetworkConnected(activity)) && (rewardedAd.isLoaded())) {
                                pageLoadingText.setText(" ");
                            } else {
                                pageLoadingText.setText(getString(R.string.watchVideo_loading));
                            }
                        }
                    }
                };
                rewardedAd.initialize();
                // resume is called right after initialize, because onResume ran before the manager
                // existed.
                rewardedAd.resume();
            }
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Shows the watch-video popup. It is called only from gateClickWithAd after rewardedAd was
     * checked non-null.
     */
    private void showRewardPopup() {
        final PopupHelper rewardPopup = new PopupHelper(activity);
        View popupView = activity.getLayoutInflater().inflate(R.layout.util_popup_video, null);
        Button btnVideo = popupView.findViewById(R.id.btnVideo);
        Button btnCancel = popupView.findViewById(R.id.btnCancel);
        loadingText = popupView.findViewById(R.id.txtloading);

        if ((AppUtils.isNetworkConnected(activity)) && (rewardedAd.isLoaded())) {
            loadingText.setText(" ");
        } else {
            loadingText.setText(getString(R.string.watchVideo_loading));
        }

        // The counter steps back from 2 to 1 so that cancelling leaves the next click at 2, which
        // asks again; watching restores 2, which wraps to 0 on the following click.
        clickCounter--;

        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardPopup.getPopupWindow().isShowing()) {
                    rewardPopup.getPopupWindow().dismiss();
                }
                if (rewardedAd != null && rewardedAd.isLoaded()) {
                    // The increment is undone only when the video actually plays.
                    clickCounter++;
                    rewardedAd.show();
                } else {
                    new HintPopup(activity).showMessage("4m", "center", getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                    // Math.max(-2, value) leaves a value of 1 unchanged, so the next click asks
                    // for an ad again.
                    clickCounter = Math.max(-2, clickCounter);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardPopup.getPopupWindow().isShowing()) {
                    rewardPopup.getPopupWindow().dismiss();
                }
                clickCounter = Math.max(-2, clickCounter);
            }
        });

        rewardPopup.setContentView(popupView);
        // A ratio of -1.0 makes the popup wrap its content.
        rewardPopup.setGravity(Gravity.CENTER);
        rewardPopup.setPortraitHeightRatio(-1.0);
        rewardPopup.getPopupWindow().setOutsideTouchable(true);
        rewardPopup.getPopupWindow().setFocusable(true);
        rewardPopup.showAtLayoutId(R.id.rlRoot);
    }

    /**
     * Writes 0 under "<group>_<mode>" for every group of the current mode, so group "sea" in mode
     * 0 gets key "sea_0", and then resets each attached page's offset.
     */
    private void resetScrollPositions() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        // 現在のモードを取得
        int mode = FigureManager.getMode();

        // 現在のモードの各グループの値を 0 にリセット
        int groupCount = FigureManager.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            //各ファイル名をkeyにリセット
            String groupName = FigureManager.getGroupName(i);
            editor.putInt(groupName + "_" + mode, 0);
        }

        editor.commit();

        // ViewPager のすべてのページのスクロール位置をリセット
        List<Fragment> fragList = getSupportFragmentManager().getFragments();
        for (int index = 0; index < fragList.size(); index++) {
            final ImagePageFragment fragment = (ImagePageFragment) fragList.get(index);
            if (fragment != null) {
                fragment.resetScrollOffset();
            }
        }
    }

    /**
     * Fills the current page's bitmaps by falling back through several sources, then attaches a
     * video popup. Each step runs only while the picture is still null.
     */
    private void loadPixelImage() {
        //描画
        ImagePageFragment fragment = (ImagePageFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());

        if (fragment != null) {
            VideoMaker videoMaker = new VideoMaker() {
                @Override
                public void close() {
                }
            };

            //データ取得
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String imageName = sharedPref.getString("imageName", "");
            String imagePath = sharedPref.getString("imagePath", "");
            int id = sharedPref.getInt("imageId", -1);

            if (fragment.pictureBitmap == null) {
                // Id -5 loads "pixel/z_fig_<name>.png" from the on-demand pixel pack; other ids
                // are decoded as drawable resources.
                if (id == -5) {
                    //ondemand
                    String pathPixel = AssetPackLoader.resolveAbsPath("pixel/z_fig_" + imageName + ".png", "OnDemandPack_pixel", this);
                    fragment.pictureBitmap = AssetPackLoader.loadBitmap(pathPixel);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inScaled false decodes at the resource's stored size, without density
                    // scaling.
                    options.inScaled = false;
                    fragment.pictureBitmap = BitmapFactory.decodeResource(this.getResources(), id, options);
                }
            }

            if (fragment.pictureBitmap == null) {
                fragment.pictureBitmap = Zoom_view.loadFigureBitmap(id, imagePath, imageName);
            }


            if (fragment.pictureBitmap == null) {
                // Id -4 tries a stored PNG, then renders the SVG at 240.
                if (id == -4) {
                    //png image
                    fragment.pictureBitmap = ColorBoard.loadStoredPng(imageName + ".png", this);
                    if (fragment.pictureBitmap == null) {
                        fragment.pictureBitmap = ColorBoard.renderSvg(imageName + ".svg", this, false, 240, false, true);
                    }
                }
            }


            if (fragment.thumbBitmap == null) {
                //gray scale型式 カラーの場合があるためグレースケール型式
                fragment.thumbBitmap = Zoom_view.toGrayscale(fragment.pictureBitmap);

            }

            fragment.popup = videoMaker.createPopup(this, fragment.thumbBitmap, null, fragment.pictureBitmap, imageName);
        }
    }

    /**
     * Opens a non-cancelable spinner and queues loadImageTask, removing any queued copy first so
     * one load runs at a time.
     */
    private void loadSvgImage() {
        //クリック時
        currentFragment = (ImagePageFragment) (viewPager.getAdapter()).instantiateItem(viewPager, viewPager.getCurrentItem());
        // Nothing is loaded when no page fragment is attached.
        if (currentFragment == null) return;

        //ロード
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        progressDialog.setMessage(("...."));
        progressDialog.show();  // ダイアログ表示

        handler.removeCallbacks(loadImageTask);
        handler.postDelayed(loadImageTask, 300);
    }

    @Override
    public ImageViewerDialog getViewer() {
        return viewerDialog;
    }

    /**
     * Polls once a second until the storage permission state is 1, then loads packs and refreshes
     * the buttons. onPause cancels it and onResume posts it again.
     */
    private Runnable waitForStorageTask = new Runnable() {
        public void run() {
            int permissionState = PermissionHelper.checkStoragePermission(activity);
            if (1 != permissionState) {
                handler.postDelayed(this, 1000);
                return;
            } else {
                loadPacks();
                updateButtons();
            }
        }
    };
}
