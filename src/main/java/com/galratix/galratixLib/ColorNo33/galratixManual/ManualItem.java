/*
 * Holds the title text and bitmap for one manual list row; ManualAdapter reads both when it binds
 * the row, and either stays null until set.
 */
package com.galratix.galratixLib.ColorNo33.galratixManual;

import android.graphics.Bitmap;

/*
リストアイテムのデータ格納先です。
 */

public class ManualItem {
    private String title; // タイトルテキスト
    private Bitmap image; // 表示イメージ

    public Bitmap getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
