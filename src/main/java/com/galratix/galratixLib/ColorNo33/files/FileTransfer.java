/*
 * Moves the app's files between its save directory and storage the user picks. addToZip and
 * zipFilesToUri pack local files into a zip written to a content Uri. unzipWithReplacements
 * unpacks such a zip, sending each entry to a local folder chosen by the first mapped folder name
 * in its path. restoreDocumentTree and importColorFilesFromUri walk a DocumentFile tree and copy
 * its files under the save directory through copyDocumentTree and copyDocumentToFile.
 * getFilePathFromUri turns document and content Uris into file paths by provider authority; in the
 * copy loops its result only feeds the log. Every method is static and no state is kept between
 * calls.
 */
package com.galratix.galratixLib.ColorNo33.files;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletionStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import android.support.v4.provider.DocumentFile;

public class FileTransfer
{
    /**
     * The tree's own name is the starting relative path, so copyDocumentTree copies nothing unless
     * the picked folder's name starts with AppUtils.getAppId().
     */
    public static void restoreDocumentTree(Context context, Uri treeUri)
    {
        DocumentFile tree = DocumentFile.fromTreeUri(context, treeUri);
        copyDocumentTree(context, tree.getName(), tree.listFiles());
    }

    /**
     * Entry names are the file path with every occurrence of directoryPath removed, so
     * directoryPath "/save/" and file "/save/user/a.png" give "user/a.png". A directory gets a
     * name ending in "/" and no data, then its children are added recursively; each putNextEntry
     * closes the entry before it.
     */
    public static void addToZip(String directoryPath, File file, ZipOutputStream zos) throws IOException
    {
        byte[] buffer = new byte[1024];

        if (!file.isDirectory())
        {
            ZipEntry zipEntry = new ZipEntry(file.getPath().replace(directoryPath, ""));
            zos.putNextEntry(zipEntry);
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            // The finally closes the file even when writing to the zip fails, and the loop copies
            // 1024-byte chunks until read returns -1.
            try
            {
                int len;
                while ((len = in.read(buffer, 0, 1024)) != -1)
                {
                    zos.write(buffer, 0, len);
                }
            }
            finally
            {
                in.close();
            }
            zos.closeEntry();
        }
        else
        {
            ZipEntry zipEntry = new ZipEntry(file.getPath().replace(directoryPath, "") + "/");
            zos.putNextEntry(zipEntry);
            for (File childFile : file.listFiles())
            {
                addToZip(directoryPath, childFile, zos);
            }
        }
    }

    /**
     * Files that do not exist are skipped without error. Closing the ZipOutputStream in finally
     * writes the zip's end records and closes the Uri stream, even after a failed entry.
     */
    public static void zipFilesToUri(Context context, String directoryPath, List<File> files, android.net.Uri uri)
            throws IOException
    {
        OutputStream os = context.getContentResolver().openOutputStream(uri);
        ZipOutputStream zos = new ZipOutputStream(os);

        try
        {
            for (File file : files)
            {
                if (file.exists())
                {
                    addToZip(directoryPath, file, zos);
                }
            }
        }
        finally
        {
            zos.close();
        }
    }

