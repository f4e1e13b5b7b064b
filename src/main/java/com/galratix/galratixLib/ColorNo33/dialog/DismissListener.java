/*
 * Callback the host activity receives when a dialog from this package closes.
 */
package com.galratix.galratixLib.ColorNo33.dialog;

/**
 * ダイアログが閉じられたことを通知する
 */
public interface DismissListener {
    void onDialogDismissed();
}
