/*
 * Builds a static catalog of figure entries for a browse or edit list, drawn from one source (an
 * svg folder, a downloaded pixel-png folder or the drawable resources) plus saved and user files
 * under the save directory. reload records which sources exist and the activity, reads new.txt,
 * video.txt and hide.txt from assets once, then loadFigures rebuilds entries, sorts them with
 * sortEntries and derives groupNames from the text before "__" in each name. The group lookups
 * (getGroupName, getFiguresForGroup, getTitle, findInitialGroupIndex) read that shared static
 * state, so reload must run before them. reset drops the lists and caches so the next lookup
 * rebuilds them. The mode field decides whether hidden figures are filtered out (browse) or only
 * saved and completed figures are listed (edit).
 */
package com.galratix.galratixLib.ColorNo33;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.assetpack.AssetPackLoader;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorBoard;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletionStore;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FigureManager {

    //--------------------
    private static boolean hasDrawablePack = true;
    /**
     * These flags are overwritten by reload. loadFigures tests the svg flag first, then the pixel
     * flag, then the drawable flag, so the first one set decides the source.
     */
    private static boolean hasAssetPixelPack = true; // pngダウンロード後
    private static boolean hasSvgPack = false;       // svgダウンロード後
    /**
     * Stored by the last reload that got a non-null activity and passed to
     * AssetPackLoader.resolveAbsPath, so a reload(null) before any activity was given passes null
     * there.
     */
    private static Activity activity;
    //--------------------

    //----------------------
    static boolean hideListLoaded=false;
    /**
     * Non-blank lines of hide.txt, stored untrimmed; isHidden adds "z_fig_" to its argument before
     * the lookup, so the file's lines are matched as prefixed names.
     */
    static HashSet<String>hiddenNames;

    /**
     * Each non-blank line of new.txt maps to the map's size at insertion. For lines A, B, A this
     * gives A→0, B→1, then A is overwritten with 2, so a repeated line moves to its later
     * position.
     */
    static HashMap<String,Integer>newOrderNames;
    static HashSet<String>videoNames;
    //--------------------------

    public static boolean hasAnyPack() {
        // Returns true at the first flag that is set, checked in the order drawable, pixel, svg,
        // so the log shows only the flags checked up to that point.
        if (hasDrawablePack) {
            Log.i("hoge has", "hasDrawablePng");
            return true;
        } else {
            Log.i("hoge has", "NOT hasDrawablePng");
        }
        if (hasAssetPixelPack) {
            Log.i("hoge has", "hasAssetPixelPng");
            return true;
        } else {
            Log.i("hoge has", "NOT hasAssetPixelPng");
        }
        if (hasSvgPack) {
            Log.i("hoge has", "flagSvg");
            return true;
        } else {
            Log.i("hoge has", "NOT flagSvghasDrawablePng");
        }
        return false;
    }



    //-------------------


    //----------------------------
    public static int MODE_BROWSE = 0;
    public static int MODE_EDIT = 1;
    /**
     * Starts in browse mode. The setters only change this flag; entries keep the mode that was in
     * force at the last loadFigures until reload runs again.
     */
    private static int mode=MODE_BROWSE;

    /**
     * Names are split on "__" throughout: the group is the text before the first "__" once
     * "z_fig_" is removed. User entries are named "099_user__100_" plus a file name, so they fall
     * into group "099_user".
     */
    private static ArrayList<FigureEntry> entries;
    /**
     * Distinct group keys in the order they first appear in the sorted entries, so group indexes
     * follow the sort.
     */
    private static ArrayList<String> groupNames;

    //reset() を呼ぶと entries/groupNames/titleCache をクリア
    public static void reset() {
        // After this, getGroupName's size check calls reload(null), but getGroupCount and
        // getFiguresForGroup read these fields without such a check.
        entries = null;
        groupNames = null;
        // A new map forces getTitle to read group titles from resources again.
        titleCache = new HashMap<>();
        _baseEntriesCache = new HashMap<>();
    }

    /** SVG / 通常モードに応じた完了済みファイル名のセットを返す */
    private static HashSet<String> collectExistingNames() {
        HashSet<String> existingNames;
        String folder;
        String suffix;
        // The svg case pairs the svg completion set with the "order" folder and ".txt" files;
        // otherwise it uses the png completion set with the "fig" folder and ".png" files.
        if (hasSvgPack) {
            existingNames = CompletionStore.loadSvgCompleted();
            folder = "order";
            suffix = ".txt";
        } else {
            existingNames = CompletionStore.loadCompleted();
            folder = "fig";
            suffix = ".png";
        }
        File saveDir = new File(AppUtils.getSaveDirectory() + folder);
        if (saveDir.exists()) {
            File[] saveFiles = saveDir.listFiles();
            if (saveFiles != null) {
                for (int i = 0; i < saveFiles.length; i++) {
                    // Only files whose names contain "__" count. The suffix is stripped, so
                    // "Castle__003.png" adds "Castle__003" to the set returned from the completion
                    // store.
                    if (saveFiles[i].isFile() && saveFiles[i].getName().contains("__")) {
                        if (!existingNames.contains(saveFiles[i].getName().replace(suffix, "")))
                            existingNames.add(saveFiles[i].getName().replace(suffix, ""));
                    }
                }
            }
        }
        return existingNames;
    }

    private static void loadFigures() {
        // Left null unless browse mode has a loaded hide list, because it serves only to keep
        // completed figures visible when they are hidden.
        HashSet<String> existingNames = null;

        if (mode == MODE_BROWSE && hideListLoaded)
            existingNames = collectExistingNames();
        // Rebuilt from scratch on every call, so entries never carry over from an earlier mode or
        // source.
        entries = new ArrayList<>();
        if (!hasSvgPack) { // pixel / drawable / svg パックから読み込む
            //図柄のidと名前をhashtableに格納

            HashMap<String, Integer> fig_id_name = new HashMap<>();

            // fig_id_name maps bare names (no "z_fig_" prefix, no extension) to a kind. It is
            // filled only in edit mode, where addFigFiles and addUserFigures keep just the saved
            // items whose name is in it.
            if (hasAssetPixelPack) {//png ダウンロード済

                File[] assetPixelPngFiles = null;

                try {
                    Log.i("hoge getData", "before getAbsoluteAssetPath 1");
                    String targetDir= AssetPackLoader.resolveAbsPath("pixel","OnDemandPack_pixel",activity);
                    assetPixelPngFiles = new File(targetDir).listFiles();

                    // listFiles gives null for a missing folder, and then this source adds
                    // nothing.
                    if (assetPixelPngFiles != null) {
                        for (File f : assetPixelPngFiles) {
                            String name = f.getName();
                            // In browse mode a hidden figure is skipped unless its name is among
                            // the completed ones, so finished work stays visible even after being
                            // hidden. The check runs on the bare name, without prefix or extension.
                            if (mode==MODE_BROWSE &&
                                    FigureManager.isHidden(name.replace("z_fig_", "").replace(".png", "")) &&
                                    !(existingNames != null && !existingNames.isEmpty() && existingNames.contains(name.replace("z_fig_", "").replace(".png", "")))) {
                                Log.i("hogehoge", "continue:name:" + name);
                                continue;
                            }
                            // Files without the "z_fig_" prefix are ignored. Browse mode adds each
                            // file as a kind -5 entry with the prefix kept; edit mode only records
                            // the bare name, and entries come later from the saved files.
                            if (name.startsWith("z_fig_")) { // z_fig_ で始まるファイル
                                if (mode==MODE_BROWSE) {
                                    FigureEntry figure_id_name_path = new FigureEntry();
                                    figure_id_name_path.kind = -5;
                                    figure_id_name_path.name = name.replace(".png", "");
                                    entries.add(figure_id_name_path);
                                }

                                if (mode==MODE_EDIT) {
                                    String key = name.replace("z_fig_", "").replace(".png", "");
                                    // The first file seen for a bare name keeps its kind.
                                    if (!fig_id_name.containsKey(key)) {
                                        fig_id_name.put(key, -5);
                                    }
                                }

                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else if (hasDrawablePack) {//同梱のpngを読み込む
                try {
                    // Reflection over the generated drawable class: each public field is a
                    // resource whose name is the field name.
                    Field[] fields = R.drawable.class.getFields();
                    for (Field f : fields) {
                        String name = f.getName();
                        // 閲覧モードでは非表示の図を除外（完了済みは残す）
                        if (mode==MODE_BROWSE &&
                                FigureManager.isHidden(name.replace("z_fig_", "")) &&
                                !(existingNames != null && !existingNames.isEmpty() && existingNames.contains(name.replace("z_fig_", "")))) {
                            Log.i("hogehoge", "continue:name:" + name);
                            continue;
                        }
                        // For a static field the argument to get is ignored, so this reads the
                        // resource id that becomes the entry kind.
                        int id = (Integer) f.get(name);

                        if (name.startsWith("z_fig_")) {
                            if (mode==MODE_BROWSE) {
                                FigureEntry figure_id_name_path = new FigureEntry();
                                figure_id_name_path.kind = id;
                                figure_id_name_path.name = name;
                                entries.add(figure_id_name_path);
                            }

                            if (mode==MODE_EDIT) {
                                String key = name.replace("z_fig_", "");
                                if (!fig_id_name.containsKey(key)) {
                                    fig_id_name.put(key, id);
                                }
                            }
                        }

                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            else {// svg パックのファイルを読み込む
                // This fallback path reads svg files when no pixel or drawable pack is flagged,
                // using kind -4 and stripping ".svg".
                try {
                    File[] assetSvgFiles = null;
                    Log.i("hoge getData", "before getAbsoluteAssetPath 2");
                    String targetDir= AssetPackLoader.resolveAbsPath("svg","OnDemandPack_svg",activity);
                    assetSvgFiles = new File(targetDir).listFiles();
                    if (assetSvgFiles != null) {
                        for (File f : assetSvgFiles) {
                            String name = f.getName();
                            // 閲覧モードでは非表示の図を除外（完了済みは残す）
                            if (mode==MODE_BROWSE &&
                                    FigureManager.isHidden(name.replace("z_fig_", "").replace(".svg", "")) &&
                                    !(existingNames != null && !existingNames.isEmpty() && existingNames.contains(name.replace("z_fig_", "").replace(".svg", "")))) {
                                Log.i("hogehoge", "continue:name:" + name);
                                continue;
                            }
                            if (name.startsWith("z_fig_")) { // z_fig_ で始まるファイル
                                if (mode==MODE_BROWSE) {
                                    FigureEntry figure_id_name_path = new FigureEntry();
                                    figure_id_name_path.kind = -4;
                                    figure_id_name_path.name = name.replace(".svg", "");
                                    entries.add(figure_id_name_path);
                                }

                                if (mode==MODE_EDIT) {
                                    String key = name.replace("z_fig_", "").replace(".svg", "");
                                    if (!fig_id_name.containsKey(key)) {
                                        fig_id_name.put(key, -4);
                                    }

                                }
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }


            // Edit mode lists only work that exists: saved pngs from the fig folder, then
            // completed names, both checked against the source map.
            if (mode==MODE_EDIT) {
                addFigFiles(fig_id_name);
                addUserFigures(fig_id_name);
            }
            // User-folder figures are added in both modes; in edit mode only those with a saved
            // png are kept.
            loadUserFigures();
        }


        //svg
        else/*hasSvgPack*/ {
            // With an svg pack, all entries come from the svg folder, and user and saved-png files
            // are not read.
            loadSvgFigures();
        }
        // Sorting comes before group extraction so groupNames follows the sorted order.
        sortEntries();

        Log.i("hoge7", "Fig_id_name_path_list.size():" + entries.size());

        groupNames = new ArrayList<>();
        HashSet<String> added = new HashSet<>();
        for (int i=0;i< entries.size();i++) {
            // "z_fig_Castle__003" gives group "Castle", and "099_user__100_pic_colBN33.png" gives
            // "099_user".
            String group = entries.get(i).name.replace("z_fig_", "").split("__")[0];
            if (!added.contains(group)) {
                added.add(group);
                groupNames.add(group);
            }
        }
    }


    private static void addUserFigures(HashMap<String, Integer> fig_id_name) {
        HashSet<String> completed = CompletionStore.loadCompleted();
        // A null completion set adds nothing.
        if (completed == null) return;
        for (String name : completed) {
            if (name.contains("__")) {
                FigureEntry figure_id_name_path = new FigureEntry();
                figure_id_name_path.name = name;
                figure_id_name_path.path = "";

                // A name found among the source figures takes that figure's kind; any other name
                // is treated as a user figure, kind -2.
                if (fig_id_name.containsKey(name)) {
                    figure_id_name_path.kind = fig_id_name.get(figure_id_name_path.name).intValue();
                } else {
                    figure_id_name_path.kind = -2;
                }


                // "099_user__100_pic_colBN33.png" splits into "" and "pic_colBN33.png", and the
                // entry is added only if user/pic_colBN33.png still exists.
                String[] parts = figure_id_name_path.name.split("099_user__100_");
                if (parts.length == 2) {
                    File file = new File(AppUtils.getSaveDirectory() + "user/" + parts[1]);
                    if (file.exists()) {
                        figure_id_name_path.path = file.getAbsolutePath();
                    } else {
                        continue;
                    }
                } else if (figure_id_name_path.kind == -2) {
                    continue;
                }
                entries.add(figure_id_name_path);
            }
        }
    }

    private static void addFigFiles(HashMap<String, Integer> fig_id_name) {
        File saveDir = new File(AppUtils.getSaveDirectory() + "fig");
        // The folder is created if missing; an unreadable folder makes listFiles null and nothing
        // is added.
        if (!saveDir.exists()) saveDir.mkdir();
        File[] saveFiles = saveDir.listFiles();
        if (saveFiles == null) return;

        for (int i = 0; i < saveFiles.length; i++) {
            if (saveFiles[i].isFile() && saveFiles[i].getName().contains("__")) {

                FigureEntry figure_id_name_path = new FigureEntry();
                figure_id_name_path.name = saveFiles[i].getName().replace(".png", "");
                figure_id_name_path.path = saveFiles[i].getAbsolutePath();


                // Saved files whose bare name matches no source figure are skipped.
                if (fig_id_name.containsKey(figure_id_name_path.name)) {
                    figure_id_name_path.kind = fig_id_name.get(figure_id_name_path.name).intValue();
                } else {
                    continue;
                }


                // user フォルダに元ファイルが残っている図は addUserFigures 側で扱う
                String[] parts = figure_id_name_path.name.split("099_user__100_");
                if (parts.length == 2) {
                    File file = new File(AppUtils.getSaveDirectory() + "user/" + parts[1]);
                    if (file.exists()) {
                        continue;
                    }

                }

                entries.add(figure_id_name_path);
            }
        }
    }

    public static void loadHiddenList(Activity activity){
        // The flag records whether hide.txt is in the asset root. When it is absent, hiddenNames
        // is not touched and isHidden always returns false.
        hideListLoaded=hasHideFile(activity);
        if (!hideListLoaded)return;

        hiddenNames=new HashSet<>();
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = activity.getAssets().open("hide.txt");
            br=new BufferedReader(new InputStreamReader(is));
            String line;
            // Names are kept exactly as read, so stray spaces around a name stop it from matching.
            // A read error ends the loop silently and keeps the lines read so far.
            while ((line=br.readLine())!=null  ) {
                if (!line.trim().isEmpty())hiddenNames.add(line);
            }
        } catch (Exception e) {
        } finally {
            try {
                // Any exception while closing, including a reader that was never opened, is
                // swallowed.
                if (is != null) is.close();
                br.close();
            } catch (Exception e2) {
            }
        }
    }

    public static void loadNewAndVideoLists(Activity activity){
        InputStream is = null;
        BufferedReader br = null;

        //new.txt
        newOrderNames=new HashMap<>();
        // A missing new.txt leaves the map empty, so isNew is false and sortEntries falls back to
        // plain name order.
        try {
            is = activity.getAssets().open("new.txt");
            br=new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line=br.readLine())!=null  ) {
                if (!line.trim().isEmpty())newOrderNames.put(line,newOrderNames.size());
            }
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) is.close();
                br.close();
            } catch (Exception e2) {
            }
        }

        //video.txt
        videoNames=new HashSet<>();
        // The same stream variables are reused; a missing video.txt leaves the set empty, so
        // isVideo returns false.
        try {
            is = activity.getAssets().open("video.txt");
            br=new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line=br.readLine())!=null  ) {
                if (!line.trim().isEmpty())videoNames.add(line);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) is.close();
                br.close();
            } catch (Exception e2) {
            }
        }
    }

    private static void loadSvgFigures() {
        File saveDir = new File(AppUtils.getSaveDirectory() + "order");
        if (!saveDir.exists()) saveDir.mkdir();

        // 閲覧モード: 非表示判定用の完了済み名, 編集モード: svg の完了済み名
        HashSet<String> existingNames;
        // Browse mode needs completed names only to keep hidden figures visible. Edit mode needs
        // the svg completion set to decide which figures to list.
        if (mode == MODE_BROWSE) {
            if (hideListLoaded) {
                existingNames = collectExistingNames();
            } else {
                existingNames = null;
            }
        } else {
            existingNames = CompletionStore.loadSvgCompleted();
        }

        try {
            File[] assetSvgFiles;
            String targetDir = null;
            Log.i("hoge getData_svg", "before getAbsoluteAssetPath");
            targetDir = AssetPackLoader.resolveAbsPath("svg", "OnDemandPack_svg", activity);
            assetSvgFiles = new File(targetDir).listFiles();
            // A missing or unreadable svg folder returns with entries empty rather than throwing.
            if (assetSvgFiles == null) return;
            for (File f : assetSvgFiles) {
                String name = f.getName();
                // 閲覧モードでは非表示の図を除外（完了済みは残す）
                if (mode==MODE_BROWSE &&
                        FigureManager.isHidden(name.replace("z_fig_", "").replace(".svg", "")) &&
                        !(existingNames != null && !existingNames.isEmpty() && existingNames.contains(name.replace("z_fig_", "").replace(".svg", "")))) {
                    Log.i("hogehoge", "continue:name:" + name);
                    continue;
                }
                // Only files whose name contains ".svg" become entries; the hidden check runs
                // first on the bare name.
                if (!name.contains(".svg")) continue;
                FigureEntry entry = new FigureEntry();
                entry.name = name.replace(".svg", "");
                entry.path = ""; // svg では使わない
                // Entries from this method are all kind -3, unlike the -4 of the fallback svg path
                // in loadFigures.
                entry.kind = -3;
                // 編集モードでは保存済み・完了済みの図だけを追加
                if (mode == MODE_EDIT) {
                    // "z_fig_Castle__003.svg" becomes entry "z_fig_Castle__003". In edit mode it
                    // is listed only if order/Castle__003.txt exists or "Castle__003" is in the
                    // svg completion set.
                    boolean hasOrderFile = new File(AppUtils.getSaveDirectory() + "order/" + entry.name.replace("z_fig_", "") + ".txt").exists();
                    boolean isSvgCompleted = existingNames.contains(entry.name.replace("z_fig_", ""));
                    if (hasOrderFile || isSvgCompleted) {
                        entries.add(entry);
                    }
                } else {
                    entries.add(entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void loadUserFigures() {
            // user フォルダに保存した図を読み込む
            File saveDir = new File(AppUtils.getSaveDirectory() + "user");
            if (!saveDir.exists()) saveDir.mkdir();
            File[] saveFiles = saveDir.listFiles();

            if (saveFiles == null) return;

            for (int i = 0; i < saveFiles.length; i++) {
                // Only files whose names contain "_colBN33" are treated as user figures.
                if (saveFiles[i].isFile() && saveFiles[i].getName().contains("_colBN33")) {

                    FigureEntry figure_id_name_path = new FigureEntry();
                    // The "099_user__100_" prefix puts every user file into the "099_user" group
                    // and lets addUserFigures and getFiguresForGroup split the file name back out.
                    figure_id_name_path.name = "099_user__100_" + saveFiles[i].getName();
                    figure_id_name_path.path = saveFiles[i].getAbsolutePath();
                    figure_id_name_path.kind = -2;
                    // Edit mode needs a saved png named after the full prefixed entry name in the
                    // fig folder.
                    if (mode==MODE_EDIT && !new File(AppUtils.getSaveDirectory() + "fig/" + figure_id_name_path.name + ".png").exists()) continue;
                    entries.add(figure_id_name_path);
                }
            }
    }


    public static boolean isHidden(String name) {
        // Returns false unless hide.txt was found, its set is non-empty and the name is not blank.
        if(!hideListLoaded)return false;
        if(hiddenNames==null || hiddenNames.isEmpty())return false;
        if(name.trim().isEmpty())return false;

        // Callers pass bare names; "Castle__003" is looked up as "z_fig_Castle__003".
        name="z_fig_"+name;
        if( hiddenNames.contains(name))return true;
        return false;
    }

    public static boolean isNew(String name) {
        // Returns false when new.txt was not loaded or had no names, or when the name is blank.
        if(newOrderNames==null || newOrderNames.isEmpty())return false;
        if(name.trim().isEmpty())return false;

        // Matches the prefixed form, as in isHidden.
        name="z_fig_"+name;

        if( newOrderNames.containsKey(name))return true;
        return false;
    }

    public static boolean isVideo(String name) {
        // Same checks as isNew, against the names read from video.txt.
        if(videoNames==null || videoNames.isEmpty())return false;
        if(name.trim().isEmpty())return false;

        name="z_fig_"+name;

        if( videoNames.contains(name))return true;
        return false;
    }

    public static class FigureEntry {
        public int kind = 0;   // drawable の id、または -5: pixel png, -4/-3: svg, -2: user
        public String name = ""; // z_fig_グループ__番号 形式の名前
        /**
         * Saved-file and user entries hold an absolute file path; entries from the drawable, pixel
         * or svg sources leave it empty.
         */
        public String path = "";
    }

    public static int getMode() { return mode; }
    /**
     * Only the flag changes; the list reflects the new mode after the next reload.
     */
    public static void setEditMode() { mode = MODE_EDIT; }
    public static void setBrowseMode() { mode = MODE_BROWSE; }

    public static String getGroupName(int group_pos) {
        // An index past the end triggers reload(null), which rebuilds using the stored activity.
        // If the index is still out of range, an empty string is returned.
        if (groupNames == null || groupNames.size() <= group_pos) reload(null);
        if (groupNames == null || groupNames.size() <= group_pos) return "";

        String key = groupNames.get(group_pos);
        // The text up to the first '_' is dropped, so "010_Castle" gives "Castle"; a key with no
        // '_' is returned whole, because indexOf gives -1 and substring starts at 0.
        return key.substring(key.indexOf('_')+1);//番号消して英字にします
    }

    public static int getGroupCount() {
        // Reads groupNames directly, with none of the reload fallback that getGroupName has.
        return groupNames.size();
    }

    // activity が null のときはパック判定と一覧の再構築のみ行う
    public static void reload(Activity activity) {
        // The drawable flag is always refreshed, and the pixel check receives the activity even
        // when it is null.
        hasDrawablePack=ColorBoard.hasDrawablePack();
        hasAssetPixelPack=ColorBoard.hasAssetPixelPack(activity);
        // Each list loads only while its field is null, so it is read once and reset does not
        // clear it.
        if (activity!=null && newOrderNames==null)loadNewAndVideoLists(activity);
        if (activity!=null && hiddenNames==null)loadHiddenList(activity);
        // With a null activity, the svg flag and the stored activity keep their earlier values.
        if(activity!=null){
            hasSvgPack=ColorBoard.hasSvgPack(activity);
            FigureManager.activity=activity;
        }
        loadFigures();
    }

    private static HashMap<String, Integer> _baseEntriesCache = new HashMap<>();

    /**
     * 指定グループの図一覧を返す。
     */
    public static List<FigureEntry> getFiguresForGroup(String groupName) {
        // groupName is a display name, and it is mapped back to the stored key. If nothing
        // matches, groupKey stays "" and only entries whose group part is empty are returned.
        String groupKey = "";
        for (int i = 0; i < getGroupCount(); i++) {
            if (getGroupName(i).equals(groupName)) {
                groupKey = groupNames.get(i);
                break;
            }
        }

        List<FigureEntry>restructured=new ArrayList<>();

        for(int j=0;j<entries.size();j++ ){
            if(!entries.get(j).name.replace("z_fig_", "").split("__")[0].equals(groupKey))continue;
            // The figure key is the part after the first "__": "z_fig_Castle__003" gives "003",
            // and "099_user__100_pic_colBN33.png" gives "100_pic_colBN33.png".
            String key=entries.get(j).name.split("__")[1];

            FigureEntry e=new FigureEntry();
            e.kind=entries.get(j).kind;
            // Returned names drop "z_fig_" and have the form groupKey__key. These are copies, so
            // changing them leaves entries unchanged.
            e.name=groupKey+"__"+key;
            e.path=entries.get(j).path;
            // User entries are dropped once their file is gone, while all other kinds are always
            // returned.
            if(e.kind != -2 /*usr以外*/  || new File(e.path).exists())restructured.add(e);
        }

        return restructured;
    }

    /** 完了済みの図があるかどうかを返す（svg なら order、それ以外は fig フォルダも確認） */
    public static boolean hasCompletedFigures(Boolean svg) {
        HashSet<String> completed;
        String folder;
        String suffix;
        // svg is unboxed here, so it must not be null.
        if (svg) {
            completed = CompletionStore.loadSvgCompleted();
            folder = "order";
            suffix = ".txt";
        } else {
            completed = CompletionStore.loadCompleted();
            folder = "fig";
            suffix = ".png";
        }
        // Any recorded completion is enough. Otherwise the folder is scanned, and it is created
        // first if missing.
        if (completed.size() > 0) return true;

        File saveDir = new File(AppUtils.getSaveDirectory() + folder);
        if (!saveDir.exists()) saveDir.mkdir();
        File[] saveFiles = saveDir.listFiles();
        if (saveFiles != null) {
            for (int i = 0; i < saveFiles.length; i++) {
                // The file name must contain both "__" and the suffix, at any position.
                if (saveFiles[i].isFile() && saveFiles[i].getName().contains("__") && saveFiles[i].getName().contains(suffix)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasHideFile(Activity activity) {

        AssetManager assetManager = activity.getAssets();
        List<String> names = null;
        try {
            // Only the asset root is listed, so a hide.txt in a subfolder is not found.
            names = Arrays.asList(assetManager.list(""));
        } catch (IOException e) { }

        String fileName="hide.txt";
        if (!names.contains(fileName)) {
            return false;
        }

        return true;
    }

    /**
     * Maps group display names to the text of string resources named "tab_" plus that display
     * name.
     */
    static HashMap<String,String>titleCache=new HashMap<>();

    public static String getTitle(Context context,String name){
        if(context==null)return name;

        // A cache hit returns at once. On a miss, every group is looked up again, so a name with
        // no resource repeats the full scan on each call.
        if(!titleCache.isEmpty() && titleCache.containsKey(name))return titleCache.get(name);


        for(int i=0;i<getGroupCount();i++) {
            String s = getGroupName(i);

            int resID=context.getResources().getIdentifier("tab_"+s,"string", context.getPackageName());
            // getIdentifier returns 0 when no such string exists, and that group is then left out
            // of the cache.
            if(resID>0)
                titleCache.put(s,context.getResources().getString(resID));
        }
        if(titleCache.containsKey(name))
            return titleCache.get(name);

        // Without a matching resource, the name itself serves as the title.
        return name;
    }

    /**
     * Always returns an empty string, whatever the arguments.
     */
    public static String getPlaceholder(Context context,String name){
        return "";
    }

    /** entries を新作優先順→名前順でソートする（loadFigures から呼び出し） */
    private static void sortEntries() {
        // Does nothing when entries is null or empty.
        if (entries == null || entries.isEmpty()) return;
        // new.txt に登録された名前の優先順位（名前 → indexマップ）
        // name は "z_fig_Group__Index" 形式
        java.util.Collections.sort(entries, new java.util.Comparator<FigureEntry>() {
            @Override
            public int compare(FigureEntry x, FigureEntry y) {
                if (newOrderNames != null && !newOrderNames.isEmpty()) {
                    String gx = x.name.replace("z_fig_", "").split("__")[0];
                    String gy = y.name.replace("z_fig_", "").split("__")[0];
                    // Only within one group does new.txt order apply: listed names come first in
                    // their new.txt order, ahead of unlisted ones. If new.txt lists
                    // "z_fig_Castle__009", that entry sorts before "z_fig_Castle__001". Matching
                    // uses the full entry name, prefix included.
                    if (gx.equals(gy)) {
                        boolean nx = newOrderNames.containsKey(x.name);
                        boolean ny = newOrderNames.containsKey(y.name);
                        if (nx && ny) return newOrderNames.get(x.name) - newOrderNames.get(y.name);
                        if (nx) return -1;
                        if (ny) return +1;
                    }
                }
                // All other pairs, including those in different groups, use plain string order, so
                // groups appear in name order.
                return x.name.compareTo(y.name);
            }
        });
    }

    /**
     * newOrderNames に記載されたエントリが存在するグループの中で
     * 最も優先度の高い（indexが0にいちばん近い）グループの groupNames（List）内インデックスを返す。
     * newOrderNames が空 or 対象なし → 0。
     */
    public static int findInitialGroupIndex() {
        // Returns index 0 when new.txt supplied no names.
        if (newOrderNames == null || newOrderNames.isEmpty()) return 0;
        // entries に存在する name のセットを作成（O(1) ルックアップ）
        java.util.HashSet<String> entryNameSet = new java.util.HashSet<>();
        for (int i=0;i< entries.size();i++) entryNameSet.add(entries.get(i).name);
        // newOrderNames で index=0（最も優先度が高い）のエントリを探す
        for (java.util.Map.Entry<String, Integer> e : newOrderNames.entrySet()) {
            // Only the name holding position 0, usually the first non-blank line of new.txt, is
            // considered. If that line is repeated later, it holds a larger value and nothing
            // matches.
            if (e.getValue() != 0) continue; // index=0 のみ対象
            String targetName = e.getKey(); // 例: "z_fig_Group__001"
            // "z_fig_Castle__001" gives group key "Castle".
            String groupKey = targetName.replace("z_fig_", "").split("__")[0];
            // entry が実在するか確認してから groupNames 内インデックスを返す
            if (entryNameSet.contains(targetName)) {
                for (int i = 0; i < groupNames.size(); i++) {
                    if (groupNames.get(i).equals(groupKey)) return i;
                }
            }
        }
        return 0;
    }

}
