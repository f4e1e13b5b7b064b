/*
 * Converts between three bitmaps kept for each figure. The first is a progress mask in the app's
 * files directory. The second is the source artwork, which comes from a drawable, an on-demand
 * pixel pack, a user photo or an SVG. The third is a colored fig image under the save directory.
 * exportFigure rebuilds the mask from a fig image, white where fig and artwork agree and black
 * elsewhere, and composeFigure goes the other way, copying artwork pixels wherever the mask is
 * set. Both write only when the new result covers more pixels than what is already stored.
 * collectFinishedFigures walks the masks, marks those with no unset pixel as complete using
 * isFullyOpaque, and writes the rest to restoreList.txt, which loadRestoreList reads back.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.galratix.galratixLib.ColorNo33.assetpack.AssetPackLoader;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapStore;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.files.FileCharsetDetector;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ColorByNumberFigures {
    /**
     * Reports whether the progress mask <name>.png in the files directory has no unset pixel; a
     * missing or undecodable file gives false.
     */
    public static boolean isFullyOpaque(String nomenclature, Context context) {
        Bitmap bitmap = null;
        String filePath = context.getFilesDir().getPath() + "/" + nomenclature + ".png";
        File file = new File(filePath);

        if (file.exists()) {
            try {
                // A decode failure leaves bitmap null, which falls through to the final false; an
                // IOException is swallowed the same way.
                InputStream instream = new FileInputStream(file.getAbsolutePath());
                bitmap = BitmapFactory.decodeStream(instream);
                instream.close();
            } catch (IOException e) {
            }
        }

        if (bitmap != null) {
            int pixelAlpha = 0xff;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixelRow = new int[width];
            // Reads one row at a time into a single width-sized buffer, so the scan needs no
            // full-size pixel array.
            for (int y = 0; y < height; ++y) {
                bitmap.getPixels(pixelRow, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    // The test is on the low eight bits of the ARGB int, which is the blue
                    // channel; in masks written by exportFigure white gives 0xff and black gives
                    // 0, so one black pixel makes the figure unfinished.
                    pixelAlpha = pixelRow[x] & 0xff;
                    if (pixelAlpha == 0) {
                        // Recycled before each return so the native pixel memory is released at
                        // once rather than left to garbage collection.
                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                        return false;
                    }
                }
            }

            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            return true;
        }
        return false;
    }
    /**
     * Rebuilds the progress mask for one figure from its fig image and source artwork. Returns
     * false when nothing can be built, and true when the inputs were usable, whether or not the
     * file was written. With flagBatch set, an existing mask is never overwritten. changeTo, or a
     * name already in the completed set, produces an all-filled mask instead of a comparison.
     */
    public static boolean exportFigure(int resId, String assetName, String figureName, Context context, boolean flagBatch, boolean changeTo) {
        // The "header space" name is rejected before any file access.
        if (assetName.equals("header space")) {
            return false;
        }

        boolean hasFigImage = false;
        String filename = assetName;

        // Whether a fig image exists decides, together with changeTo, if there is anything to
        // build from.
        File file = new File(AppUtils.getSaveDirectory() + "fig/" + filename + ".png");
        hasFigImage = file.exists();

        String filePath = context.getFilesDir().getPath() + "/" + filename + ".png";

        file = new File(filePath);
        // In batch mode existing progress wins, so this check comes before any decoding.
        if (file.exists() && flagBatch) {
            return false;
        }

        // Only non-batch calls consult the completion store; a completed figure is rebuilt as
        // fully filled regardless of what its fig image holds.
        if (!flagBatch) {
            HashSet<String> completedAssetNames = CompletionStore.loadCompleted();
            if (completedAssetNames.contains(filename)) {
                changeTo = true;
            }
        }

        if (!hasFigImage && !changeTo) {
            return false;
        }

        Bitmap savedBmp = null;
        // file still points at the mask path here, so this loads the current progress for the
        // coverage comparison at the end.
        if (file.exists()) {
            try {
                InputStream instream = new FileInputStream(file.getAbsolutePath());
                savedBmp = BitmapFactory.decodeStream(instream);
                instream.close();
            } catch (IOException e) {
            }
        }

        Bitmap assetBmp = null;

        // -2: user image, -3: no source, -4: svg figure, -5: on-demand pixel pack,
        // anything else is a drawable resource id
        if (resId != -2 && resId != -3 && resId != -4) {
            // resId -5 resolves the artwork inside the on-demand pixel pack. Any other value
            // outside -2, -3 and -4 is decoded as a drawable with inScaled off, so the bitmap
            // keeps the resource's pixel size.
            if (resId == -5) {
                String pixelName = "pixel/z_fig_" + assetName + ".png";
                String pixelPath = AssetPackLoader.resolveAbsPath(pixelName, "OnDemandPack_pixel", context);
                assetBmp = AssetPackLoader.loadBitmap(pixelPath);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                assetBmp = BitmapFactory.decodeResource(context.getResources(), resId, options);
            }
        } else if (resId == -2) {
            // The part after the separator names a file in the save directory's user folder; e.g.
            // "099_user__100_a.jpg" splits into "" and "a.jpg", while a name ending in the
            // separator splits into one part and loads nothing.
            String[] parts = assetName.split("099_user__100_");
            if (parts.length == 2) {
                String filename2 = parts[1];
                file = new File(AppUtils.getSaveDirectory() + "user/" + filename2);

                try {
                    assetBmp = BitmapStore.loadBitmap(file.getAbsolutePath());
                } catch (Exception ex) {
                    assetBmp = null;
                }
            }
        } else if (resId == -4) {
            // SVG figures first try a stored PNG rendering and render the SVG only when none is
            // found.
            assetBmp = ColorBoard.loadStoredPng(assetName + ".png", context);
            if (assetBmp == null) {
                assetBmp = ColorBoard.renderSvg(assetName + ".svg", context, false, 240, false, true);
            }
        }
        // resId -3, an unreadable source or a failed user split all end here with no artwork.
        if (assetBmp == null) {
            if (savedBmp != null) {
                savedBmp.recycle();
                savedBmp = null;
            }
            return false;
        }

        int dx = assetBmp.getWidth();
        int dy = assetBmp.getHeight();
        if (savedBmp != null) {
            // A saved mask of another size can't be compared pixel for pixel, so it is dropped and
            // treated as absent, which makes the new mask always get written.
            if (dx != savedBmp.getWidth() || dy != savedBmp.getHeight()) {
                if (savedBmp != null) {
                    savedBmp.recycle();
                    savedBmp = null;
                }
            }
        }

        Bitmap figBmp = null;
        // With changeTo the fig image is not read, since every pixel is marked filled anyway.
        if (!changeTo) {
            try {
                String path = AppUtils.getSaveDirectory() + "fig/" + assetName + ".png";
                file = new File(path);
                if (file.exists()) {
                    InputStream instream = new FileInputStream(file.getAbsolutePath());
                    figBmp = BitmapFactory.decodeStream(instream);
                    instream.close();
                }
            } catch (Exception ex) {
            }
        }

        // Without changeTo the fig image is the only source of progress, so its absence ends the
        // export.
        if (!changeTo && figBmp == null) {
            if (savedBmp != null) {
                savedBmp.recycle();
                savedBmp = null;
            }

            if (assetBmp != null) {
                assetBmp.recycle();
                assetBmp = null;
            }
            return false;
        }

        if (figBmp != null) {
            // Unlike the saved mask, a fig image of the wrong size aborts the export, since the
            // row comparison below needs identical dimensions.
            if (dx != figBmp.getWidth() || dy != figBmp.getHeight()) {
                if (savedBmp != null) {
                    savedBmp.recycle();
                    savedBmp = null;
                }

                if (assetBmp != null) {
                    assetBmp.recycle();
                    assetBmp = null;
                }

                if (figBmp != null) {
                    figBmp.recycle();
                    figBmp = null;
                }
                return false;
            }
        }

        int x, y;
        int totalDotsFig = 0;
        int[] colorsDot = null;
        int[] colorsFig = null;

        colorsDot = new int[dx];
        colorsFig = new int[dx];
        // The mask is written as opaque RGB_565: white marks a filled pixel, black an unfilled
        // one.
        Bitmap resultBmp = Bitmap.createBitmap(dx, dy, Bitmap.Config.RGB_565);
        int black = Color.rgb(0, 0, 0);

        for(y = 0; y < dy; ++y) {
            // changeTo fills every pixel, so totalDotsFig ends as dx*dy.
            if (changeTo) {
                for(x = 0; x < colorsFig.length; ++x) {
                    colorsFig[x] = Color.argb(255, 255, 255, 255);
                    ++totalDotsFig;
                }
            } else {
                assetBmp.getPixels(colorsDot, 0, dx, 0, y, dx, 1);
                figBmp.getPixels(colorsFig, 0, dx, 0, y, dx, 1);

                // A pixel counts as filled only when the fig color equals the artwork color
                // exactly; e.g. on a 2x2 figure with three matching pixels the result holds three
                // white and one black pixel, and totalDotsFig is 3.
                for(x = 0; x < colorsFig.length; ++x) {
                    if (colorsDot[x] == colorsFig[x]) {
                        colorsFig[x] = Color.argb(255, 255, 255, 255);
                        totalDotsFig += 1;
                    } else {
                        colorsFig[x] = black;
                    }
                }
            }
            resultBmp.setPixels(colorsFig, 0, dx, 0, y, dx, 1);
        }

        int pixelAlpha = 0xff;
        int totalDotsSave = 0;

        // Counts set pixels of the existing mask with the same low-byte test as isFullyOpaque.
        if (savedBmp != null) {
            for(y = 0; y < dy; ++y) {
                savedBmp.getPixels(colorsDot, 0, dx, 0, y, dx, 1);
                for (x = 0; x < colorsDot.length; x++) {
                    pixelAlpha = colorsDot[x] & 0xff;
                    if (pixelAlpha != 0) {
                        totalDotsSave += 1;
                    }
                }
            } // for y
        }

        // Writes only when there was no usable mask or the new one covers more pixels; with the
        // 2x2 example, a saved mask with 2 set pixels is replaced and one with 3 or 4 is kept.
        // Write failures are swallowed and the method still returns true.
        if (savedBmp == null || totalDotsSave < totalDotsFig) {
            file = new File(filePath);
            OutputStream outstream = null;
            try {
                outstream = new FileOutputStream(file);
                resultBmp.compress(Bitmap.CompressFormat.PNG, 100, outstream);
                outstream.flush();
                outstream.close();
            } catch (Exception ex) {
            } // save
        }

        if (assetBmp != null) {
            assetBmp.recycle();
            assetBmp = null;
        }

        if (savedBmp != null) {
            savedBmp.recycle();
            savedBmp = null;
        }

        if (figBmp != null) {
            figBmp.recycle();
            figBmp = null;
        }

        if (resultBmp != null) {
            resultBmp.recycle();
            resultBmp = null;
        }

        return true;
    }

    /**
     * Writes the figure to the fig folder: asset pixels where the saved progress
     * is filled, transparent elsewhere. Skipped when an existing fig image already
     * matches at least as many pixels as the saved progress has filled.
     */
    public static boolean composeFigure(int resId, String assetName, String figureName, Context context) {
        if (assetName.equals("header space")) {
            return false;
        }

        String filename = assetName;
        String filePath = context.getFilesDir().getPath() + "/" + filename + ".png";

        File file = new File(filePath);

        // Unlike in exportFigure, the saved mask is required here, because it is the only source
        // telling which pixels are filled.
        Bitmap savedBmp = null;
        if (file.exists()) {
            try {
                InputStream instream = new FileInputStream(file.getAbsolutePath());
                savedBmp = BitmapFactory.decodeStream(instream);
                instream.close();
            } catch (IOException e) {
            }
        }

        if (savedBmp == null) {
            return false;
        }

        BitmapFactory.Options options = null;
        Bitmap assetBmp = null;

        // Artwork is resolved by resId exactly as in exportFigure.
        if (resId != -2 && resId != -3 && resId != -4) {
            if (resId == -5) {
                String pixelName = "pixel/z_fig_" + assetName + ".png";
                String pixelPath = AssetPackLoader.resolveAbsPath(pixelName, "OnDemandPack_pixel", context);
                assetBmp = AssetPackLoader.loadBitmap(pixelPath);
            } else {
                options = new BitmapFactory.Options();
                options.inScaled = false;
                assetBmp = BitmapFactory.decodeResource(context.getResources(), resId, options);
            }
        } else if (resId == -2) {
            String[] parts = assetName.split("099_user__100_");
            if (parts.length == 2) {
                String filename2 = parts[1];
                file = new File(AppUtils.getSaveDirectory() + "user/" + filename2);
                try {
                    assetBmp = BitmapStore.loadBitmap(file.getAbsolutePath());
                } catch (Exception ex) {
                    assetBmp = null;
                }
            }
        } else if (resId == -4) {
            assetBmp = ColorBoard.loadStoredPng(assetName + ".png", context);
            if (assetBmp == null) {
                assetBmp = ColorBoard.renderSvg(assetName + ".svg", context, false, 240, false, true);
            }
        }
        if (assetBmp == null) {
            if (savedBmp != null) {
                savedBmp.recycle();
                savedBmp = null;
            }
            return false;
        }

        int dx = assetBmp.getWidth();
        int dy = assetBmp.getHeight();
        if (savedBmp != null) {
            // A mask of another size aborts the call rather than being ignored, because every
            // output pixel depends on it.
            if (dx != savedBmp.getWidth() || dy != savedBmp.getHeight()) {
                if (assetBmp != null) {
                    assetBmp.recycle();
                    assetBmp = null;
                }
                if (savedBmp != null) {
                    savedBmp.recycle();
                    savedBmp = null;
                }
                return false;
            }
        }

        Bitmap figBmp = null;
        try {
            String path = AppUtils.getSaveDirectory() + "fig/" + assetName + ".png";
            file = new File(path);
            if (file.exists()) {
                InputStream instream = new FileInputStream(file.getAbsolutePath());
                figBmp = BitmapFactory.decodeStream(instream);
                instream.close();
            }
        } catch (Exception ex) {
        }

        // A missing or unreadable fig image skips the coverage check, so a fresh one is always
        // written.
        if (figBmp != null) {
            if (dx != figBmp.getWidth() || dy != figBmp.getHeight()) {
                if (assetBmp != null) {
                    assetBmp.recycle();
                    assetBmp = null;
                }
                if (savedBmp != null) {
                    savedBmp.recycle();
                    savedBmp = null;
                }
                if (figBmp != null) {
                    figBmp.recycle();
                    figBmp = null;
                }
                return false;
            }

            // pixels the existing fig image already shares with the asset
            int[] rowAsset = new int[dx];
            int[] rowFig = new int[dx];
            int sameDots = 0;
            for (int row = 0; row < dy; ++row) {
                assetBmp.getPixels(rowAsset, 0, dx, 0, row, dx, 1);
                figBmp.getPixels(rowFig, 0, dx, 0, row, dx, 1);
                for (int col = 0; col < dx; ++col) {
                    if (rowAsset[col] == rowFig[col]) {
                        sameDots++;
                    }
                }
            }

            // pixels filled in the saved progress
            int filledDots = 0;
            for (int row = 0; row < dy; ++row) {
                // rowAsset is reused as the buffer for mask rows once the matching count is done.
                savedBmp.getPixels(rowAsset, 0, dx, 0, row, dx, 1);
                for (int col = 0; col < dx; ++col) {
                    if ((rowAsset[col] & 0xff) != 0) {
                        filledDots++;
                    }
                }
            }

            // The existing fig image is kept when its matching pixels are at least the filled
            // count; e.g. 500 matching against 480 filled returns false without writing.
            if (filledDots <= sameDots) {
                if (assetBmp != null) {
                    assetBmp.recycle();
                    assetBmp = null;
                }
                if (savedBmp != null) {
                    savedBmp.recycle();
                    savedBmp = null;
                }
                if (figBmp != null) {
                    figBmp.recycle();
                    figBmp = null;
                }
                return false;
            }
        }

        int x, y;
        int colorMask;
        int transparent = Color.argb(0, 0, 0, 0);
        int[] colorsDot = new int[dx];
        int[] colorsFig = new int[dx];
        // ARGB_8888 is needed here, unlike the RGB_565 mask, so unfilled pixels can be fully
        // transparent.
        Bitmap resultBmp = Bitmap.createBitmap(dx, dy, Bitmap.Config.ARGB_8888);
        for (y = 0; y < dy; ++y) {
            savedBmp.getPixels(colorsDot, 0, dx, 0, y, dx, 1);
            assetBmp.getPixels(colorsFig, 0, dx, 0, y, dx, 1);
            for (x = 0; x < colorsFig.length; ++x) {
                // This uses the same low-byte test as isFullyOpaque. Black mask pixels become
                // transparent, and the others keep the artwork color already loaded into
                // colorsFig.
                colorMask = colorsDot[x] & 0xff;
                if (colorMask == 0) {
                    colorsFig[x] = transparent;
                }
            }
            resultBmp.setPixels(colorsFig, 0, dx, 0, y, dx, 1);
        }
        // The return value of saveBitmap is not checked, so true is returned once the bitmap has
        // been handed over.
        Zoom_view.saveBitmap(resultBmp, assetName + ".png", "fig", context);

        if (resultBmp != null) {
            resultBmp.recycle();
            resultBmp = null;
        }

        if (assetBmp != null) {
            assetBmp.recycle();
            assetBmp = null;
        }
        if (savedBmp != null) {
            savedBmp.recycle();
            savedBmp = null;
        }
        if (figBmp != null) {
            figBmp.recycle();
            figBmp = null;
        }
        return true;
    }

    /**
     * Overwrites restoreList.txt in the files directory with one name per line; an empty list
     * leaves an empty file. Returns false without writing when AppUtils reports storage not
     * writable, and on any IOException.
     */
    public static boolean saveRestoreList(List<String> restoreList, Context context) {
        if (!AppUtils.isExternalStorageWritable()) {
            return false;
        }
        try {
            String path = context.getFilesDir().getPath() + "/restoreList.txt";
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file, false);
            // OutputStreamWriter without a charset uses the platform default; loadRestoreList
            // detects the charset when reading.
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < restoreList.size(); ++i) {
                sb.append(restoreList.get(i)).append("\n");
            }
            osw.write(sb.toString());
            osw.flush();
            osw.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sorts every mask in the files directory that is not yet completed. Masks with no unset pixel
     * are marked complete, and the rest go to the restore list. flagUserOnly limits the scan to
     * user images. Returns false only when the directory can't be listed; in every other case the
     * restore list is rewritten, even when empty.
     */
    public static boolean collectFinishedFigures(Context context, boolean flagUserOnly) {
        HashSet<String> completedAssetNames = CompletionStore.loadCompleted();

        String path = context.getFilesDir().getPath();
        List<String> restoreList = new ArrayList<>();

        File[] listFiles = new File(path).listFiles();
        if (listFiles == null) {
            return false;
        }
        boolean flagStore_svg = ColorBoard.isStoreSvg();
        boolean flagStore_pixels = ColorBoard.isStorePixels(context);

        try {
            HashSet<String> svgNames = new HashSet<>();
            // The SVG name set is built only when neither store mode is active and not in
            // user-only mode; otherwise it stays empty and the SVG test below never matches.
            if (!flagUserOnly && !flagStore_pixels && !flagStore_svg) {
                String svgDirPath = AssetPackLoader.resolveAbsPath("svg", "OnDemandPack_svg", context);
                File svgDir = new File(svgDirPath);
                File[] files = svgDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        String svgName = f.getName();
                        if (svgName.endsWith(".svg")) {
                            // E.g. "z_fig_abc.svg" becomes "abc", matching the mask name abc.png.
                            svgName = svgName.replace("z_fig_", "").replace(".svg", "");
                            svgNames.add(svgName);
                        }
                    } // for
                } // if
            } // if

            for(int i = 0; i < listFiles.length; ++i) {
                if (listFiles[i].isFile()) {
                    if (listFiles[i].getName().endsWith(".png")) {
                        // replace removes every ".png" occurrence in the name, not only the
                        // suffix.
                        String assetName = listFiles[i].getName().replace(".png","");

                        if (!completedAssetNames.contains(assetName)) {
                            if (!flagUserOnly) {
                                // A drawable named z_fig_<name> marks a bundled figure;
                                // getIdentifier returns 0 when there is none.
                                int id = context.getResources().getIdentifier("z_fig_" + assetName, "drawable", context.getPackageName());
                                if (flagStore_pixels) {
                                    String imgPath = "pixel/z_fig_" + assetName + ".png";
                                    String absPngPath5 = AssetPackLoader.resolveAbsPath(imgPath, "OnDemandPack_pixel", context);
                                    File file5 = new File(absPngPath5);
                                    if (file5.exists()) {
                                        // In pixel-store mode, a figure present in the pixel pack
                                        // is accepted even without a drawable, since any nonzero
                                        // id passes the check below.
                                        id = 777;
                                    }
                                }

                                // Bundled or SVG figures are settled here and continue past the
                                // user-image check; names matching neither fall through to it.
                                if (id != 0
                                        || (!flagStore_svg && svgNames.contains(assetName))) {
                                    if (isFullyOpaque(assetName, context)) {
                                        CompletionStore.markComplete(assetName);
                                        continue;
                                    }
                                    restoreList.add(assetName);
                                    continue;
                                } // if 0 svg
                            } // if !flagUserOnly

                            // Only names with the user separator and a matching file in the user
                            // folder are sorted; other masks go into neither the completed set nor
                            // the restore list.
                            String[] parts = assetName.split("099_user__100_");
                            if (parts.length == 2) {
                                String searchPath = AppUtils.getSaveDirectory() + "user/" + parts[1];
                                if (new File(searchPath).exists()) {
                                    if (isFullyOpaque(assetName, context)) {
                                        CompletionStore.markComplete(assetName);
                                    } else {
                                        restoreList.add(assetName);
                                    }
                                } // if user image found
                            } // if user image
                        } // if !completedAssetNames
                    } // if png
                } // if file
            } // for files
        } catch (NullPointerException e) {
        }

        // A NullPointerException during the scan is swallowed, and the names gathered so far are
        // still saved.
        saveRestoreList(restoreList, context);
        return true;
    } // end collectFinishedFigures

    /**
     * Returns the non-blank lines of restoreList.txt as a set, so duplicates collapse and lines
     * are kept untrimmed. The set is empty when storage is reported not writable, or when the file
     * is missing or can't be read.
     */
    public static HashSet<String> loadRestoreList(Context context) {
        String content = "";
        HashSet<String> restoreNames = new HashSet<>();
        if (AppUtils.isExternalStorageWritable()) {
            try {
                String path = context.getFilesDir().getPath() + "/restoreList.txt";
                File file = new File(path);
                if (file.exists()) {
                    // Falls back to UTF-8 when no charset is detected.
                    FileCharsetDetector detector = new FileCharsetDetector(file.getPath());
                    String encoding = detector.detectCharset();
                    if (encoding == null) {
                        content = FileUtils.readFileToString(file, "UTF-8");
                    } else {
                        content = FileUtils.readFileToString(file, encoding);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            String[] lines = content.split("\n");
            // Content made only of newlines, such as a lone newline, splits into an empty array;
            // an empty file gives one empty string, which the blank test below drops.
            if (lines.length < 1) {
                return restoreNames;
            }

            for (int i = 0; i < lines.length; ++i) {
                if (!lines[i].trim().isEmpty()) {
                    restoreNames.add(lines[i]);
                }
            }
        }
        return restoreNames;
    }
}