    /**
     * Keys of pathReplacements are folder names as they appear in entry paths, and values are the
     * local paths those folders map to. Entries matching no key are skipped, and so is any entry
     * whose result lands outside its value directory.
     */
    public static void unzipWithReplacements(Context context, android.net.Uri zipFileUri, Map<String, String> pathReplacements)
            throws IOException
    {
        InputStream is = context.getContentResolver().openInputStream(zipFileUri);
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry entry;
        byte[] buffer = new byte[1024];

        while ((entry = zis.getNextEntry()) != null)
        {
            // Backslashes become "/" so the "/"-delimited matching below sees every folder
            // boundary.
            String entryPath = entry.getName().replace("\\", "/");

            // An entry is written once, for the replacement whose key stands earliest in its path,
            // so "user/fig/a.png" goes under user/ and not under fig/.
            Map.Entry<String, String> earliest = null;
            int earliestAt = Integer.MAX_VALUE;
            for (Map.Entry<String, String> candidate : pathReplacements.entrySet())
            {
                // Wrapping both sides in "/" matches the key only as a whole path segment: key
                // "user" is found in "user/a.png" at 0 but not in "users/a.png".
                int at = ("/" + entryPath + "/").indexOf("/" + candidate.getKey() + "/");
                if (at >= 0 && at < earliestAt)
                {
                    earliestAt = at;
                    earliest = candidate;
                }
            }
            for (Map.Entry<String, String> replacement : pathReplacements.entrySet())
            {
                // Only the candidate picked above, compared by reference, goes on; when no key
                // matched, earliest is still null and the entry is skipped.
                if (replacement != earliest)
                {
                    continue;
                }
                String newPath;
                if (entryPath.contains("/" + replacement.getKey() + "/"))
                {
                    // The key is used as a regular expression, and the greedy ".*" strips up to
                    // the last "/key/": "b/user/x/user/a.png" with value "/s/user" gives
                    // "/s/user/a.png".
                    newPath = entryPath.replaceAll(".*/" + replacement.getKey() + "/", replacement.getValue() + "/");
                }
                else if (entryPath.startsWith(replacement.getKey() + "/"))
                {
                    // A path starting with the key, such as "user/a.png", becomes "/s/user/a.png".
                    newPath = entryPath.replaceAll("^" + replacement.getKey() + "/", replacement.getValue() + "/");
                }
                else if (entryPath.equals(replacement.getKey()))
                {
                    newPath = entryPath.replace(replacement.getKey(), replacement.getValue());
                }
                else if (entryPath.endsWith("/" + replacement.getKey()))
                {
                    // A file entry named like the key, such as "b/user", maps to the value path
                    // itself.
                    newPath = entryPath.replaceAll(".*/" + replacement.getKey(), replacement.getValue());
                }
                else
                {
                    continue;
                }

                File newFile = new File(newPath);
                // Canonical paths resolve "..", so "user/../../x" becomes "/s/user/../../x",
                // resolves to "/x", falls outside "/s/user" and is skipped.
                if (!isInsideDirectory(new File(replacement.getValue() + "/"), newFile))
                {
                    continue;
                }
                if (entry.isDirectory())
                {
                    newFile.mkdirs();
                }
                else
                {
                    // The parent directory is not created here, so it must already exist, for
                    // example from an earlier directory entry. Reading stops at -1, the end of the
                    // current entry, which leaves zis ready for getNextEntry.
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newFile));
                    int len;
                    while ((len = zis.read(buffer)) != -1)
                    {
                        bos.write(buffer, 0, len);
                    }
                    bos.close();
                }
            }
        }
        zis.close();
    }

    /**
     * Accepts the base itself or any path under base plus a separator, so "/s/user2/a" is not
     * inside "/s/user" although it shares the prefix.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or no rows;
     * the cursor is closed on every path.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        String column = MediaStore.Images.Media.DATA;
        String[] projection = { column };
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst())
            {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Providers are told apart by the Uri authority alone.
     */
    private static boolean isMediaDocument(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isGooglePhotosUri(Uri uri)
    {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Grants the app's own package read and write access to the Uri and rebuilds it as a document
     * Uri from its authority and document id. It then chooses a lookup by provider; unknown
     * providers and non-primary volumes end at the final null.
     */
    public static String getFilePathFromUri(Context context, Uri uri)
    {
        context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri docuri = DocumentsContract.buildDocumentUri(uri.getAuthority(), DocumentsContract.getDocumentId(uri));

        // The content and file branches below run only when the SDK is older than KitKat or
        // isDocumentUri rejects docuri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, docuri))
        {
            // ExternalStorageProvider
            if (isExternalStorageDocument(docuri))
            {
                final String docId = DocumentsContract.getDocumentId(docuri);
                // An id like "primary:Pictures/a.png" gives the external storage root plus
                // "/Pictures/a.png"; other volume names fall through to the final null.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type))
                {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }

                // TODO 外部ドライブ対応
            }
            else if (isDownloadsDocument(docuri))
            {
                final String id = DocumentsContract.getDocumentId(docuri);

                // id が 'raw:' で始まる場合は id からファイルパスを返す
                if (id.startsWith("raw:"))
                {
                    return id.replaceFirst("raw:", "");
                }

                // それ以外の場合URIからファイルパスを返す
                // Ids that are not a number, such as "msf:12", have no row there and no path.
                try
                {
                    // A numeric id such as "123" selects that row of the public downloads table.
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                    return queryDataColumn(context, contentUri, null, null);
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            }
            else if (isMediaDocument(docuri))
            {
                final String docId = DocumentsContract.getDocumentId(docuri);
                // An id like "image:42" splits into a type, which picks the media table, and a
                // number, which is matched against _id.
                final String[] split = docId.split(":");
                final String type = split[0];

                // Any other media type has no table to query and no path.
                Uri contentUri = null;
                if ("image".equals(type))
                {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(type))
                {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(type))
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                else
                {
                    return null;
                }

                return queryDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
            }
        }
        else if ("content".equalsIgnoreCase(docuri.getScheme()))
        {
            if (isGooglePhotosUri(docuri))
            {
                // For this provider the last path segment is returned as the path, without a
                // query.
                return docuri.getLastPathSegment();
            }

            return queryDataColumn(context, docuri, null, null);
        }
        else if ("file".equalsIgnoreCase(docuri.getScheme()))
        {
            return docuri.getPath();
        }

        return null;
    }

    /**
     * Copies the document's bytes into the local file only when the document is readable, so an
     * unreadable one produces no file. Copy errors are logged, not thrown, so the method returns
     * normally either way.
     */
    private static void copyDocumentToFile(Context context, DocumentFile from, File to)
    {
        if (from.canRead())
        {
            Log.i("hogehoge", "can");

            BufferedOutputStream bos = null;
            InputStream in = null;
            byte[] buffer = new byte[1024];
            try
            {
                in = context.getContentResolver().openInputStream(from.getUri());
                // FileOutputStream creates or truncates the target, so an existing local file is
                // replaced.
                bos = new BufferedOutputStream(new FileOutputStream(to));

                int len;
                while ((len = in.read(buffer)) != -1)
                {
                    bos.write(buffer, 0, len);
                }
            }
            catch (Exception e)
            {
                Log.i("hoge", "e:" + e.toString());
            }
            finally
            {
                // When opening the input failed, bos is still null too; its flush throws into the
                // empty catch, with nothing left open.
                try
                {
                    if (in != null)
                    {
                        in.close();
                    }
                    bos.flush();
                    bos.close();
                }
                catch (Exception e)
                {

                }
            }
        }
    }

    /**
     * Recursively copies a document tree into AppUtils.getSaveDirectory(), with nowPath holding
     * the path from the tree root. The whole walk is skipped unless nowPath starts with
     * AppUtils.getAppId(). Every "<id>/" is removed to form the local path, so with id "app",
     * "app/user/a.png" maps to the save directory plus "user/a.png".
     */
    private static void copyDocumentTree(Context context, String nowPath, DocumentFile[] documentFiles)
    {
        Log.i("hogehoge", "relativePath:" + nowPath);

        String target = AppUtils.getAppId();

        if (!nowPath.startsWith(target))
        {
            return;
        }

        for (DocumentFile doc : documentFiles)
        {
            // Names starting with "." are skipped, and for directories so is everything under
            // them.
            if (doc.getName().startsWith("."))
            {
                continue;
            }

            if (doc.isDirectory())
            {
                String path = AppUtils.getSaveDirectory() + (nowPath + "/" + doc.getName()).replace(target + "/", "");

                File dir = new File(path);
                if (!dir.exists())
                {
                    // mkdir creates one level only; this works because each directory is made
                    // before the walk recurses into its children.
                    dir.mkdir();
                }

                Log.i("hogehoge", "ddd:" + dir.getAbsolutePath());
                copyDocumentTree(context, nowPath + "/" + doc.getName(), doc.listFiles());
            }
            else if (doc.canRead())
            {
                String relativePath = nowPath + "/" + doc.getName();

                // from is only logged; the copy itself reads through the document Uri.
                String from = getFilePathFromUri(context, doc.getUri());
                String to = AppUtils.getSaveDirectory() + relativePath.replace(target + "/", "");

                Log.i("hogehoge", "from:" + from + " to:" + to);

                File file = new File(to);

                if (file.getName().equals("comp.txt"))
                {
                    // Captures the completed set before the file is overwritten, reloads it after
                    // copying, and saves the union of both.
                    HashSet<String> now = CompletionStore.loadCompleted();
                    //とりあえず一時保存
                    copyDocumentToFile(context, doc, file);
                    now.addAll(CompletionStore.loadCompleted());
                    CompletionStore.saveCompleted(now);
                }
                else if (file.getName().equals("comp_svg.txt"))
                {
                    // Same merge as above, for the SVG completion set.
                    HashSet<String> now = CompletionStore.loadSvgCompleted();
                    copyDocumentToFile(context, doc, file);
                    now.addAll(CompletionStore.loadSvgCompleted());
                    CompletionStore.saveSvgCompleted(now);
                }
                else
                {
                    copyDocumentToFile(context, doc, file);
                }
            }
        }
    }

    /**
     * Returns the number of top-level *_colBN33 files handed to the copy into the save directory's
     * "user/" folder.
     */
    public static int importColorFilesFromUri(Context context, Uri treeUri)
    {
        DocumentFile tree = DocumentFile.fromTreeUri(context, treeUri);
        return importColorFiles(context, tree.getName(), tree.listFiles());
    }

    private static int importColorFiles(Context context, String nowPath, DocumentFile[] documentFiles)
    {
        Log.i("hogehoge", "relativePath:" + nowPath);

        int count = 0;

        for (DocumentFile doc : documentFiles)
        {
            if (doc.getName().startsWith("."))
            {
                continue;
            }

            if (doc.isDirectory())
            {
                // Subfolders go through the restore walk, so they copy only when their path starts
                // with the app id, and they add nothing to the count.
                copyDocumentTree(context, nowPath + "/" + doc.getName(), doc.listFiles());
            }
            else
            {
                if (doc.getName().endsWith("_colBN33") && doc.canRead())
                {
                    String from = getFilePathFromUri(context, doc.getUri());
                    String to = AppUtils.getSaveDirectory() + "user/" + doc.getName();

                    Log.i("hogehoge", "from:" + from + " to:" + to);

                    File file = new File(to);
                    copyDocumentToFile(context, doc, file);
                    // Counts the attempt even if the copy failed, since copyDocumentToFile reports
                    // no result.
                    count++;
                }
            }
        }

        return count;
    }
}
