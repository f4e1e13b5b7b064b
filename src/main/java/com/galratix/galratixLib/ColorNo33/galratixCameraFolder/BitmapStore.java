/*
 * Saves a bitmap to a file and reads it back. The bitmap is compressed to PNG, Base64-encoded into
 * a String, and that String is written as a single Java-serialized object. loadBitmap reverses
 * each step, so it reads only files laid out the way saveBitmap writes them.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BitmapStore implements Serializable {
    public static Bitmap loadBitmap(String path) throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(path);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // A file whose first object is not a String throws ClassCastException here.
            String encodedBitmap = (String) ois.readObject();
            return decodeBitmap(encodedBitmap);
        }
    }

    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(path);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(encodeBitmap(bitmap));
            oos.flush();
        }
    }

    private static Bitmap decodeBitmap(String encodedBitmap) {
        byte[] bytes = Base64.decode(encodedBitmap, Base64.DEFAULT);
        // BitmapFactory returns null rather than throwing when the bytes are not a decodable
        // image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }
}
