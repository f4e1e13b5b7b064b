/*
 * Writes a Bitmap as a PNG into the shared images collection through MediaStore. The row is
 * inserted with IS_PENDING set to 1 and the PNG is streamed to it. IS_PENDING is reset to 0 only
 * after a successful write, and any failure returns false. VOLUME_EXTERNAL_PRIMARY and IS_PENDING
 * require API 29 or later.
 */
package com.galratix.galratixLib.ColorNo33.files;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

/**BitmapをPNG形式でギャラリー(MediaStore)に保存します。
 */
public class ImageSaver {

    public static boolean saveBitmapToGallery(Bitmap bitmap, String fileName, Context context) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // While pending, the item is hidden from other apps, so a half-written file is not
        // exposed.
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
        //上記の挿入操作による ContentResolver からのレスポンスで Uri を受け取ります。
        ContentResolver resolver = context.getContentResolver();
        // insert returns null when the media store takes no new item; the save then fails.
        Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
        if (uri == null) {
            return false;
        }
        try {
            //上記処理で受け取った Uri をもとに OutputStream を開きます。
            try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                //上記処理で受け取った OutputStream に画像ファイルを書き出します。
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                    // PNG is lossless, so the quality value 100 has no effect. A false return from
                    // compress is turned into the IOException path.
                    throw new IOException("PNG compression failed");
                }

                outputStream.flush();
            }

            // Clearing drops DISPLAY_NAME and MIME_TYPE, so the later update changes only
            // IS_PENDING.
            contentValues.clear();
        }catch (IOException e){
            e.printStackTrace();
            contentValues.clear();
            // This path returns before the IS_PENDING update runs.
            return false;
        }
        //最後に ContentValues を使って IS_PENDING ステートを更新します。
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(uri, contentValues, null, null);

        return true;
    }
}
