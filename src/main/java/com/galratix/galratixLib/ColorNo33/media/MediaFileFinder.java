/*
 * Queries the MediaStore external files table for rows whose title matches a LIKE pattern. It
 * keeps the DATA path of each row that has no MIME type and whose path ends in "_colBN33". If a
 * RuntimeException occurs partway, the list is still returned with whatever was collected.
 */
package com.galratix.galratixLib.ColorNo33.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

//MediaStoreのFileテーブルから、MIMEタイプがなく名前が_colBN33で終わるファイルのパスを集める
public class MediaFileFinder {

    public static ArrayList<String> findMediaFiles(Context context, ArrayList<String> subFolder){
        ArrayList<String> fileNameList = new ArrayList<>();
        ContentResolver _resolver = context.getContentResolver();
        try{

            // In LIKE, "_" matches any single character, so this pattern is looser than the
            // literal suffix. The endsWith check below enforces the exact ending.
            Cursor _cursor = _resolver.query(Uri.parse("content://media/external/file"), null,
                    "title LIKE ?", new String[]{"%_colBN33%"}, null);

            if(_cursor != null) {
                int mimeTypeIndex = _cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                int pathIndex = _cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

                while(_cursor.moveToNext()) {

                    // Only rows with a null MIME type are kept; typed media with the same name is
                    // skipped.
                    if(_cursor.getString(mimeTypeIndex) == null) {
                        String path = _cursor.getString(pathIndex);
                        // DATA may be null; such a row is skipped.
                        if(path != null && path.endsWith("_colBN33")) {
                            fileNameList.add(path);
                        }
                    }
                }
                _cursor.close();
            }
        }catch (RuntimeException e){
            Log.i("hogehoge", "error");
            e.printStackTrace();
        }
        return fileNameList;
    }
}
