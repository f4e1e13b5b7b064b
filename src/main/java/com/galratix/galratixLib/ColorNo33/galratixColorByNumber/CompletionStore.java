/*
 * Keeps two sets of finished figure names, one per text file in the save directory's comp folder,
 * one name per line. Each add or remove reads the whole file into a HashSet, changes it and writes
 * the whole set back. readFailed carries the result of that read to the write. Deleting a saved
 * picture also removes its text and image files, and deleteImageFiles removes a batch of PNGs from
 * the fig folder.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.content.Context;

import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.files.FileCharsetDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Iterator;

public class CompletionStore
{
    // Set when the last read found its file but failed; writeSet then keeps the file as it is.
    private static boolean readFailed = false;
    /**
     * Removes the name from the bitmap set in comp.txt; the picture files are kept.
     */
    public static void unmarkComplete(String figureName) { removeEntry(figureName, false); }
    /**
     * Removes the name from comp_svg.txt, then deletes the figure's .txt and .png files through
     * ColorBoard.
     */
    public static void deleteSavedPicture(String figureName, Context context)
    {
        removeEntry(figureName, true);
        ColorBoard.deleteTextFile(figureName+".txt");
        ColorBoard.deleteImageFile(figureName+".png", context);
    }
    /**
     * Writes only when the name was present, so removing an absent name leaves the file untouched.
     */
    private static void removeEntry(String figureName, Boolean isSvg)
    {
        HashSet<String> set = isSvg ? loadSvgCompleted() : loadCompleted();
        if(set.contains(figureName))
        {
            set.remove(figureName);
            if(isSvg) saveSvgCompleted(set); else saveCompleted(set);
        }
    }
    /**
     * Builds each path as the save directory + fig/ + name + .png and deletes only files that
     * exist; names with no file are skipped.
     */
    public static void deleteImageFiles(HashSet<String> names)
    {
        String base = AppUtils.getSaveDirectory() + "fig/";
        for (Iterator<String> it = names.iterator(); it.hasNext(); )
        {
            File f = new File(base + it.next() + ".png");
            if (f.exists()) f.delete();
        }
    }
    public static HashSet<String> loadCompleted() { return readSet("comp.txt"); }
    public static HashSet<String> loadSvgCompleted() { return readSet("comp_svg.txt"); }
    // Reads one non-blank entry per line, using the detected charset or UTF-8
    private static HashSet<String> readSet(String filename)
    {
        String line = "";
        HashSet<String> result = new HashSet<String>();
        // Cleared at the start of every read of either file, so only the latest read counts for
        // the next writeSet.
        readFailed = false;
        if(AppUtils.isExternalStorageWritable())
        {
            try
            {
                File dir = new File(AppUtils.getSaveDirectory() + "comp");
                // The comp folder is created on read as well, so a later write finds it.
                if (!dir.exists()) dir.mkdirs();
                File file = new File(dir, filename);
                if (file.exists())
                {
                    String charset = new FileCharsetDetector(file.getPath()).detectCharset();
                    line = charset == null
                        ? org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8")
                        : org.apache.commons.io.FileUtils.readFileToString(file, charset);
                }
            }
            catch (IOException e) { e.printStackTrace(); readFailed = true; }
            // Trace: content "a\nb\n\n" splits into "a" and "b"; trailing empty parts are dropped
            // by split, and blank lines are skipped below, giving {a, b}. Kept lines are not
            // trimmed.
            String[] parts = line.split("\n");
            if (parts.length < 1) return result;
            for (int i = 0; i < parts.length; i++)
                if (!parts[i].trim().isEmpty()) result.add(parts[i]);
        }
        return result;
    }
    public static void markComplete(String figureName) { addEntry(figureName, false); }
    public static void markSvgComplete(String figureName) { addEntry(figureName, true); }
    /**
     * Writes only when the name is new, so marking a figure twice does not rewrite the file.
     */
    private static void addEntry(String figureName, boolean isSvg)
    {
        HashSet<String> set = isSvg ? loadSvgCompleted() : loadCompleted();
        if(!set.contains(figureName))
        {
            set.add(figureName);
            if(isSvg) saveSvgCompleted(set); else saveCompleted(set);
        }
    }
    public static boolean saveCompleted(HashSet<String> completedSet) { return writeSet(completedSet,"comp.txt"); }
    public static boolean saveSvgCompleted(HashSet<String> completedSet) { return writeSet(completedSet,"comp_svg.txt"); }
    /**
     * Overwrites the whole file; returns true only when the write completed. Written with the
     * platform default charset, which readSet relies on detecting. Nothing is written after a
     * failed read, as the set given may lack the entries that were in the file.
     */
    private static boolean writeSet(HashSet<String> completedSet, String filename)
    {
        boolean result = false;
        if(AppUtils.isExternalStorageWritable() && !readFailed)
        {
            try
            {
                File dir = new File(AppUtils.getSaveDirectory() + "comp");
                if (!dir.exists()) dir.mkdirs();
                File file = new File(dir, filename);
                // Opened with append false, so the file is truncated. An empty set leaves an empty
                // file, which reads back as an empty set.
                FileOutputStream fos = new FileOutputStream(file, false);
                try (OutputStreamWriter osw = new OutputStreamWriter(fos))
                {
                    StringBuilder sb = new StringBuilder();
                    // HashSet order is not kept, so line order in the file can differ from one
                    // write to the next.
                    for (String item : completedSet) sb.append(item + "\n");
                    osw.write(sb.toString()); osw.flush();
                }
                result = true;
            }
            catch (IOException e) { e.printStackTrace(); }
        }
        return result;
    }
}
