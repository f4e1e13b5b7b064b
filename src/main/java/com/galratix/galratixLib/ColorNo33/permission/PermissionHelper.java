/*
 * Reports the state of the storage write permission as 1, 0 or -1, so callers can choose between
 * proceeding, explaining and giving up. It does not request anything itself.
 */
package com.galratix.galratixLib.ColorNo33.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * アプリの動作に必要なパーミッション関連処理を集約したヘルパークラスです。
 * ストレージ書き込み権限の確認結果を判定します。
 */
public class PermissionHelper {

    /**
     * Both storage permissions, public for use in a request call. The check below looks only at
     * the write permission.
     */
    public static String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };//storage

    /**
     * 外部ストレージの書き込み権限を確認します。
     * ・権限がすでに許可されていれば 1 を返します。
     * ・拒否されているが再要求可能なら 0 を返します（説明を表示すべき状態）。
     * ・初回、または「今後表示しない」が選ばれている場合は -1 を返します。
     */
    public static int checkStoragePermission(Activity activity){
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale =  ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(!shouldShowRationale){//shouldは「初回実行」か「「今後表示しない」にしていた場合false。後者の場合は通知するメッセージ見つからないと出して終了
                return -1;
            }else{
                return 0;
            }
        }else{
            return 1;
        }
    }
}
