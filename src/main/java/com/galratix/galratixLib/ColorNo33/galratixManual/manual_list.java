/*
 * Shows the app's manual as a list of five entries, each with a bitmap decoded from resources and
 * a title string, built in onCreate and bound through ManualAdapter. Tapping a row first clears
 * hint popups. It then opens a paged image viewer, a hint guide or the license dialog, depending
 * on the row, and finally turns that row's title gray. The activity also acts as ImageViewerHost,
 * handing out the ImageViewerDialog most recently created by a tap.
 */
package com.galratix.galratixLib.ColorNo33.galratixManual;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerDialog;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerHost;
import com.galratix.galratixLib.ColorNo33.hint.HintPopup;

import java.util.ArrayList;
import java.util.List;

/*
このシステムの使い方を表示するマニュアルファイルです。
 */

public class manual_list extends FragmentActivity implements ImageViewerHost {

    /**
     * Decoded once in onCreate and shared with the list items; the five rows use them in this
     * order.
     */
    private Bitmap colorBitmap,makeBitmap,commentBitmap,noCommentBitmap, aboutBitmap;
    /**
     * Replaced each time the first or second row is tapped; it stays null until then, which is
     * what getViewer returns before any such tap.
     */
    private ImageViewerDialog imageDialog;
    /**
     * Holds the activity for code inside the click listener, where this refers to the listener.
     */
    private Activity activity;

    @Override
    public ImageViewerDialog getViewer() {
        return imageDialog;
    }

    // カスタムダイアログを生成するクラス
    // ライセンスの情報を表示するダイアログを構築・表示する
    public static class LicenseDialog extends DialogFragment {
        /**
         * Built once per fragment instance and returned again on later onCreateDialog calls;
         * onDestroy clears it so the next creation builds a fresh one.
         */
        private Dialog dialog = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // 既に生成済みの場合は再生成しない
            if (dialog != null) {
                return dialog;
            }

            // ライセンス情報表示用カスタムビューの生成
            View rootView = View.inflate(getActivity(), R.layout.dialog_license, null);
            // ライセンス情報の取得・表示
            WebView web = (WebView)rootView.findViewById(R.id.web);

            // Loads the license page bundled in the app's assets folder into the dialog's WebView.
            web.loadUrl("file:///android_asset/license.html");

            // ダイアログ生成
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.license));
            builder.setView(rootView);
            dialog = builder.create();
            return dialog;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // ダイアログの参照を破棄する
            dialog = null;
        }
    }

    // ヒントを消す
    private void dismissTips() {
// Runs at the start of every row tap, before any new viewer, guide or dialog is opened, with the
// same arguments on both calls.
HintPopup.removePopup(this,R.id.rlRoot,100);
HintPopup.removePopup(this,R.id.rlRoot,100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_list_item_single_choice);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setClickable(true);

        colorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.comp_btn_manual_color);
        makeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.comp_btn_manual_make);
        commentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.manual008_comment);
        noCommentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.manual009_no_comment);
        aboutBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nothing);


        // The add order below fixes the row order, which the click handler's position checks
        // depend on.
        List<ManualItem> items = new ArrayList<>();

        ManualItem manualItem1 = new ManualItem();
        manualItem1.setImage(colorBitmap);
        manualItem1.setTitle(getString(R.string.manual001_cloring_and_share));

        ManualItem manualItem2 = new ManualItem();
        manualItem2.setImage(makeBitmap);
        manualItem2.setTitle(getString(R.string.manual002_make_and_share));

        ManualItem manualItem3 = new ManualItem();
        manualItem3.setImage(commentBitmap);
        manualItem3.setTitle(getString(R.string.manual011_comment));

        ManualItem manualItem4 = new ManualItem();
        manualItem4.setImage(noCommentBitmap);
        manualItem4.setTitle(getString(R.string.manual012_no_comment));

        ManualItem manualItem5 = new ManualItem();
        manualItem5.setImage(aboutBitmap);
        manualItem5.setTitle(getString(R.string.manual013_about_this_app));



        items.add(manualItem1);
        items.add(manualItem2);
        items.add(manualItem3);
        items.add(manualItem4);
        items.add(manualItem5);

        // The anonymous subclass only forwards getView to ManualAdapter, so rows render exactly as
        // the base adapter binds them.
        ManualAdapter listAdapter = new ManualAdapter(this, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

        };

        activity = this;
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismissTips();

                // Shifts the zero-based list position to the 1-based numbers tested below: tapping
                // the first row gives 0 + 1 = 1 and opens the coloring images, while tapping the
                // fifth gives 4 + 1 = 5 and opens the license dialog.
                position = position+1;
                if (position == 1){
                    imageDialog = new ImageViewerDialog();

                    ArrayList<Integer> imageIds = new ArrayList<>();
                    imageIds.add(R.drawable.explain001_coloring1);
                    imageIds.add(R.drawable.explain001_coloring2);
                    imageIds.add(R.drawable.explain001_coloring3);
                    imageIds.add(R.drawable.explain006_coloring7);

                    Bundle args = new Bundle();
                    // The viewer gets the drawable ids in the order they were added, under the
                    // arguments key imageIdArray.
                    args.putIntegerArrayList("imageIdArray", imageIds);
                    imageDialog.setArguments(args);
                    imageDialog.show(getSupportFragmentManager(), "");
                }else if (position == 2){
                    // Same flow as row 1 with a ten-image list; the new dialog also replaces the
                    // one getViewer returns.
                    imageDialog = new ImageViewerDialog();

                    ArrayList<Integer> imageIds = new ArrayList<>();
                    imageIds.add(R.drawable.explain003_main3);
                    imageIds.add(R.drawable.explain004_create1);
                    imageIds.add(R.drawable.explain004_create2);
                    imageIds.add(R.drawable.explain004_create3);
                    imageIds.add(R.drawable.explain005_clean1);
                    imageIds.add(R.drawable.explain005_clean2);
                    imageIds.add(R.drawable.explain005_clean3);
                    imageIds.add(R.drawable.explain005_clean4);
                    imageIds.add(R.drawable.explain002_share2);
                    imageIds.add(R.drawable.explain003_main4);

                    Bundle args = new Bundle();
                    args.putIntegerArrayList("imageIdArray", imageIds);
                    imageDialog.setArguments(args);
                    imageDialog.show(getSupportFragmentManager(), "");
                }else if (position == 3){
                    HintPopup hintPopup = new HintPopup(activity);
                    // Shows the comment message anchored on rlRoot, then the comment guide; rows 3
                    // and 4 differ only in the message string and the guide method.
                    hintPopup.showMessage("4m", "center", getString(R.string.manual011_comment1), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                    hintPopup.showCommentGuide();
                }else if (position == 4){
                    HintPopup hintPopup = new HintPopup(activity);
                    hintPopup.showMessage("4m", "center", getString(R.string.manual012_comment1), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                    hintPopup.showNoCommentGuide();
                }else if (position == 5){
                    // A new LicenseDialog is created per tap, so its cached dialog field starts
                    // empty and the license page loads again.
                    LicenseDialog dialog = new LicenseDialog();
                    dialog.show(getSupportFragmentManager(), LicenseDialog.class.getSimpleName());
                }
                // Looks up the title inside the tapped row view by the same txt id ManualAdapter
                // binds, then grays it; this runs for every row, whichever branch ran above.
                TextView title = view.findViewById(R.id.txt);
                title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray));
            }
        });
    }
}
