package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.galratix.galratixLib.ColorNo33.files.AppUtils;

import java.io.InputStream;

/**
 * Reads a picked or captured picture through the ContentResolver.
 */
public class ImageUtil {
    /**
     * Longest side of a decoded picture; larger pictures are decoded at 1/2, 1/4, ... of their
     * size, which is plenty for a mesh of at most a few hundred cells.
     */
    private static final int MAX_SIZE = 1024;

    /**
     * Returns null when the Uri cannot be read or holds no picture.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size. The stream cannot be rewound, so the second pass
            // opens the Uri again.
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sampleSize = 1;
            // Doubles until the longest side fits: 4000 x 3000 gives 4 and a 1000 x 750 bitmap.
            // Unreadable bounds leave -1, so the loop ends at 1 and the decode below returns null.
            while (MAX_SIZE < Math.max(options.outWidth, options.outHeight) / sampleSize) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            // No density scaling, so the bitmap keeps the sampled pixel size.
            options.inScaled = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clockwise degrees the picture must turn to stand upright: 0, 90, 180 or 270. Content Uris
     * are read through AppUtils.appContext; pictures without EXIF give 0.
     */
    public static int getExifRotation(Uri uri) {
        ExifInterface exif;
        try {
            if ("content".equals(uri.getScheme())) {
                InputStream in = AppUtils.appContext.getContentResolver().openInputStream(uri);
                exif = new ExifInterface(in);
                in.close();
            } else {
                exif = new ExifInterface(uri.getPath());
            }
        } catch (Exception e) {
            return 0;
        }
        // Mirrored orientations fall to 0, so only plain turns are corrected.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
