/*
 * Wraps Play asset delivery for one named pack. requestPack obtains the AssetPackManager,
 * registers this loader's listener and fetches the pack while its location is unknown; resolvePath
 * then turns a relative name into a path inside the installed pack, or null. The listener turns
 * status updates for this pack into overridable hooks, and removes and refetches a pack that
 * completes without a location. Static helpers inspect saved data to classify the user, set
 * folder-missing flags, load bitmaps, read a tab-separated svg-to-png name map and render missing
 * PNGs from a pack's SVGs.
 */
package com.galratix.galratixLib.ColorNo33.assetpack;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorBoard;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.files.FileCharsetDetector;

import org.apache.commons.io.FilenameUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class AssetPackLoader {
        private Activity activity;
        /**
         * Stays null until requestPack runs, and resolvePath returns null while it is, so
         * requestPack must come before any path lookup on this loader.
         */
        private AssetPackManager assetPackManager;
        private String packName;
        /**
         * Relative folder inside the pack; whether it resolves decides if requestPack fetches and
         * where onCompleted points.
         */
        public String assetFolder;
        /**
         * Number of remove-and-refetch rounds the listener has started. Nothing resets it, so one
         * loader refetches at most three times over its life.
         */
        private int count = 0;
        /**
         * Shared by all loaders and set by detectUserType. The tens digit is 2 when pixel data was
         * found and 1 otherwise, and the units digit works the same way for svg data, giving 11,
         * 12, 21 or 22. It stays 0 until detectUserType runs.
         */
        public static int userType = 0;
        /**
         * The check methods only ever set these flags to true; nothing here clears them.
         */
        public static boolean pixelMissing = false;
        public static boolean svgMissing = false;

        public AssetPackLoader(Activity activity, String packName, String assetFolder) {
            this.activity = activity;
            this.packName = packName;
            this.assetFolder = assetFolder;
        }
        // 指定ファイルがあるのに同じ場所のpixelフォルダが無いか空ならフラグを立てる
        public static void checkPixelFolder(String path) {
            File file = new File(path);
            // The folder checked is a sibling of the file, e.g. "/x/data/a.txt" checks
            // "/x/data/pixel". A folder that cannot be listed counts the same as an empty one.
            File pixelFolder = new File(file.getParent() + "/pixel");
            if (file.exists()) {
                if (!pixelFolder.exists()) {
                    pixelMissing = true;
                } else if (pixelFolder.listFiles() == null || pixelFolder.listFiles().length < 1) {
                    pixelMissing = true;
                }
            }
        }
        // 指定ファイルがあるのに同じ場所のsvgフォルダが無いか空ならフラグを立てる
        public static void checkSvgFolder(String path) {
            File file = new File(path);
            // Same test as checkPixelFolder, applied to the sibling svg folder and the svgMissing
            // flag.
            File svgFolder = new File(file.getParent() + "/svg");
            if (file.exists()) {
                if (!svgFolder.exists()) {
                    svgMissing = true;
                } else if (svgFolder.listFiles() == null || svgFolder.listFiles().length < 1) {
                    svgMissing = true;
                }
            }
        }
        // 既存のpixel/svgデータの有無から利用者の種類を判定する
        public static void detectUserType() {
            // Pixel data counts as present if comp/comp.txt exists under either the save directory
            // or app storage, or if either fig folder has at least one entry.
            boolean hasPixelData = new File(AppUtils.getSaveDirectory() + "comp/comp.txt").exists();
            boolean hasPixelData2 = new File(AppUtils.getAppStoragePath() + "comp/comp.txt").exists();
            // Starts true and is lowered only when the app-storage order folder is missing or
            // empty. In that case it falls back to whether comp_svg.txt exists in either place or
            // the save-directory order folder has entries.
            boolean hasSvgData = true;
            if (hasPixelData2) {
                hasPixelData = true;
            }
            File[] figList = new File(AppUtils.getSaveDirectory() + "fig").listFiles();
            if (figList != null && figList.length > 0) {
                hasPixelData = true;
            }
            File[] figList2 = new File(AppUtils.getAppStoragePath() + "fig").listFiles();
            if (figList2 != null && figList2.length > 0) {
                hasPixelData = true;
            }
            boolean hasSvgComp = new File(AppUtils.getSaveDirectory() + "comp/comp_svg.txt").exists();
            if (new File(AppUtils.getAppStoragePath() + "comp/comp_svg.txt").exists()) {
                hasSvgComp = true;
            }
            File[] orderList = new File(AppUtils.getSaveDirectory() + "order").listFiles();
            if (orderList != null && orderList.length > 0) {
                hasSvgComp = true;
            }
            File[] orderList2 = new File(AppUtils.getAppStoragePath() + "order").listFiles();
            if (orderList2 == null || orderList2.length <= 0) {
                hasSvgData = hasSvgComp;
            }
            // The four tests are mutually exclusive and cover every combination, so exactly one
            // assignment runs, e.g. fig files with no svg signs gives 21.
            if (!hasPixelData && !hasSvgData) {
                userType = 11;
                Log.i("hoge::", "type:new:" + userType);
            }
            if (hasPixelData && !hasSvgData) {
                userType = 21;
                Log.i("hoge::", "type:old user:" + userType);
            }
            if (!hasPixelData && hasSvgData) {
                userType = 12;
                Log.i("hoge::", "type:only svg:" + userType);
            }
            if (hasPixelData && hasSvgData) {
                userType = 22;
                Log.i("hoge::", "type:boty:" + userType);
            }
        }
        public static Bitmap loadBitmap(String path) {
            Bitmap bitmap = null;
            // A null path, a missing or unreadable file, or data BitmapFactory cannot decode all
            // give null; exceptions are only logged.
            if (path == null) {
                return null;
            }
            File file = new File(path);
            try (FileInputStream in = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.i("hogehoge", "e:" + e.toString());
            }
            return bitmap;
        }
        public static HashMap<String,String> readSvgNameMap(AssetPackLoader loader) {
            HashMap<String,String> map = new HashMap<>();
            // Reads svg2png.csv from the pack root. A missing file gives an empty map, and an
            // IOException returns whatever was collected before it.
            String folderPath = loader.resolvePath(".");
            File pairFile = new File(folderPath + "svg2png.csv");
            if (pairFile.exists()) {
                try {
                    FileInputStream in = new FileInputStream(pairFile);
                    // The detected charset is used when the detector names one; otherwise the file
                    // is read as UTF-8.
                    String encoding = new FileCharsetDetector(pairFile.getPath()).detectCharset();
                    BufferedReader reader;
                    if (encoding == null) {
                        reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    } else {
                        reader = new BufferedReader(new InputStreamReader(in, encoding));
                    }
                    String str;
                    while ((str = reader.readLine()) != null) {
                        if (!str.equals("")) {
                            // Each non-empty line must have exactly two tab-separated columns, svg
                            // name then png name, e.g. "a.svg\tb.png" maps a.svg to b.png. Other
                            // lines are skipped, and a repeated svg name keeps its last png name.
                            String[] columns = str.split("\t");
                            if (columns.length == 2) {
                                map.put(columns[0], columns[1]);
                            }
                        }
                    }
                    in.close();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return map;
                }
            }
            return map;
        }
        //足りない白黒画像(pixel)をsvgから作成する
        public static void copyMissingPixelImages(Context c,AssetPackLoader asrc, AssetPackLoader adst) {
            //nullチェック
            if (asrc == null || adst == null) {
                return;
            }
            // Both packs are requested first so their managers exist, which may start downloads.
            // The method does nothing more unless the source pack's asset folder resolves and
            // exists on disk.
            asrc.requestPack();
            adst.requestPack();
            //元のアセットがまだ取得されていなければ何もしない
            String relativePath = asrc.assetFolder;
            String srcPath = asrc.resolvePath(relativePath);
            String dstPath;
            if (srcPath == null) {
                return;
            } else {
                if (!new File(srcPath).exists()) {
                    return;
                }
            }
            //白黒画像に変換
            srcPath = asrc.resolvePath(".");
            dstPath = adst.resolvePath(".");

            if(srcPath != null && dstPath != null){
                // PNGs are written into the source pack's pixel folder, created here if needed,
                // while the SVGs come from the destination pack's svg folder.
                File pixelFolder = new File(srcPath + "pixel");
                if (!pixelFolder.exists()) {
                    pixelFolder.mkdir();
                }
                File[] pixelList = pixelFolder.listFiles();
                final String pngStr = ".png";
                HashSet<String> pixelNameSet = new HashSet<>();
                for(File pixFile : pixelList){
                    // Existing PNG names are stored with .png turned into .svg so they compare
                    // directly with SVG file names, e.g. cat.png is stored as cat.svg.
                    pixelNameSet.add(pixFile.getName().replace(pngStr,".svg"));
                }
                File svgFolder = new File(dstPath + "svg");
                File[] svgList = svgFolder.listFiles();
                // An absent or empty svg folder means there is nothing to render.
                if (svgList == null) {
                    return;
                }
                if (svgList.length == 0) {
                    return;
                }
                Log.i("hoge:::svg","len2:"+svgFolder.listFiles().length);
                Bitmap bitmap = null;
                HashMap<String,String> dstNameMap = AssetPackLoader.readSvgNameMap(adst);
                for(File svgFile : svgList){
                    String fileName = svgFile.getName();
                    String mappedPngName = "";
                    String mappedSvgName = "";
                    // Given a mapping from a.svg to b.png, the SVG is skipped when either a.png or
                    // b.png already exists (checked as a.svg and b.svg). Otherwise it is rendered
                    // and saved as b.png.
                    if (dstNameMap.containsKey(fileName)) {
                        mappedPngName = dstNameMap.get(fileName);//svg2png.csvで紐づけられていたら、その名前でpngを作る（そのpngが有るかで判定する）
                        mappedSvgName = mappedPngName.replace(pngStr,".svg");
                    }
                    if (!pixelNameSet.contains(fileName)) {//無い状態なら作成開始
                        if (!pixelNameSet.contains(mappedSvgName)) {//無い状態なら作成開始
                            // Only the render name loses the prefix; the saved PNG keeps it, so an
                            // unmapped z_fig_cat.svg is rendered as cat.svg and written as
                            // z_fig_cat.png.
                            fileName = fileName.replace("z_fig_", "");//先頭のz_fig_を除いた名前で描画する
                            bitmap = ColorBoard.renderSvg(fileName, c, false, 240, false, true);
                            File file;
                            if (dstNameMap.containsKey(svgFile.getName())) {
                                file = new File(pixelFolder, mappedPngName);//紐づけられた名前で保存する
                            } else {
                                file = new File(pixelFolder, svgFile.getName().replace(".svg",pngStr));
                            }
                            // Write failures are swallowed without logging, and the loop moves on
                            // to the next SVG.
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        /**
         * Returns a code for what happened: 1 when the manager was created and the listener
         * registered, or 2 when it already existed. It adds 10 when the asset folder did not
         * resolve and a fetch was requested, so the result is 1, 2, 11 or 12.
         */
        public int requestPack() {
            int result = 0;
            if (assetPackManager == null) {
                    assetPackManager = AssetPackManagerFactory.getInstance(activity);
                    // The listener is registered only when the manager is first created, so
                    // repeated calls do not add it twice.
                    assetPackManager.registerListener(assetPackStateUpdateListener);
                result += 1;
                Log.i("hoge load",packName+": make assetPackManager instance, set listener");
            } else {
                Log.i("hoge load",packName+": already have assetPackManager instance");
                result += 2;
            }
            String path = resolvePath(assetFolder);
            if (path == null) {//まだ取得できていなければアセットパックを要求する
                // A fetch is requested only while the pack has no location; progress then arrives
                // through assetPackStateUpdateListener.
                assetPackManager.fetch(Collections.singletonList(packName));
                result += 10;
                Log.i("hoge load",packName+": path is NULL so try to fetch : "+assetFolder);
            }
            return result;
        }

        /**
         * Returns null until requestPack has created the manager, and also while the pack has no
         * location. Otherwise it joins the pack's assets path with relativePath using
         * FilenameUtils.concat.
         */
        public String resolvePath(String relativePath) {
            String path = null;
            String pn = packName;
            if (assetPackManager == null) {
                Log.i("hoge getAbsAssetPath", pn + ": a:1");
                return path;
            } else {
                AssetPackLocation location = assetPackManager.getPackLocation(packName);
                if (location == null) {
                    Log.i("hoge getAbsAssetPath", pn + ": a:2");
                    return path;
                } else {
                    Log.i("hoge getAbsAssetPath", pn + ": a:3");
                    return FilenameUtils.concat(location.assetsPath(), relativePath);
                }
            }
        }

        /**
         * Works without a loader instance by asking the factory for a manager from the given
         * Context. When there is no manager or no pack location, it returns the literal text
         * "assetPackManager=NULL" rather than null.
         */
        public static String resolveAbsPath(String relativePath, String packName, Context c) {
            AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(c);
            String pn = packName;
            if (assetPackManager == null) {
                Log.i("hoge getAbsAssetPath", pn + ": b:1");
                return "assetPackManager=NULL";
            } else {
                AssetPackLocation location = assetPackManager.getPackLocation(packName);
                if (location == null) {
                    Log.i("hoge getAbsAssetPath", pn + ": b:2");
                    return "assetPackManager=NULL";
                } else {
                    Log.i("hoge getAbsAssetPath", pn + ": b:3");
                    return FilenameUtils.concat(location.assetsPath(), relativePath);
                }
            }
        }

        /**
         * Detaches the listener registered by requestPack; if requestPack never ran, the call does
         * nothing.
         */
        public void unregisterListener() {
            if (assetPackManager != null) {
                assetPackManager.unregisterListener(assetPackStateUpdateListener);
            }
        }

        AssetPackStateUpdateListener assetPackStateUpdateListener =
                new AssetPackStateUpdateListener() {
                    // Per-loader flag: once the cellular-data confirmation has been requested for
                    // a WAITING_FOR_WIFI update, later such updates request nothing.
                    Boolean sizeRequested = false;//容量確認の要求は一度だけ行う

                    public void onStateUpdate(AssetPackState state) {
                        // The manager is shared by every loader, so states of other packs are
                        // left to their own loaders.
                        if (!packName.equals(state.name())) {
                            return;
                        }
                        // resetStatus runs before the status-specific hook for every update of
                        // this pack, so a subclass sees a reset and then the new state.
                        resetStatus();
                        Log.i("hogeUUU onStateUpdate","mAssetPackStateUpdateListener onStateUpdate state: "+state.status());
                        switch (state.status()) {
                            case 1: //PENDING;
                                onPending();
                                Log.i("hogeUUU onStateUpdate", "Pending");
                                break;
                            case 2: //DOWNLOADING;
                                long downloadedBytes = state.bytesDownloaded();
                                long totalBytes = state.totalBytesToDownload();
                                // Percent of bytes downloaded so far, e.g. 25,000,000 of
                                // 100,000,000 gives 25.0, which is logged with two decimals.
                                double percent = downloadedBytes * 100.0 / totalBytes;
                                onProgress(downloadedBytes, totalBytes, percent);
                                Log.i("hogeUUU onStateUpdate", "PercentDone=" + String.format("%.2f", percent));
                                break;
                            case 3: //TRANSFERRING:
                                onTransferring();
                                Log.i("hogeUUU onStateUpdate", "TRANSFERRING: " + packName);
                                break;
                            case 4: //COMPLETED:
                                Log.i("hogeUUU onStateUpdate", "COMPLETED: " + packName);
                                String path = resolvePath(assetFolder);
                                // onCompleted receives the resolved folder path, which is null
                                // when the manager has no location for the pack.
                                onCompleted(path);

                                if (path == null) {//注意　パス取得できてない時のみ実行
                                    Log.i("hogeUUU onStateUpdate","NULL");
                                    Log.i("hogeUUU onStateUpdate","remove2: "+packName);
                                    // A completed pack without a location is removed. Each
                                    // successful removal fetches it again while count is below 3.
                                    // onRemoveSucceeded sees count before it is raised, so the
                                    // hooks see 0, 1, 2 and finally 3, when no refetch follows.
                                    Task<Void> removeTask = assetPackManager.removePack(packName);
                                    removeTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            onRemoveSucceeded(count);
                                            Log.i("hogeUUU onStateUpdate","remove2SUCCESS" + ":" + count + " : " + packName);
                                            if (count < 3) {
                                                count += 1;
                                                assetPackManager.fetch(Collections.singletonList(packName));
                                            }
                                        }
                                    });
                                    removeTask.addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            // A failed removal reports the current count and
                                            // starts no further fetch.
                                            onRemoveFailed(count);
                                            Log.i("hogeUUU onStateUpdate","remove2FAILURE" + ":" + count);
                                        }
                                    });
                                    Log.i("hogeUUU onStateUpdate","path::" + path);
                                }
                                break;
                            case 5: //FAILED:
                                onErrorCode(state.errorCode());
                                Log.i("hogeUUU onStateUpdate", state.errorCode() + "");
                                break;
                            case 6: //CANCELED:
                                onCanceled();
                                Log.i("hogeUUU onStateUpdate", "CANCELED");
                                break;
                            case 7: //WAITING_FOR_WIFI:
                                if (sizeRequested == false) {
                                    // The dialog's result code is passed to
                                    // onCellularConfirmationResult once the task succeeds.
                                    // sizeRequested is set right after the request, before that
                                    // answer arrives.
                                    assetPackManager.showCellularDataConfirmation(activity).addOnSuccessListener(new OnSuccessListener<Integer>() {
                                        @Override
                                        public void onSuccess(Integer integer) {
                                            onCellularConfirmationResult(integer);
                                        }
                                    });
                                    sizeRequested = true;
                                }
                                break;
                            case 8: // NOT_INSTALLED;
                                onNotInstalled();
                                Log.i("hogeUUU onStateUpdate", "NOT_INSTALLED");
                                break;
                            // Any other status gets resetStatus but no further hook.
                            default:
                                break;
                        }
                    }
                };



    //以下はクラス継承をする側がオーバーライドするメソッド
    public void onRemoveFailed(int count) {
    }
    /**
     * Like the other hooks below, this does nothing unless a subclass overrides it; count is the
     * number of refetches already started before this success.
     */
    public void onRemoveSucceeded(int count) {
    }
    public void onCompleted(String path) {
    }
    public void onCellularConfirmationResult(Integer resultCode) {
    }
    public void onErrorCode(int errorCode) {
    }
    /**
     * Called before every other hook for this pack's updates, including statuses that have no hook
     * of their own.
     */
    public void resetStatus() {
    }
    public void onPending() {
    }
    public void onCanceled() {
    }
    public void onTransferring() {
    }
    public void onNotInstalled() {
    }
    public void onProgress(long downloadedBytes, long totalBytes, double percent) {
    }
}
