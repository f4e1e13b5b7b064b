/*
 * Static helpers shared across the app: a network check, storage paths, dp and date formatting,
 * number parsing with fallbacks, a mail launcher and share text. getSaveDirectory probes candidate
 * folders under external storage and caches its choice in storageType, so later calls skip the
 * read/write probe. getExternalFilesDirPath, and through it the fallback in getSaveDirectory,
 * reads appContext. That field must be assigned before use, or the method returns an empty string.
 */
package com.galratix.galratixLib.ColorNo33.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.galratix.ColorNo33_castle.R;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

//要はアプリの汎用記述をまとめておいたところ
public class AppUtils {

    //getExternalFilesDirPath()で使うContext
    public static Context appContext;
    /**
     * Cached storage choice: 0 means not yet probed, 1 the app folder at the storage root, 2 the
     * public documents path, 3 the app-specific external files dir. getSaveDirectory assigns only
     * 1 or 3.
     */
    public static int storageType = 0;
    /**
     * Returns the last dot-separated segment, so "com.galratix.ColorNo33_castle" yields
     * "ColorNo33_castle". The dot is escaped because split takes a regex.
     */
    public static String getAppId(){
        String appId = "com.galratix.ColorNo33_castle";
        String[] ids = appId.split("\\.");
        return ids[ids.length -1];
    }

    //ネットワークアクセスできるか接続確認
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected here.
        NetworkInfo info = manager.getActiveNetworkInfo();

