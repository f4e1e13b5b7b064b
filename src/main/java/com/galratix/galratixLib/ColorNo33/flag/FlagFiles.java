/*
 * Reports whether one of two marker files exists under the public app data path, checking only
 * that the file exists.
 */
package com.galratix.galratixLib.ColorNo33.flag;

import com.galratix.galratixLib.ColorNo33.files.AppUtils;

import java.io.File;

/**
 * フラグファイルの有無を確認する
 */
public class FlagFiles {

    public static boolean hasFirstFlagFile(){
        // The file name is appended directly, so the path from getPublicAppDataPath must already
        // end with a separator.
        File flagFile = new File(AppUtils.getPublicAppDataPath() + "iamtester.txt");
        if( flagFile.exists() ){
            return true;
        }
        return false;
    }

    public static boolean hasSecondFlagFile(){
        File flagFile = new File(AppUtils.getPublicAppDataPath() + "iamtester2.txt");
        if( flagFile.exists() ){
            return true;
        }
        return false;
    }
}
