/*
 * Shows a popup with tags and credit for a completed figure. The data is read from the
 * tab-separated asset tagInfo.txt into two static maps, one for Japanese entries and one default.
 * loadTagInfo fills the maps and reports whether the figure has an entry. showTagInfo reads the
 * maps directly, so loadTagInfo must have filled them first. Both methods derive the lookup key
 * from the asset name the same way.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.app.Activity;
import android.content.res.AssetManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.popup.PopupHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class TagInfoPopup {
    /**
     * Cached across calls; loadTagInfo rebuilds both maps when either is null or holds fewer than
     * 10 entries.
     */
    public static HashMap<String, TagInfo> tagInfoDefault = null;
    public static HashMap<String, TagInfo> tagInfoJapanese = null;

    public static void showTagInfo(String assetName, final Activity context) {
        String key = "";
        // The key is the text after the last underscore, or if that isn't in the default map, its
        // digits alone; e.g. "fig_rose12b" tries "rose12b", then "12". A name without an
        // underscore shows nothing.
        int posPrefix = assetName.lastIndexOf("_");
        if (posPrefix < 0) {
            return;
        }
        key = assetName.substring(posPrefix + 1);
        if (!tagInfoDefault.containsKey(key)) {
            key = key.replaceAll("[^0-9]", "");
            if (!tagInfoDefault.containsKey(key)) {
                return;
            }
        }

        String htmlStr = "";
        // A key found only in the default map shows the default tags and credit, in any locale.
        if (Locale.JAPAN.equals(Locale.getDefault()) && tagInfoJapanese.containsKey(key)) {
            TagInfo japaneseInfo = tagInfoJapanese.get(key);
            TagInfo defaultInfo = tagInfoDefault.get(key);
            // Tags are stored joined by double underscores, so "cat__dog" renders as "#cat #dog";
            // this view lists Japanese tags, then default tags, with the Japanese credit.
            htmlStr = "<html><h3>* " + context.getString(R.string.popup_info_tags) + "<br>#" + japaneseInfo.tags.replace("__", " #")
                    + "<br>#" + defaultInfo.tags.replace("__", " #") + "<br><br><h3>* " + context.getString(R.string.popup_info_special_thanks) + "<br><a href=\"" + japaneseInfo.creditUrl + "\" target=\"_blank\">" + japaneseInfo.creditName + "</a></h3></html>";

        } else {
            TagInfo defaultInfo = tagInfoDefault.get(key);
            htmlStr = "<html><h3>* " + context.getString(R.string.popup_info_tags) + "<br>#" + defaultInfo.tags.replace("__", " #")
                    + "<br><br><h3>* " + context.getString(R.string.popup_info_special_thanks) + "<br><a href=\"" + defaultInfo.creditUrl + "\" target=\"_blank\">" + defaultInfo.creditName + "</a></h3></html>";
        }

        final  PopupHelper popup = new PopupHelper(context) {@Override public void onPopupDismissed() {}};

        LayoutInflater inflater = context.getLayoutInflater();
        final View rootView = inflater.inflate(R.layout.popup_tag_info, null);

        TextView txtInfo = rootView.findViewById(R.id.txtInfo);
        txtInfo.setText(Html.fromHtml(htmlStr));
        // LinkMovementMethod makes the credit link in the HTML tappable.
        txtInfo.setMovementMethod(LinkMovementMethod.getInstance());

        Button btnClose = rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only while showing, so a repeated tap does nothing.
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
            }
        });

        popup.setContentView(rootView);
        popup.setGravity(Gravity.CENTER);
        popup.setPortraitHeightRatio(-1.0);
        popup.showAtLayoutId(R.id.rlRoot);
        popup.setFocusable(true);
    }

    /**
     * Returns true only when tagInfo.txt is in the asset root, the figure is in either completion
     * set, both maps hold at least 10 entries and the derived key is in the default map.
     */
    public static boolean loadTagInfo(String assetName, Activity context) {
        List<String> fileList = null;
        try {
            fileList = Arrays.asList(context.getAssets().list(""));
        } catch (IOException e) {
        }
        if (!fileList.contains("tagInfo.txt")){
            return false;
        }

        HashSet<String> completedAssetNames = CompletionStore.loadCompleted();
        if (!completedAssetNames.contains(assetName) && !CompletionStore.loadSvgCompleted().contains(assetName)) {
            return false;
        }

        // Both maps are replaced before reading, so a partial read leaves small maps that trigger
        // another reload on the next call.
        if (tagInfoDefault == null || tagInfoDefault.size() < 10
                || tagInfoJapanese == null || tagInfoJapanese.size() < 10) {

            tagInfoDefault = new HashMap<>();
            tagInfoJapanese = new HashMap<>();
            TagInfo tagInfo = null;
            InputStream is = null;
            BufferedReader bufreader = null;
            try {
                AssetManager am = context.getAssets();
                is = am.open("tagInfo.txt");
                // InputStreamReader without a charset decodes with the platform default.
                bufreader = new BufferedReader(new InputStreamReader(is));
                String line = null;
                while ((line = bufreader.readLine()) != null) {
                    String[] fields = line.split("\t");
                    // Only lines with exactly six tab-separated fields are used: the key, the
                    // tags, a field whose "/ja/" selects the Japanese map, the credit name and the
                    // credit URL; the sixth field is ignored. A repeated key keeps its last line.
                    if (fields != null && fields.length == 6) {
                        if (fields[2].contains("/ja/")) {
                            tagInfo = new TagInfo();
                            tagInfo.tags = fields[1];
                            tagInfo.creditName = fields[3];
                            tagInfo.creditUrl = fields[4];
                            tagInfoJapanese.put(fields[0], tagInfo);
                        } else {
                            tagInfo = new TagInfo();
                            tagInfo.tags = fields[1];
                            tagInfo.creditName = fields[3];
                            tagInfo.creditUrl = fields[4];
                            tagInfoDefault.put(fields[0], tagInfo);
                        }
                    } // fields
                }
            } catch (Exception ex) {
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (bufreader != null) {
                        bufreader.close();
                    }
                } catch (Exception ex) {
                }
            }
        }

        // Read errors are swallowed, so this size check is what reports a failed load.
        if (tagInfoDefault == null || tagInfoDefault.size() < 10
                || tagInfoJapanese == null || tagInfoJapanese.size() < 10) {
            return false;
        }

        // Same key derivation as showTagInfo, so true here means showTagInfo will find an entry.
        int posPrefix = assetName.lastIndexOf("_");
        if (posPrefix < 0) {
            return false;
        }
        String key = assetName.substring(posPrefix + 1);
        if (!tagInfoDefault.containsKey(key)) {
            key = key.replaceAll("[^0-9]", "");
            if (!tagInfoDefault.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

}
