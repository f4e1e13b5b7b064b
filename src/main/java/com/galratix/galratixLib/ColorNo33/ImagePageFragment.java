/*
 * Shows one tab page of picture thumbnails in a two-column RecyclerView and slides the activity's
 * shared toolbar and tab strip in step with the grid's scrolling. The scroll position is kept in
 * scrollOffset, which is zero or negative. It is saved per group and mode in default
 * SharedPreferences on pause, read back in onCreateView, and reapplied after the first layout
 * posted in setupGrid. A tap goes through the host activity's ad gate. A long press opens a popup
 * whose buttons share, save to the gallery, reset, delete, show tag info or build a replay video
 * through ShareVideoClickListener and delayedShowRunnable. onCreateView must run before onStart,
 * because setupGrid and the popup read imageItems, category and mode, which are set there.
 */
package com.galratix.galratixLib.ColorNo33;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.files.ClipboardHelper;
import com.galratix.galratixLib.ColorNo33.files.ImageSaver;
import com.galratix.galratixLib.ColorNo33.ads.RewardedAdManager;
import com.galratix.galratixLib.ColorNo33.hint.HintPopup;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapStore;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorBoard;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletionStore;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.TagInfoPopup;
import com.galratix.galratixLib.ColorNo33.galratixGridView.GridItem;
import com.galratix.galratixLib.ColorNo33.galratixGridView.ImageGridAdapter;
import com.galratix.galratixLib.ColorNo33.galratixGridView.ImageView2;
import com.galratix.galratixLib.ColorNo33.popup.PopupHelper;
import com.galratix.galratixLib.ColorNo33.video.VideoMaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePageFragment extends Fragment {
    private RecyclerView gridView;
    private GridLayoutManager layoutManager;
    private int pageIndex;
    private int lastScrollOffset;     // 前回のscrollOffset
    private int scrollOffset;         // スクロールにより移動した量
    private int toolbarOffset;        // ツールバーの位置
    private int savedScrollOffset = 0;    // 復元待ちのスクロール量。0 はクリアを示す
    /**
     * Copy of lastScrollOffset taken in onScrolled whenever a callback is handled; an idle
     * callback at the very top copies it back, so that callback does not lose the previous value.
     */
    private int savedOffset;
    /**
     * Set only around the scrollBy call in alignToolbar; while it is true, onScrolled does not
     * apply its toolbar translation.
     */
    private boolean ignoreScroll = false;
    /**
     * Set to -1 whenever one of this fragment's popups is dismissed.
     */
    private int popupIndex;

    /**
     * False until the task posted in setupGrid runs after the first layout; until then
     * updateScrollOffset does not correct the offset from the first child's position.
     */
    boolean ready = false;
    /**
     * Most recent popup opened from this fragment (long-click, ad confirmation or video); onPause
     * dismisses it if it is still showing.
     */
    public PopupHelper popup;

    private View rootView;
    /**
     * Colored picture and its grayscale copy used to build the non-SVG video popup; recycled in
     * onPause and before every rebuild in ShareVideoClickListener.
     */
    public Bitmap pictureBitmap = null;
    public Bitmap thumbBitmap = null;
    List<FigureManager.FigureEntry> imageItems;   // 現在のフラグメントが表示するアイテムだけ

    /**
     * Read from ColorBoard.isPanelMode at view creation; it selects the "_svg" preference keys,
     * the "_s" file suffixes and the SVG branches for saving, sharing, reset and video.
     */
    boolean isSvgMode = false;
    /**
     * Item for the delayed SVG video build; ShareVideoClickListener sets these two fields just
     * before it posts delayedShowRunnable.
     */
    View pendingView;
    int pendingPosition;

    /**
     * Posted 300 ms late by ShareVideoClickListener after it shows a spinner, and dismisses that
     * spinner at the end; onPause removes it from the handler so it cannot build a popup after the
     * fragment pauses.
     */
    Runnable delayedShowRunnable = new Runnable() {
        @Override
        public void run() {

            VideoMaker videoMaker = new VideoMaker() {
                @Override
                public void close() {
                    // Closing the video popup reopens the long-click popup for the same item.
                    showLongClickPopup(pendingView, pendingPosition, getActivity());
                }
            };

            // 前のを解放
            if (((MainActivity) getActivity()).svgRenderer != null) {
                ((MainActivity) getActivity()).svgRenderer.release();
            }
            // SVGを生成
            ColorBoard c = new ColorBoard(getActivity(), 480, 1);
            // The popup built below reads c's video fields, so this load has to come first.
            c.loadSvg(imageItems.get(pendingPosition).name + ".svg");

            // Stored in popup so that onPause can dismiss it.
            popup = videoMaker.createVideoPopup(
                    (AppCompatActivity) getActivity(),
                    c.videoGray, c.videoColors, c.videoFinished, imageItems.get(pendingPosition).name, c.videoFillOrder, c.videoRepeatGroups
            );

            // プログレスバー、非表示処理
            if (getActivity() != null && !getActivity().isFinishing() &&
                    ((MainActivity) getActivity()).progressDialog != null &&
                    ((MainActivity) getActivity()).progressDialog.isShowing())
            {
                ((MainActivity) getActivity()).progressDialog.dismiss();
            }
        }
    };

    /**
     * Shares share/tmp.png when that file exists and falls back to text only when it does not. A
     * sharePath that ends in "_colBN33" and exists is attached as a second stream.
     */
    private void shareImage(String sharePath) {
        String shareMessage = getString(R.string.app_name);
        // Share text is the app's share text followed by the app's store page address.
        String shareText = AppUtils.buildShareText(getActivity()) +
                "\nhttps://play.google.com/store/apps/details?id=com.galratix.ColorNo33_castle";

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
        builder.setChooserTitle(getString(R.string.setting_share) + ":" + getString(R.string.app_name));

        builder.setSubject(shareMessage);
        builder.setText(shareText);
        ClipboardHelper clipboard = new ClipboardHelper(getActivity());
        // The same text is put on the clipboard before the chooser opens.
        clipboard.copyText(null, shareText);

        // 共有する画像ファイル
        File share_tmp = new File(AppUtils.getSaveDirectory() +  "share/tmp.png");

        // Only the file's existence chooses the branch. createShareThumbnail and the SVG branch of
        // saveShareTempImage delete the file when writing fails, so an image from an earlier share
        // is not sent.
        if (share_tmp.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri path = FileProvider.getUriForFile(getActivity(), "com.galratix.ColorNo33_castle.fileprovider", share_tmp);
                builder.setStream(path);
                builder.setType("image/png");

                // _colBN33 ファイルがあれば追加
                if (sharePath != null && !sharePath.isEmpty() && sharePath.endsWith("_colBN33")) {
                    File file = new File(sharePath);
                    if (file.exists()) {
                        builder.addStream(FileProvider.getUriForFile(getActivity(), "com.galratix.ColorNo33_castle.fileprovider", file));
                    }
                }
                Intent intent = builder.getIntent();
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The read permission flag only takes effect for an intent started here. That is
                // why this branch starts the intent directly instead of using builder.startChooser().
                startActivity(intent);  // 一時許可を与える
            } else {
                // Before N, plain file URIs are passed and the builder starts the chooser itself.
                Uri path = Uri.fromFile(share_tmp);
                builder.setStream(path);
                builder.setType("image/png");

                // _colBN33 ファイルがあれば追加
                if (sharePath != null && !sharePath.isEmpty() && sharePath.endsWith("_colBN33")) {
                    File file = new File(sharePath);
                    if (file.exists()) {
                        path = Uri.fromFile(file);
                        builder.addStream(path);
                    }
                }
                builder.startChooser();
            }
        } else {
            // No image file: only the subject and text are shared.
            builder.setType("text/plain");
            builder.startChooser();
        }
    }

    /**
     * Content scrolled upward makes the offset negative, so any positive value is cut to 0. For
     * example, 12 becomes 0 and -40 stays -40.
     */
    private void clampScrollOffset() {
        // scrollOffsetは 0以下の値をとる
        scrollOffset = Math.min(0, scrollOffset);
    }

    /**
     * While the first item is on screen, the real scroll can be read from that item's top. The
     * accumulated offset is then raised to it: a top of -20 against a drifted scrollOffset of -50
     * gives -20.
     */
    private void updateScrollOffset() {
        int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
        if(firstVisiblePos==0) {    // 最上段
            View firstVisibleView = gridView.getChildAt(0);
            // 先頭要素の位置から、実際のスクロール量を求めて補正する
            int top = (firstVisibleView == null) ? 0 : (firstVisibleView.getTop() - gridView.getPaddingTop());
            // Skipped until the task posted in setupGrid has run.
            if(ready) {
                // Only raises the offset toward the measured value; an offset already at or above
                // top is left as it is.
                if(scrollOffset<top) {
                    scrollOffset = Math.min(0, top);
                    lastScrollOffset = Math.min(0, top);
                    savedOffset = Math.min(0, top);
                    // A nonzero savedScrollOffset makes onScrolled keep reapplying this value
                    // until the next drag.
                    savedScrollOffset = scrollOffset;
                }
            }
        }
        clampScrollOffset();    // 最大値を0までに制限
    }

    // scrollOffset の変化に、ツールバーを合わせる
    private void syncToolbarOffset() {
        // Only the page currently shown in the ViewPager may move the shared toolbar and tabs;
        // other pages follow the toolbar's present translation instead.
        int page = ((MainActivity)getActivity()).getViewPager().getCurrentItem();   // 0..
        int isCurrent = (page == pageIndex)?1:0;
        clampScrollOffset();

        View tabs=(View) getActivity().findViewById(R.id.tabs);
        View toolbar=(View) getActivity().findViewById(R.id.rlToolBar);

        // Acts only when the content is scrolled less than the toolbar is hidden. For example,
        // with scrollOffset -20 and the toolbar at -56, the current page shows the toolbar fully,
        // while another page scrolls itself to -56 so its content lines up under the hidden
        // toolbar.
        if (Math.abs(scrollOffset) < Math.abs(toolbar.getTranslationY())) {
            if (isCurrent != 0) {
                toolbarOffset = 0;
                // setTranslationY needs Honeycomb, so older systems leave the views untouched.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    return;
                toolbar.setTranslationY(toolbarOffset);
                tabs.setTranslationY(toolbarOffset);
            } else {
                scrollOffset = (int) toolbar.getTranslationY();
                layoutManager.scrollToPositionWithOffset(0, scrollOffset);
            }
        }
    }

    /**
     * Removes the file and its adapter row only if the file exists, but always deletes the
     * thumbnail and the imageItems entry. It then resets the scroll state and the toolbar when the
     * remaining items fit on one screen.
     */
    private void deleteImage(int position)
    {
        File file = new File(imageItems.get(position).path);
        if (file.exists()) {
            file.delete();
            Toast.makeText(getActivity(), getString(R.string.view_popup_long_click_deleteDone), Toast.LENGTH_LONG).show();
            // Removing the row here keeps the adapter's list in step with imageItems, which loses
            // the same position below.
            ImageGridAdapter adapter = (ImageGridAdapter) gridView.getAdapter();
            adapter.removeItemAt(position);
        }

        // サムネイルを削除
        removeThumbnail(position);

        // リストから消す
        imageItems.remove(position);

        // スクロール量変更
        View tabs=(View) getActivity().findViewById(R.id.tabs);
        View toolbar=(View) getActivity().findViewById(R.id.rlToolBar);
        int extentSize = gridView.computeVerticalScrollExtent();        // 画面サイズ
        int rangeSize = gridView.computeVerticalScrollRange();          // スクロール可能範囲

        // 画面サイズがスクロール可能範囲と同じ（つまり全要素が画面に表示されている）なら、スクロールさせない（不可能）
        if(rangeSize == extentSize) {
            scrollOffset = 0;
            lastScrollOffset = 0;
            savedOffset = 0;
            toolbarOffset = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                return;
            toolbar.setTranslationY(toolbarOffset);
            tabs.setTranslationY(toolbarOffset);
        }
    }

    /**
     * Deletes fig/<name>.png under the save directory if present, then asks the adapter to rebind
     * the row at position + 2.
     */
    private void removeThumbnail(int position)
    {
        File fig = new File(AppUtils.getSaveDirectory() + "fig/" + imageItems.get(position).name +".png");
        if (fig.exists()) {
            fig.delete();
        }

        // Adapterを更新
        gridView.getAdapter().notifyItemChanged(position + 2);
    }

    /**
     * Saves the item as <name>.png, or <name>_s.png in SVG mode, then asks the media scanner to
     * index the share/ copy. The scan runs only if that file exists, and on Android R and later
     * the non-SVG path does not write it here.
     */
    private void saveImageToGallery(View view, int position) {

        String sPng = (isSvgMode)?"_s.png":".png";

        // Frame and icon overlays are switched off so that only the picture is captured, and
        // restored afterwards; the view must be an ImageView2 in this mode.
        if (!isSvgMode) {
            ImageView2 iv = (ImageView2) view;
            boolean savedDrawFrame = iv.drawFrame;
            boolean savedDrawIcon = iv.drawIcon;
            iv.drawFrame = false;
            iv.drawIcon = false;
            iv.invalidate();

            // From Android R, the view's drawing cache goes to the gallery through ImageSaver;
            // before that the view writes its own file under share/.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                iv.setDrawingCacheEnabled(true);
                ImageSaver.saveBitmapToGallery(iv.getDrawingCache(), imageItems.get(position).name + sPng, getContext());
            } else {
                iv.saveToFile(AppUtils.getSaveDirectory() + "share/" + imageItems.get(position).name + sPng);
            }

            iv.drawFrame = savedDrawFrame;
            iv.drawIcon = savedDrawIcon;
        }

        File file = new File(AppUtils.getSaveDirectory() + "share/" + imageItems.get(position).name + sPng);
        if (isSvgMode) {
            // Completion affects both how the SVG is rendered and whether it is written as
            // rendered.
            boolean isComplete = CompletionStore.loadSvgCompleted().contains(imageItems.get(position).name);
            Bitmap bmp = ColorBoard.renderSvg(imageItems.get(position).name + ".svg", getActivity(), false, 720, isSvgMode, isComplete);
            try (OutputStream fileOutputStream = new FileOutputStream(file)) {
                // Complete pictures and asset figures are written as rendered; all others are
                // flattened onto white first.
                if (isComplete || ColorBoard.isAssetFigure(imageItems.get(position).name)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } else {
                    Bitmap tmp = ImageGridAdapter.flattenOnWhite(bmp);
                    tmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }

                fileOutputStream.flush();
            } catch (Exception e) {
                // 保存に失敗した場合は何もしない
            } finally {
                // Recycled in finally, so the render is freed even when the write throws.
                if (bmp != null) {
                    bmp.recycle();
                    bmp = null;
                }
            }
        }

        if (file.exists()) {
            MediaScannerConnection.scanFile(getActivity(),
                    new String[]{file.getAbsolutePath()}, null, null);
        }
    }

    /**
     * Writes the item to share/tmp.png for shareImage. Bitmap mode captures the grid cell view
     * with its overlays off; SVG mode renders the picture from its SVG.
     */
    private void saveShareTempImage(View view, int position) {
        if (!isSvgMode) {
            ImageView2 iv = (ImageView2) view;

            boolean savedDrawFrame = iv.drawFrame;
            boolean savedDrawIcon = iv.drawIcon;
            iv.drawFrame = false;
            iv.drawIcon = false;
            iv.invalidate();
            iv.saveToFile(AppUtils.getSaveDirectory() + "share/tmp.png");

            iv.drawFrame = savedDrawFrame;
            iv.drawIcon = savedDrawIcon;
        } else {
            // Completion is read before rendering because it is passed to renderSvg and also picks
            // the write path below.
            boolean isComplete = CompletionStore.loadSvgCompleted().contains(imageItems.get(position).name);
            File share_tmp = new File(AppUtils.getSaveDirectory() + "share/tmp.png");

            Bitmap bmp = ColorBoard.renderSvg(imageItems.get(position).name + ".svg", getActivity(), false, 720, isSvgMode, isComplete);

            try (OutputStream fileOutputStream = new FileOutputStream(share_tmp)) {
                // 全部 PNG
                if (isComplete || ColorBoard.isAssetFigure(imageItems.get(position).name)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } else {
                    // 未完成の場合は白背景に合成する
                    Bitmap tmp = ImageGridAdapter.flattenOnWhite(bmp);
                    tmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }

                fileOutputStream.flush();
            } catch (Exception e) {
                // 保存に失敗した場合は古い画像を残さない（shareImage はテキストだけを共有する）
                share_tmp.delete();
            } finally {
                if(bmp != null) {
                    bmp.recycle();
                    bmp = null;
                }
            }
        }
    }

    /**
     * Turns the user work file into share/tmp.png, flattened on white and scaled to width 320 with
     * the aspect ratio kept. For example, 640x960 becomes 320x480. Returns false on any failure,
     * including a zero-width source, and then leaves no share/tmp.png.
     */
    private boolean createShareThumbnail(String colBN32Path) {
        boolean ret = false;
        // share/tmp.png を生成
        // 幅320にリサイズして保存
        Bitmap source = null;
        Bitmap resize = null;
        try {
            source = BitmapStore.loadBitmap(colBN32Path);
            // The flattened copy replaces source, and that copy is the one recycled in finally.
            source = ImageGridAdapter.flattenOnWhite(source);
            final int imgWidth = 320;
            int imgHeight = imgWidth * source.getHeight() / source.getWidth();
            // Passing false turns off bilinear filtering, so the thumbnail is scaled
            // nearest-neighbour.
            resize = Bitmap.createScaledBitmap(source, imgWidth, imgHeight, false);
            // ファイルに保存
            File file = new File(AppUtils.getSaveDirectory() + "share/tmp.png");
            try (OutputStream fileOutputStream = new FileOutputStream(file)) {
                resize.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
            }
            // Reached only after the file was written and its stream closed.
            ret = true;
        } catch (Exception e) {
            // 失敗したら前回の画像を共有しない（shareImage はテキストだけを共有する）
            new File(AppUtils.getSaveDirectory() + "share/tmp.png").delete();
            ret = false;
        } finally {
            if (source != null) {
                source.recycle();
                source = null;
            }
            if (resize != null) {
                resize.recycle();
                resize = null;
            }
        }
        return ret;
    }

    /**
     * Preference keys are "<group>_<mode>", with "_svg" added in SVG mode, so the two modes keep
     * separate positions. This also sets category and mode, which saveScrollOffset and
     * showLongClickPopup rely on.
     */
    private void restoreScrollOffset() {
        // restore the scroll offset of this tab
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Used later as the preference key parts, and category also picks the long-click layout.
        category = FigureManager.getGroupName(this.pageIndex);
        mode = FigureManager.getMode();

        if (isSvgMode) {
            scrollOffset = pref.getInt(category + "_" + mode + "_svg", 0);
        } else {
            scrollOffset = pref.getInt(category + "_" + mode, 0);
        }
        clampScrollOffset();
    }

    /**
     * The page index is carried in the arguments bundle under "page", so it survives re-creation
     * of the fragment and is read in onCreateView.
     */
    public static ImagePageFragment newInstance(int position) {
        ImagePageFragment fragment = new ImagePageFragment();
        Bundle args = new Bundle();
        args.putInt("page", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loading label of the ad confirmation popup; null until showVideoAdPopup has run, and
     * returned by getLoadingText.
     */
    private TextView loadingText = null;

    // 動画を作る前に、動画広告の確認ポップアップを出す
    final void showVideoAdPopup(final View view, final int position, final Activity activity) {

        // The host must be a MainActivity; the rewarded ad object comes from it.
        final RewardedAdManager ads = ((MainActivity) getActivity()).getRewardedAd();

        final PopupHelper helper = new PopupHelper(getActivity()) {
            @Override
            public void onPopupDismissed() {
                ImagePageFragment.this.popupIndex = -1;
            }
        };
        popup = helper;

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.popup_make_video_ad, null);

        Button btnOK = (Button) contentView.findViewById(R.id.btnVideo);
        Button btnNG = (Button) contentView.findViewById(R.id.btnCancel);
        loadingText = (TextView) contentView.findViewById(R.id.txtloading);

        // Shows a loading message when offline or when the ad is not ready yet, and a single blank
        // otherwise.
        if (!AppUtils.isNetworkConnected(getActivity()) || !ads.isLoaded()) {
            loadingText.setText(getActivity().getString(R.string.watchVideo_loading));
        } else {
            loadingText.setText(" ");
        }

        btnOK.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirmation popup is closed before the ad or the fallback hint is
                        // shown.
                        if (helper.getPopupWindow().isShowing()) {
                            helper.getPopupWindow().dismiss();
                        }

                        // Plays the ad if it has loaded; otherwise a hint says no video ad is
                        // available.
                        if (ads != null && ads.isLoaded()) {
                            ads.show();
                        } else {
                            HintPopup hintPopup = new HintPopup(getActivity());
                            hintPopup.showMessage("4m", "center", getActivity().getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                        }
                    }
                }
        );

        // Cancel goes back to the long-click popup for the same item.
        btnNG.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 前のを閉じて
                        if (helper.getPopupWindow().isShowing()) {
                            helper.getPopupWindow().dismiss();
                        }
                        // キャンセル
                        showLongClickPopup(view, position, activity);
                    }
                }
        );

        helper.setContentView(contentView);
        helper.setGravity(Gravity.CENTER);
        helper.setPortraitHeightRatio(-1);

        // The popup is set outside-touchable and focusable before it is shown.
        helper.getPopupWindow().setOutsideTouchable(true);
        helper.getPopupWindow().setFocusable(true);
        helper.showAtLayoutId(R.id.rlRoot);
    }

    /**
     * Writes scrollOffset under the key that restoreScrollOffset reads, so it depends on category
     * and mode set there. A grid that cannot scroll saves 0, and commit writes synchronously
     * before onPause returns.
     */
    private void saveScrollOffset() {
        int rangeSize, extentSize;
        if (getActivity() != null) {
            extentSize = gridView.computeVerticalScrollExtent();    // 一画面サイズ
            rangeSize = gridView.computeVerticalScrollRange();      // スクロール可能範囲
            if (rangeSize == extentSize) {
                scrollOffset = 0;
            }
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        if (isSvgMode) {
            editor.putInt(category + "_" + mode + "_svg", scrollOffset);
        } else {
            editor.putInt(category + "_" + mode, scrollOffset);
        }
        editor.commit();
    }

    /**
     * Measures how far the grid moved by finding an adapter position that was visible in both the
     * previous and the current call and comparing its top pixel.
     */
    public class ScrollOffsetTracker {
        /**
         * Maps adapter position to the top pixel of each visible child from the last call; null
         * before the first call and after clear.
         */
        public SparseArray<Integer> childTops;
        private RecyclerView recyclerView;

        public ScrollOffsetTracker(RecyclerView rv) {
            recyclerView = rv;
        }

        // 前回と今回で共通して見えている要素の top の差を、スクロール量として返す
        public int computeScrollDelta(int firstVisiblePosition, int numberOfVisibleItems) {

            // The old map is kept for comparison while a new one is filled.
            SparseArray<Integer> oldChildTops = childTops;
            childTops = new SparseArray<>();

            // Child index i in layout order is recorded as adapter position firstVisiblePosition +
            // i.
            for(int i = 0;i<numberOfVisibleItems;++i) {
                childTops.put(firstVisiblePosition + i, recyclerView.getChildAt(i).getTop());
            }
            // The first shared position in ascending key order gives the delta. For example,
            // position 4 at top 300 before and 260 now returns -40.
            if (oldChildTops != null) {
                for (int i = 0; i < oldChildTops.size(); i++) {
                    int position = oldChildTops.keyAt(i);
                    int oldTop = oldChildTops.get(position);
                    Integer newTop = childTops.get(position);
                    if (newTop != null) {
                        int offset = newTop - oldTop;
                        // 最上段で動きがない場合は、前回の位置を残す
                        if (offset == 0 && lastScrollOffset - offset == 0 && firstVisiblePosition==0) {
                            childTops = oldChildTops;
                            return 0;
                        }
                        return offset;
                    }
                }
            }
            // The first call, or a call with no position in common (such as a jump past every old
            // row), adds no movement.
            return 0;
        }
        public void clear() {
            this.childTops = null;
        }
    }

    /**
     * Created again on each setupGrid and cleared in releaseGridView.
     */
    private ScrollOffsetTracker offsetTracker;


    // タブを表示するときに、これを呼ぶ。
    private void setupGrid() {
        // RecyclerView に表示するためのデータを作成
        List<GridItem> items = new ArrayList<>();
        // Copies kind, name and path into GridItems for the adapter; the click handlers still
        // index imageItems by the same position.
        for (int i = 0; i < imageItems.size(); i++) {
            GridItem item = new GridItem();
            item.kind = imageItems.get(i).kind;
            item.name = imageItems.get(i).name;
            item.path = imageItems.get(i).path;
            items.add(item);
        }
        gridView = (RecyclerView) rootView.findViewById(R.id.gridview);
        gridView.setHasFixedSize(false);

        layoutManager = new GridLayoutManager(getActivity(), 2);  // 2カラム表示
        gridView.setLayoutManager(layoutManager);

        // Both kinds of click store the item's kind, name and path in default preferences before
        // acting.
        ImageGridAdapter imageGridAdapter = new ImageGridAdapter(getActivity(), R.layout.row_data, items) {
            @Override
            public void onItemClick(View view, int position) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("imageId", imageItems.get(position).kind);
                editor.putString("imageName", imageItems.get(position).name);
                editor.putString("imagePath", imageItems.get(position).path);
                editor.commit();

                openItem(view, position);
            }

            // 削除とダウンロードを、出す
            @Override
            public void onItemLongClick(View view, int position) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("imageId", imageItems.get(position).kind);
                editor.putString("imageName", imageItems.get(position).name);
                editor.putString("imagePath", imageItems.get(position).path);
                editor.commit();

                showLongClickPopup(view, position, getActivity());
            }
        };
        imageGridAdapter.attachToolbar(getActivity().findViewById(R.id.rlToolBar), getActivity().findViewById(R.id.tabs));
        gridView.setAdapter(imageGridAdapter);

        // post(Runnable) で登録すると、レイアウト完了後に呼び出される
        // 保存していたスクロール位置をここで復元する
        gridView.post(new Runnable() {
            @Override
            public void run() {

                // Set first so that updateScrollOffset may correct the offset from now on.
                ready = true;
                // The restored offset becomes the pending value that onScrolled reapplies until
                // the user drags.
                savedScrollOffset = scrollOffset;
                if(getActivity() == null || gridView == null) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    View toolbar = getActivity().findViewById(R.id.rlToolBar);
                    // ツールバーが隠れている分を差し引く
                    if(Math.abs(savedScrollOffset) < Math.abs(toolbar.getTranslationY())) {
                        int toolBarVisiblePix = (int) (Math.abs(toolbar.getTranslationY()) - Math.abs(savedScrollOffset));
                        savedScrollOffset -= toolBarVisiblePix;
                    }
                    ((GridLayoutManager) gridView.getLayoutManager()).scrollToPositionWithOffset(0, savedScrollOffset);
                } else {
                    ((GridLayoutManager) gridView.getLayoutManager()).scrollToPositionWithOffset(0, savedScrollOffset);
                }
            }
        });

        offsetTracker = new ScrollOffsetTracker(gridView);
        // onScrolled can keep overwriting scrollOffset with the restored value. A user drag hands
        // control to live tracking.
        // The view outlives a stop, so the listener added at the last start is dropped first.
        gridView.clearOnScrollListeners();
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A pending value of 0 needs no handling, because 0 already means cleared.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if(savedScrollOffset!=0) {
                        scrollOffset = savedScrollOffset;
                        savedScrollOffset = 0;              // クリア
                    }
                }
            }

            // スクロールの量を計算
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                GridLayoutManager layoutManager = (GridLayoutManager) view.getLayoutManager();
                int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
                // The number of attached children is used as the number of visible items.
                int numberOfVisibleItems = layoutManager.getChildCount();

                Rect hitRect = new Rect();
                View topView = view.getChildAt(0);
                // No child is laid out, so there is nothing to measure.
                if(topView==null)
                    return;
                topView.getHitRect(hitRect);
                View toolbar=(View) getActivity().findViewById(R.id.rlToolBar);
                View tabs=(View) getActivity().findViewById(R.id.tabs);

                // The tracker's delta is added to the running offset; rows moving up by 40 px add
                // -40.
                scrollOffset += offsetTracker.computeScrollDelta(firstVisiblePos, numberOfVisibleItems);
                // scrollDelta is the movement since the last callback that was handled.
                int scrollDelta = scrollOffset - lastScrollOffset;

                // 最上段で変化がないときは処理しない
                if (scrollDelta == 0 && scrollOffset == 0 && firstVisiblePos == 0) {
                    // An idle callback at the top puts back the saved lastScrollOffset and stops.
                    lastScrollOffset = savedOffset;
                    return;
                } else {
                    savedOffset = lastScrollOffset;
                }

                // Without translation support the toolbar is not moved; only the pending restore
                // value is reapplied.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    if (savedScrollOffset != 0) {
                        scrollOffset = savedScrollOffset;
                    }
                    return;
                }

                // Correcting from the first child before moving the toolbar stops drift from
                // piling up near the top.
                updateScrollOffset();
                // ツールバーをスクロール量に合わせて出し入れする
                toolbarOffset = (scrollDelta<0)?Math.max((int)toolbar.getY() + scrollDelta, -toolbar.getHeight()):
                        Math.min((int)toolbar.getY() + scrollDelta, 0);
                lastScrollOffset = scrollOffset;

                // Applied only on the page being shown, not during alignToolbar's own scroll, and
                // not while a restore is pending.
                if (!ignoreScroll && savedScrollOffset == 0 && ((MainActivity) getActivity()).getViewPager().getCurrentItem() == pageIndex) {
                    toolbar.setTranslationY(toolbarOffset);
                    tabs.setTranslationY(toolbarOffset);
                }
                syncToolbarOffset();
                // While a restore is pending, it overrides the tracked offset, so the value saved
                // on pause stays the restored one.
                if (savedScrollOffset != 0) {
                    scrollOffset = savedScrollOffset;
                }
            }
        });
    }

    // onDestroyView()から呼ばれる
    public void releaseGridView() {
    	// Clears the tracker's stored tops and drops the view reference; alignToolbar then returns
    	// early until setupGrid runs again.
    	if(offsetTracker!=null) {
    		offsetTracker.clear();
    	}

        gridView = null;
    }

    public TextView getLoadingText() {
        return loadingText;
    }

    /**
     * Does nothing once the fragment is detached; otherwise the host receives this fragment and
     * the position.
     */
    public void openItem(View view, int position) {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).gateClickWithAd(this, position);
        }
    }

    /**
     * Ignores a position below 0 or at or past the list size. Otherwise it starts the coloring
     * activity with the item's kind, name and path.
     */
    public void openColorByNumber(int position) {
        if (position < 0)
            return;
        if (imageItems.size() <= position)
            return;

        Intent intent = new Intent(getContext(), ColorByNumberActivity.class);
        intent.putExtra("imageId", imageItems.get(position).kind);
        intent.putExtra("imageName", imageItems.get(position).name);
        intent.putExtra("imagePath", imageItems.get(position).path);
        startActivity(intent);
    }

    /**
     * Builds the per-item popup. Its buttons capture view and position, so they act on the list
     * entry at that position when they are pressed.
     */
    public void showLongClickPopup(final View view, final int position, final Activity activity) {

        final PopupHelper helper = new PopupHelper(activity) {
            @Override
            public void onPopupDismissed() {
                ImagePageFragment.this.popupIndex = -1;
            }
        };
        popup = helper;

        // The host is given this fragment, view, position, activity and popup.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setPendingClick(this, view, position, activity, helper);
        }

        View contentView;
        // category is set in restoreScrollOffset; the "user" group gets its own layout, which has
        // the worksheet share button.
        if (category.equals("user")) {
            contentView = activity.getLayoutInflater().inflate(R.layout.popup_long_click_user, null);
        } else {
            contentView = activity.getLayoutInflater().inflate(R.layout.popup_long_click, null);
        }

        Button btnInfo = (Button) contentView.findViewById(R.id.btnInfo);
        Button btnPlay = (Button) contentView.findViewById(R.id.btnPlay);
        Button btnSharePlay = (Button) contentView.findViewById(R.id.btnShareVideo);
        Button btnSharePicture = (Button) contentView.findViewById(R.id.btnSharePicture);
        Button btnDownload = (Button) contentView.findViewById(R.id.btnDownload);
        Button btnReset = (Button) contentView.findViewById(R.id.btnReset);
        Button btnDelete = (Button) contentView.findViewById(R.id.btnDelete);

        // 動画共有ボタンを出せるかどうか
        boolean canShareVideo = !isSvgMode && CompletionStore.loadCompleted().contains(imageItems.get(position).name) &&
                (10 <= VideoMaker.countBitonalFrames(imageItems.get(position).name + ".png", activity)) &&
                (Build.VERSION_CODES.JELLY_BEAN <= android.os.Build.VERSION.SDK_INT);

        boolean canShareSvgVideo = isSvgMode && CompletionStore.loadSvgCompleted().contains(imageItems.get(position).name) &&
                (1 < ColorBoard.getRegionCount(imageItems.get(position).name)) &&
                (Build.VERSION_CODES.JELLY_BEAN <= android.os.Build.VERSION.SDK_INT);

        if (canShareVideo || canShareSvgVideo)
        {
            btnSharePlay.setVisibility(View.VISIBLE);
            btnSharePlay.setOnClickListener(new ShareVideoClickListener(this, helper, activity, position, view));
        } else {
            btnSharePlay.setVisibility(View.GONE);
        }

        // workSheetShare
        if (category.equals("user")) {
            // shareボタン
            Button btnShareWorkSheet = (Button) contentView.findViewById(R.id.btnShareWorkSheet);
            btnShareWorkSheet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (helper.getPopupWindow().isShowing()) {
                                helper.getPopupWindow().dismiss();
                            }

                            // Builds share/tmp.png from this file, then shares it with the file
                            // attached when its path ends in "_colBN33". If the thumbnail fails,
                            // only text goes out.
                            String colBN32Path = imageItems.get(position).path;

                            // share/tmp.png を生成
                            createShareThumbnail(colBN32Path);
                            shareImage(colBN32Path);
                        }
                    }
            );
        }

        // スタイルを決める
        if (imageItems.get(position).kind != -1 && imageItems.get(position).kind != -2) {
            btnDelete.setVisibility(View.GONE);
        }

        if (imageItems.get(position).kind == -1)
            btnReset.setVisibility(View.INVISIBLE);

        // 情報ボタン --------------------------------------------------
        if (!category.equals("user")) {
            // Info is shown outside the user group only when tag info loads for the name.
            if(TagInfoPopup.loadTagInfo(imageItems.get(position).name, activity))
            {
                btnInfo.setVisibility(View.VISIBLE);
                btnInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(helper.getPopupWindow().isShowing()) {
                            helper.getPopupWindow().dismiss();
                        }
                        TagInfoPopup.showTagInfo(imageItems.get(position).name, activity);
                    }
                });
            } else {
                btnInfo.setVisibility(View.GONE);
            }
        }

        btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(helper.getPopupWindow().isShowing()) {
                            helper.getPopupWindow().dismiss();
                        }
                        openItem(view, position);			// click と同じ処理をする;
                    }
                }
        );

        btnSharePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(helper.getPopupWindow().isShowing()) {
                    helper.getPopupWindow().dismiss();
                }

                // In SVG mode a failed write deletes the file, so shareImage then sends text only.
                saveShareTempImage(view, position);       // share/tmp.png に保存
                shareImage(null);
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(helper.getPopupWindow().isShowing()) {
                    helper.getPopupWindow().dismiss();
                }
                saveImageToGallery(view, position);
                // The toast names the share folder only before Android R.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.alertDialog_common_ok), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    String savePath = AppUtils.getSaveDirectory() + "share";
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.view_popup_long_click_downloaded_at, savePath), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        // ボタンを操作 -------------------------------------------------------------
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short tap only shows a toast; the reset itself runs on a long press.
                Toast toast = Toast.makeText(activity, getString(R.string.view_popup_long_click_short_reset), Toast.LENGTH_LONG);
                toast.show();
            }
        });

        btnReset.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if(helper.getPopupWindow().isShowing()) {
                            helper.getPopupWindow().dismiss();
                        }

                        // SVG mode deletes the saved drawing and bitmap mode clears the completed
                        // mark; the grid then refreshes and the thumbnail file is removed.
                        if (isSvgMode) {
                            CompletionStore.deleteSavedPicture(imageItems.get(position).name, getActivity());
                        } else {
                            CompletionStore.unmarkComplete(imageItems.get(position).name);
                        }
                        ((ImageGridAdapter) gridView.getAdapter()).refreshItems();

                        // サムネイルを削除
                        removeThumbnail(position);
                        // Returning true consumes the long press, so no click fires after it.
                        return true;
                    }
                }
        );
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast = Toast.makeText(activity, getString(R.string.view_popup_long_click_short_delete), Toast.LENGTH_LONG);
                toast.show();
            }
        });

        btnDelete.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if(helper.getPopupWindow().isShowing()) {
                            helper.getPopupWindow().dismiss();
                        }

                        if (isSvgMode) {
                            // The completed mark is cleared and the grid refreshed before
                            // deleteImage removes the file and the list entry.
                            CompletionStore.unmarkComplete(imageItems.get(position).name);
                        } else {
                            CompletionStore.unmarkComplete(imageItems.get(position).name);
                        }
                        ((ImageGridAdapter) gridView.getAdapter()).refreshItems();

                        // 実際に削除
                        deleteImage(position);
                        return true;
                    }
                }
        );

        helper.setContentView(contentView);
        helper.setGravity(Gravity.CENTER);
        helper.setPortraitHeightRatio(-1);
        helper.showAtLayoutId(R.id.rlRoot);
        helper.setFocusable(true);
    }

    /**
     * Only the in-memory offset is cleared; the stored value changes at the next onPause.
     */
    public void resetScrollOffset() {
        scrollOffset = 0;
    }

    /**
     * Both are set in restoreScrollOffset; together they form the preference key, and category
     * also picks the popup layout.
     */
    int mode;
    String category;

    // 表示中のページのスクロール量に、ツールバーの位置を合わせる
    public void alignToolbar() {
        // Returns early when detached, or when the grid was released in onDestroyView.
        if (getActivity() == null || gridView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        View tabs = getActivity().findViewById(R.id.tabs);
        View toolbar = getActivity().findViewById(R.id.rlToolBar);

        int extentSize = gridView.computeVerticalScrollExtent();    // 画面サイズ
        int rangeSize = gridView.computeVerticalScrollRange();      // スクロール可能範囲

        // 画面サイズがスクロール可能範囲と同じ（つまり全要素が画面に表示されている）なら、スクロールさせない
        if (rangeSize == extentSize) {
            scrollOffset = 0;
            lastScrollOffset = 0;
            savedOffset = 0;
            toolbarOffset = 0;
            toolbar.setTranslationY(toolbarOffset);
            tabs.setTranslationY(toolbarOffset);
        } else {
            updateScrollOffset();
            // If the content is scrolled less than the toolbar is hidden, the grid scrolls by the
            // gap between the toolbar's translation and toolbarOffset. With the toolbar at -56 and
            // toolbarOffset -20, it scrolls 36, and ignoreScroll stops onScrolled from moving the
            // toolbar meanwhile.
            if (Math.abs(scrollOffset) < Math.abs(toolbar.getTranslationY())) {
                int toolBarVisiblePix = (int) (Math.abs(toolbar.getTranslationY()) - Math.abs(toolbarOffset));
                ignoreScroll = true;
                gridView.scrollBy(0, toolBarVisiblePix);
                ignoreScroll = false;
                toolbarOffset = (int) toolbar.getTranslationY();
            }
            syncToolbarOffset();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the page index, mode and items, and restores the offset before any grid exists;
        // setupGrid in onStart applies that offset.
        pageIndex = getArguments().getInt("page", 0);

        rootView = inflater.inflate(R.layout.fragment, container, false);

        isSvgMode = ColorBoard.isPanelMode(getContext());
        imageItems = FigureManager.getFiguresForGroup(FigureManager.getGroupName(pageIndex));

        restoreScrollOffset();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseGridView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here pairs with restoreScrollOffset in onCreateView; the delayed SVG build is
        // cancelled right after.
        saveScrollOffset();
        ((MainActivity)getActivity()).handler.removeCallbacks(delayedShowRunnable);

        // 以前のビットマップを解放
        if (thumbBitmap != null) {
            // The video bitmaps are freed here and rebuilt by ShareVideoClickListener when they
            // are next needed.
            thumbBitmap.recycle();
            thumbBitmap = null;
        }

        if (pictureBitmap != null) {
            pictureBitmap.recycle();
            pictureBitmap = null;
        }

        // pauseの時
        if(popup!=null && popup.getPopupWindow().isShowing()) {
            popup.getPopupWindow().dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, creating a new layout manager, adapter, tracker and scroll listener
        // and reapplying the stored offset.
        setupGrid();
    }

}