        return ( info != null && info.isConnected());
    }

    //dpをpxに変換する
    public static float dpToPx(float dp, Context context){
        // Multiplies by the display density factor, so 16 dp at density 2.0 gives 32.0 px. The
        // result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    //今日の日付を yyyy-MM-dd 形式で返す
    public static String getDateString(){
        Calendar _calendar = Calendar.getInstance(TimeZone.getDefault());
        // Calendar.MONTH is zero-based, hence the +1, so index 2 becomes "03". Locale.US keeps the
        // digits ASCII whatever the device locale.
        return String.format(Locale.US, "%04d-%02d-%02d",
                _calendar.get(Calendar.YEAR),
                _calendar.get(Calendar.MONTH) + 1,
                _calendar.get(Calendar.DATE));
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts, so MEDIA_MOUNTED_READ_ONLY returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static String getExternalDataPath(Context c) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                + c.getPackageName();
    }

    /**
     * Probes the root app folder first, then the app-specific external dir, creating each if
     * missing. It caches the first one that is readable and writable. If neither passes,
     * storageType stays 0 and the external files path is returned, or an empty string when
     * appContext is null, so the next call probes again.
     */
    public static String getSaveDirectory() {
        String dir = "";

        if(storageType == 0) {
            dir = getAppStoragePath();
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            if(dirFile.canRead() && dirFile.canWrite()){
                storageType = 1;
            }
        }

        if(storageType == 0) {
            dir = getExternalFilesDirPath();
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            if(dirFile.canRead() && dirFile.canWrite()){
                storageType = 3;
            }

        }
        // A cached choice rebuilds its path each call rather than reusing dir.
        if(storageType == 1) {
            return getAppStoragePath();
        }else if(storageType == 2) {
            return getPublicAppDataPath();
        }else if(storageType == 3) {
            return getExternalFilesDirPath();
        }

        return dir;
    }

    public static String getAppStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getAppId() + "/";
    }

    public static String getPublicAppDataPath() {
        // DIRECTORY_DOCUMENTS exists only from KITKAT, so older versions use Downloads instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            return Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+ "/mitsu3maAppData/" + getAppId() + "/";
        }
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()+ "/mitsu3maAppData/" + getAppId() + "/";
    }

    /**
     アプリ毎の外部ディレクトリのパスを取得する
     @return パスがnullの場合は空文字列を、以外の場合はパス文字列を返す。
     */
    public static String getExternalFilesDirPath() {
        String retPath = "";

        if(AppUtils.appContext == null)return retPath;
        File[] dirs = ContextCompat.getExternalFilesDirs(AppUtils.appContext,null );
        // Index 0 is the primary storage volume. An entry is null when that volume is unavailable.
        if(dirs == null || dirs[0] == null) return retPath;

        retPath = dirs[0].getAbsolutePath() + "/";

        return retPath;
    }

    public static Float parseFloatOrDefault(String _value, Float _default) {
        Float _parsed;
        try {
            // Blank or malformed text yields _default, which may itself be null. Float.parseFloat
            // throws NullPointerException for a null string, and this catch does not cover that.
            _parsed = Float.parseFloat(_value);
        } catch (NumberFormatException e) {
            _parsed = _default;
        }
        return _parsed;
    }

    public static int parseIntOrDefault(String _value, int _default) {
        int _parsed;
        try {
            // Integer.parseInt reports a null string as NumberFormatException too, so null input
            // yields _default.
            _parsed = Integer.parseInt(_value);
        } catch (NumberFormatException e) {
            _parsed = _default;
        }
        return _parsed;
    }


    //対応するアプリが見つからない場合に備えて、メール送信のIntentを順に試す
    //メール送信に添付ファイルuriを入れる必要があれば、そのuriも送信する
    public static void sendMail(Activity activity, String address, String subject, String mailtext, Uri uri) {
        // Tries up to four intents in turn, each one only if the previous start found no handler.
        // The order is ACTION_VIEW with a mailto URI, ACTION_SENDTO with the same URI, ACTION_SEND
        // with subject and text extras, then ACTION_SEND typed message/rfc822 with EXTRA_EMAIL.
        // The last start is not guarded, so a missing handler there throws
        // ActivityNotFoundException to the caller.
        String typeNote = "text/plain";
        Intent _intent = new Intent();
        _intent.setType(typeNote);
        _intent.setAction(Intent.ACTION_VIEW);

        if(uri != null) {
            _intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        // subject and body are encoded, so characters such as & or # stay in them and do not cut
        // the query short.
        Uri _uri = Uri.parse("mailto:" + address
                + "?subject=" + Uri.encode(subject)
                + "&body=" + Uri.encode(mailtext));
        // Intent.setData clears the type set above, so this intent resolves on the mailto URI
        // alone.
        _intent.setData(_uri);

        try {
            activity.startActivity(_intent);
        } catch (android.content.ActivityNotFoundException e) {
            _intent.setType("text/plain");
            _intent.setAction(Intent.ACTION_SENDTO);
            if(uri != null) {
                _intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            _uri = Uri.parse("mailto:" + address
                    + "?subject=" + Uri.encode(subject)
                    + "&body=" + Uri.encode(mailtext));
            _intent.setData(_uri);
            try {
                activity.startActivity(_intent);
            } catch (android.content.ActivityNotFoundException ee) {
                String action = Intent.ACTION_SEND;
                Intent intent2 = new Intent(action);
                intent2.setType(typeNote);
                // Here the bare address, not a mailto URI, becomes the data.
                _uri = Uri.parse(address);
                intent2.setData(_uri);
                intent2.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent2.putExtra(Intent.EXTRA_TEXT, mailtext);
                if(uri != null) {
                    intent2.putExtra(Intent.EXTRA_STREAM, uri);
                }
                try {
                    activity.startActivity(intent2);
                } catch (android.content.ActivityNotFoundException eee) {
                    Intent intent3 = new Intent(action);
                    intent3.setType("message/rfc822");
                    String[] yourEmailAddressArray = new String[]{
                            address
                    };
                    intent3.putExtra(Intent.EXTRA_EMAIL, yourEmailAddressArray);
                    intent3.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent3.putExtra(Intent.EXTRA_TEXT, mailtext);
                    if(uri != null) {
                        intent3.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                    activity.startActivity(intent3);
                }
            }
        }
    }

    //アプリ名からシェア用のハッシュタグ文字列を作る
    public static String buildShareText(Context context){
        String titleOriginal = context.getString(R.string.app_name);

        // app_name is split at its first "_", so "A_B" yields "#A" and "#B". Without an
        // underscore, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        int space = titleOriginal.indexOf("_");
        String titleSplitSpace = "#" + titleOriginal.substring(0, space);

        String title = "#" + titleOriginal.substring(space+1);

        // A first part containing "Color" gets only the English tag. Otherwise the Japanese tags
        // and the fixed hashtag are added.
        if(titleSplitSpace.contains("Color")){//英語タイトル
            return titleSplitSpace + " " + title + " #Coloring";
        }
        return titleSplitSpace + " " + title + " #塗り絵 #ぬりえ #ColorNo33 #Coloring";
    }

}
