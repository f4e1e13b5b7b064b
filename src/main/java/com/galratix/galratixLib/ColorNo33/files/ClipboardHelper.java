/*
 * Copies plain text to the system clipboard. The constructor picks the content clipboard API on
 * HONEYCOMB and later, or the older text clipboard below it. Exactly one manager field ends up
 * set, and copyText uses whichever is non-null.
 */
package com.galratix.galratixLib.ColorNo33.files;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

@SuppressWarnings("deprecation")
public class ClipboardHelper {
    private android.content.ClipboardManager clipboardManager = null;
    private android.text.ClipboardManager legacyClipboard = null;
    private Activity activity;

    public ClipboardHelper(Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            clipboardManager = (android.content.ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
        } else {
            if(legacyClipboard == null) {
                legacyClipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            }
        }
        this.activity = activity;
    }

    @SuppressLint("NewApi")
    public void copyText(String label, String text){
        // A null clipboardManager marks the older API path chosen in the constructor.
        if(clipboardManager != null){
            /* クリップボードにURLをセット */
            android.content.ClipData clip = android.content.ClipData.newPlainText(label, text);
            clipboardManager.setPrimaryClip(clip);
        }else{
            // This branch is reached only below HONEYCOMB; label is not used here.
            legacyClipboard.setText(text);
        }
    }

}
