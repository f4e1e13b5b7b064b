/*
 * Builds the settings screen from an XML preference resource and wires its entries to actions:
 * other activities, web pages, a mail draft, a figure restore, an ad-consent reset, and zip backup
 * and restore of save data through the system document picker. From API 11, onCreate commits a
 * SettingsFragment whose onCreate calls back into initPreferences; below that, initPreferences
 * runs directly. initPreferences loads the XML, registers a change listener that refreshes
 * summaries, and posts screenSetupTask, which polls until the preferences exist, then prunes
 * entries by mode and OS version and attaches click listeners. Picker results come back through
 * onActivityResult as request 777 for export and 778 for import.
 */
package com.galratix.galratixLib.ColorNo33.galratixSetting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.ads.ConsentManager;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.files.FileTransfer;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorBoard;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberFigures;
import com.galratix.galratixLib.ColorNo33.galratixManual.manual_list;
import com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling.Util_ActivityBilling;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SettingPrefActivity extends PreferenceActivity {
    
    // UIのリソース
    private PreferenceScreen manualScreen;
    /**
     * These entry references are filled in by screenSetupTask when it finds the preferences, so
     * they are only meaningful after that task has completed a run.
     */
    private PreferenceScreen noAdsScreen;
    private PreferenceScreen thanksScreen;
    private PreferenceScreen reviewScreen;
    private PreferenceScreen mailScreen;
    private PreferenceScreen shareScreen;
    private PreferenceScreen infoScreen;
    private PreferenceScreen privacyPolicyScreen;
    private PreferenceScreen restoreScreen;
    private PreferenceScreen loadFromOldFolderScreen;
    private PreferenceScreen resetAdsConsentScreen;
    private PreferenceScreen backupSaveScreen;
    private PreferenceScreen backupLoadScreen;
    //画面表示まわり
    private Handler handler = new Handler();
    /**
     * Set to this activity in initPreferences before screenSetupTask is posted; the task uses it
     * for the default shared preferences and for the ad-consent calls.
     */
    Context context;
    
    //ページ読み込みののち、遅れて走らせる処理
    private Runnable screenSetupTask = new Runnable() {
        // Uses findPreference("noads") as a readiness probe. Until the fragment has inflated its
        // preferences the lookup returns null and the task posts itself again; once the entry is
        // found, the whole setup runs in a single pass.
        @Override
        public void run() {
            noAdsScreen = (PreferenceScreen) findPreference("noads");
            // ここにある条件ですが、フラグメントが始めて表示されるときはsetupされていないため、
            // 正しく処理されず、ここへ再びやって来ることにより無限ループしそう。
            // ここでは、次の処理をスキップして改めて処理することにより、無限ループを回避しています。
            if (noAdsScreen == null) {
                // Retries every 100 ms with no retry limit; onPause removes a pending retry.
                handler.postDelayed(this, 100);
            } else {
                // Outside pixel mode, the panel-mode checkbox is dropped here only when panel mode
                // is enabled but cannot be toggled.
                if (!ColorBoard.isPixelMode(getApplicationContext())) {
                    //パネルモード
                    if (ColorBoard.isPanelModeEnabled(getApplicationContext())) {
                        if (!ColorBoard.canTogglePanelMode(getApplicationContext())){
                            //ひゅつようない
                            PreferenceCategory settingCategory = (PreferenceCategory) findPreference("category_setting");
                            CheckBoxPreference flagShowPanelMode = (CheckBoxPreference) findPreference("flagShowPanelMode");
                            if (settingCategory != null && flagShowPanelMode != null) {
                                settingCategory.removePreference(flagShowPanelMode);
                            }
                        }
                    }
                }
                //パネルモードを削除する
                if (ColorBoard.isPixelMode(getApplicationContext())) {
                    //ひゅつようない
                    PreferenceCategory settingCategory = (PreferenceCategory) findPreference("category_setting");
                    // This branch removes the panel checkbox in pixel mode and the pixel checkbox
                    // in any other mode, so at most one of the two mode checkboxes stays. The null
                    // checks skip removal when either the category or the checkbox is not found.
                    CheckBoxPreference flagShowPanelMode = (CheckBoxPreference) findPreference("flagShowPanelMode");
                    if (settingCategory != null && flagShowPanelMode != null) {
                        settingCategory.removePreference(flagShowPanelMode);
                    }
                } else {
                    //ひつようない
                    PreferenceCategory settingCategory = (PreferenceCategory) findPreference("category_setting");
                    CheckBoxPreference flagShowPixelMode = (CheckBoxPreference) findPreference("flagShowPixelMode");
                    if (settingCategory != null && flagShowPixelMode != null) {
                        settingCategory.removePreference(flagShowPixelMode);
                    }
                }
    
                //カラー基盤をシンプルにするモードを削除する
                if (!ColorBoard.isSimpleColorModeSupported("", getApplicationContext())){
                    //ひゅつようない
                    PreferenceCategory settingCategory = (PreferenceCategory) findPreference("category_setting");
                    // Drops the simple-colour checkbox whenever ColorBoard reports that mode as
                    // unsupported.
                    CheckBoxPreference useSimpleColorBoard = (CheckBoxPreference) findPreference("flagSimpleColorMode");
                    if (settingCategory != null && useSimpleColorBoard != null) {
                        settingCategory.removePreference(useSimpleColorBoard);
                    }
                }
                //マニュアルを削除する
                if (ColorBoard.isPixelMode(getApplicationContext())) {
                    // In pixel mode the whole manual category is detached from the root screen;
                    // otherwise its entry gets a listener that opens manual_list.
                    PreferenceScreen root = (PreferenceScreen) findPreference("preference_screen");
                    PreferenceCategory manualCategory = (PreferenceCategory) findPreference("category_manual");
                    if (root != null && manualCategory != null) {
                        root.removePreference(manualCategory);
                    }
                } else {
                    // Relies on the resource defining a "manual" preference whenever pixel mode is
                    // off, because the lookup result is used directly.
                    manualScreen = (PreferenceScreen) findPreference("manual");
                    manualScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent showIntent = new Intent(getApplication(), manual_list.class);
                            startActivity(showIntent);
                            return true;
                        }
                    });
                }
                //アプリ内課金の設定
                noAdsScreen = (PreferenceScreen) findPreference("noads");
                // Tapping starts Util_ActivityBilling. Returning true marks the click as handled,
                // so the preference performs no default action of its own; the other listeners
                // here return true for the same reason.
                noAdsScreen.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getApplication(), Util_ActivityBilling.class);
                        startActivity(intent);
                        return true;
                    }
                });
                //ここまでアプリ内課金
                
                //感謝を使う、に対してリスナーを設置する
                thanksScreen = (PreferenceScreen) findPreference("thanks");
                // The thanks, share, info and loadFromOldFolder entries all open TraActivity. They
                // differ only in the "action" extra it receives: actionThanks, actionShare,
                // actionInfo or loadFromOldFolder.
                thanksScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getApplication(), TraActivity.class);
                        intent.putExtra("action", "actionThanks");
                        startActivity(intent);
                        return true;
                    }
                });
                //レビューのリンクを飛ばせるようにする
                reviewScreen = (PreferenceScreen) findPreference("review");
                // Opens the review page through ACTION_VIEW; if no installed app handles the
                // intent, startActivity throws ActivityNotFoundException.
                reviewScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.colorapp"));
                        startActivity(intent);
                        return true;
                    }
                });
                //開発者にメールを飛ばすボタン
                mailScreen = (PreferenceScreen) findPreference("mail");
                // ACTION_SENDTO with a mailto URI lets only mail apps answer. The draft carries
                // the app name as its subject and an empty body.
                mailScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent();
                        // 送信アクションの指定
                        intent.setAction(Intent.ACTION_SENDTO);
                        // データの設定（送信先の設定）
                        intent.setData(Uri.parse("mailto:support@example.com"));
                        // 件名の設定
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        // 本文の設定
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        // Activityの実行
                        startActivity(intent);
                        return true;
                    }
                });
                //共有ボタンを設置する
                shareScreen = (PreferenceScreen) findPreference("share");
                shareScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getApplication(), TraActivity.class);
                        intent.putExtra("action", "actionShare");
                        startActivity(intent);
                        return true;
                    }
                });
                //「情報」スクリーンのリンク
                infoScreen = (PreferenceScreen) findPreference("info");
                infoScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getApplication(), TraActivity.class);
                        intent.putExtra("action", "actionInfo");
                        startActivity(intent);
                        return true;
                    }
                });
                //「プライバシーポリシー」スクリーンのリンク
                privacyPolicyScreen = (PreferenceScreen) findPreference("privacyPolicy");
                // Like the review entry, this hands a web address to whatever app handles
                // ACTION_VIEW.
                privacyPolicyScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://policy.example/privacy-policy"));
                        startActivity(intent);
                        return true;
                    }
                });
                //「お気に入りを復元」
                restoreScreen = (PreferenceScreen) findPreference("restore");
                // Calls collectFinishedFigures with false and then shows the OK toast straight
                // away; the toast does not depend on what that call did.
                restoreScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ColorByNumberFigures.collectFinishedFigures(getApplicationContext(), false);
                        Toast.makeText(getApplicationContext(), getString(R.string.alertDialog_common_ok), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
                //「旧ファイルから読み込み」
                loadFromOldFolderScreen = (PreferenceScreen) findPreference("loadFromOldFolder");
                loadFromOldFolderScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getApplication(), TraActivity.class);
                        intent.putExtra("action", "loadFromOldFolder");
                        startActivity(intent);
                        return true;
                    }
                });
                //// OSバージョンに応じてボタンを表示・非表示
                PreferenceCategory restoreCategory = (PreferenceCategory) findPreference("restoreCategory");
                // 11以上は、再読込を促すボタンのみ表示
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    
                    // From API 30 the restore entry is always hidden. The old-folder import is
                    // offered only while the directory at AppUtils.getAppStoragePath() still
                    // exists.
                    File file = new File(AppUtils.getAppStoragePath());
                    // 存在しなければ、それを促すボタンを削除
                    if (!file.exists()) {
                        restoreCategory.removePreference(loadFromOldFolderScreen);
                    }
                    // 復元は表示しない
                    restoreCategory.removePreference(restoreScreen);
    
                } else {
                    // 10以下は、従来どおりの「復元」ボタンを表示
                    restoreCategory.removePreference(loadFromOldFolderScreen);
    
                    // On API 29 and below the old-folder import is always hidden; restore stays
                    // visible except in pixel mode.
                    if (ColorBoard.isPixelMode(getApplicationContext())) {
                        restoreCategory.removePreference( restoreScreen);
                    }
                }
                // プライバシー選択ボタン
                SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
                // When the isNoAds flag is true in the default preferences, the consent-reset
                // entry is removed; otherwise the stored consent status decides.
                boolean isNoAds = defaultPref.getBoolean("isNoAds",false);
                if(isNoAds) {
                    resetAdsConsentScreen = (PreferenceScreen) findPreference("resetAdsConsent");
                    PreferenceCategory categoryPrivacyPage = (PreferenceCategory) findPreference("categoryPrivacy");
                    categoryPrivacyPage.removePreference( resetAdsConsentScreen);
                } else {
                    // An UNKNOWN status removes the reset entry. NON_PERSONALIZED, PERSONALIZED
                    // and any other status keep the entry and attach the reset listener.
                    switch (ConsentInformation.getInstance(context).getConsentStatus()) {
                        case UNKNOWN:
                            resetAdsConsentScreen = (PreferenceScreen) findPreference("resetAdsConsent");
                            PreferenceCategory categoryPrivacyPage = (PreferenceCategory) findPreference("categoryPrivacy");
                            categoryPrivacyPage.removePreference( resetAdsConsentScreen);
                            break;
                        case NON_PERSONALIZED:
                        case PERSONALIZED:
                        default:
                            resetAdsConsentScreen = (PreferenceScreen) findPreference("resetAdsConsent");
                            resetAdsConsentScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    ConsentInformation consentInformation = ConsentInformation.getInstance(context);
                                    // Sets the stored status back to UNKNOWN first, then has a new
                                    // ConsentManager request consent.
                                    consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);
                                    ConsentManager consentManager = new ConsentManager(context);
                                    consentManager.requestConsent();
                                    return true;
                                }
                            });
                            break;
                    }
                }
                // バックアップ機能
                backupSaveScreen = (PreferenceScreen) findPreference("backupSave");
                // Both backup entries open the document picker. The chosen URI arrives in
                // onActivityResult under request code 777 for saving and 778 for loading.
                backupSaveScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        chooseExportFile();
                        return true;
                    }
                });
                backupLoadScreen = (PreferenceScreen) findPreference("backupLoad");
                backupLoadScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        chooseImportFile();
                        return true;
                    }
                });
    
                // サマリーを更新
                refreshSummaries();
            }
        }
    };
    
    
    /*
    local
     */
    //preference
    private SharedPreferences prefs;
    /**
     * Held in a field because SharedPreferences keeps registered change listeners only weakly; an
     * anonymous listener with no other reference could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
    
    /**
     * From API 11 this must run after the fragment exists, because addPreferencesFromResource and
     * findPreference both route through it; SettingsFragment.onCreate calls it at that point.
     */
    private void initPreferences() {
        context = this;
        // 設定用のリソースを設定
        addPreferencesFromResource(R.xml.preference);
        
        // 設定の保存をする
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // 設定変更リスナを設定
        prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // サマリーを更新
                refreshSummaries();
            }
        };
        
        // Every preference change, whatever its key, leads to refreshSummaries.
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
        
        // ボタンなどの設定をする
        scheduleScreenSetup();
    }
    
    
    /**
     * Cancels any pending setup before posting a fresh one, so repeated calls leave at most one
     * run queued. The zero delay still defers the run to a later turn of the main message loop.
     */
    private void scheduleScreenSetup() {
        // うまく設定されていないときは繰り返し、設定されたら止める必要があります。
        handler.removeCallbacks(screenSetupTask);
        handler.postDelayed(screenSetupTask, 0);
    }
    
    /**
     * Uses the silentPauseTimeSecAudio entry both as the readiness probe and as the summary
     * target. Once it is found, the summary shows the stored text; a saved "30", for example,
     * appears as "30" under the title.
     */
    private Runnable summaryTask = new Runnable() {
        @Override
        public void run() {
            
            EditTextPreference silentPause = (EditTextPreference) findPreference("silentPauseTimeSecAudio");
            // ここにある条件ですが、フラグメントが始めて表示されるときはsetupされていないため、
            // 正しく処理されず、ここへ再びやって来ることにより無限ループしそう。
            // ここでは、次の処理をスキップして改めて処理することにより、無限ループを回避しています。
            if (silentPause == null) {
                // Retries every 100 ms until the entry exists, in the same way as screenSetupTask.
                handler.postDelayed(this, 100);
            } else {
                //サイレントモードのサマリーを云々する
                silentPause.setSummary(silentPause.getText());
            }
        }
    };
    /**
     * Called by the change listener and at the end of screen setup. Removing the pending task
     * first merges rapid changes into one summary update; beforeSummaryUpdate has an empty body.
     */
    private void refreshSummaries() {
        
        beforeSummaryUpdate();
        
        
        // うまく設定されていないときは繰り返し、設定されたら止める必要があります。
        handler.removeCallbacks(summaryTask);
        handler.postDelayed(summaryTask, 0);
        
    }
    private void beforeSummaryUpdate() {}
    
    
    
    /*
    export and import files
     */
    private void importSettings(Uri uri) {
        // Maps the archive keys comp, fig, order and user to the folders of the same names that
        // exportSettings zips. Paths are joined by plain concatenation, so getSaveDirectory() has
        // to end with a separator for the folders to land inside it.
        final String imagePath = AppUtils.getSaveDirectory();
        
        Map<String, String> pathDatas = new HashMap<>();
        pathDatas.put("comp", imagePath + "comp");
        pathDatas.put("fig", imagePath + "fig");
        pathDatas.put("order", imagePath + "order");
        pathDatas.put("user", imagePath + "user");
        
        
        try {
            // Any exception from the transfer skips the success toast and shows the invalid-file
            // toast instead.
            FileTransfer.unzipWithReplacements(this, uri, pathDatas);
            Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_invalidFile), Toast.LENGTH_SHORT).show();
            return;
        }
    }
    
    /**
     * Asks the system picker for a file of any type, starting at the public app-data location; the
     * result returns under request code 778.
     */
    private void chooseImportFile() {
        // SAFを使って他アプリからファイルを選択
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // SAFを使って掘ってほしいURI
        intent.putExtra(  DocumentsContract.EXTRA_INITIAL_URI , AppUtils.getPublicAppDataPath());
        startActivityForResult(intent, 778);
    }
    /**
     * Collects the comp, fig, order and user entries under the save directory. It passes them,
     * together with appDataPath, to FileTransfer.zipFilesToUri, which writes to the document the
     * user created.
     */
    private void exportSettings(Uri uri) {
        // アクセスするファイルを用意する (appData/*)
        List<File> files = new ArrayList<>();
        
        String appDataPath = AppUtils.getSaveDirectory();
        files.add(new File(appDataPath + "comp"));
        files.add(new File(appDataPath + "fig"));
        files.add(new File(appDataPath + "order"));
        files.add(new File(appDataPath + "user"));
        OutputStream outputStream = null;
        try {
            // uriからストリームに書き込む
            outputStream = getContentResolver().openOutputStream(uri);
            FileTransfer.zipFilesToUri(this, appDataPath, files , uri);
        } catch (Exception e) {
            // Export errors are logged and the user is told the chosen file cannot be used.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_invalidFile), Toast.LENGTH_SHORT).show();
        } finally {
            try {
                if (outputStream != null) {
                    // The finally block runs on success and on failure; an error from close is
                    // ignored so it cannot replace the outcome reported above.
                    outputStream.close();
                }
            } catch (Exception ignored) { }
        }
    }
    
    private void chooseExportFile() {
        
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // Suggests a name of the form year-month-day_backup_<app name>.zip. Calendar.MONTH counts
        // from 0, so the +1 turns index 0 into month 1. %02d then pads it to "01" and a day of 5
        // to "05", and Locale.US keeps the digits ASCII.
        String fileName = String.format(Locale.US, "%04d-%02d-%02d_backup_" + getString(R.string.app_name)+ ".zip",
                                        calendar.get(Calendar.YEAR),
                                        calendar.get(Calendar.MONTH) + 1,
                                        calendar.get(Calendar.DAY_OF_MONTH));
        
        // SAFを使って他アプリからファイルを選択
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
    
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
    
        // SAFを使って掘ってほしいURI
        intent.putExtra(  DocumentsContract.EXTRA_INITIAL_URI , AppUtils.getPublicAppDataPath());
        // Request code 777 marks this as the export in onActivityResult.
        startActivityForResult(intent, 777);
    }
    
    //以下、SDKによる画面差分を制御する サポート外はレアだよ
    @SuppressWarnings("deprecation")
    public void addPreferencesFromResource(int preferencesResId) {
        // Below API 11 the resource loads straight into the activity. From 11 it loads into the
        // existing fragment; if there is none yet, one is created and committed instead, and the
        // resource is loaded later when that fragment's onCreate calls initPreferences again.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
            super.addPreferencesFromResource(preferencesResId);
        } else {
            if (fragment!=null)
                fragment.addPreferencesFromResource(preferencesResId);
            else {
                fragment=new SettingsFragment();
                getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
            }
        }
    }
    
    @SuppressWarnings("deprecation")
    public Preference findPreference(CharSequence key) {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
            return super.findPreference(key);
        // From API 11, lookups go to the static activeFragment, which the latest
        // SettingsFragment.onCreate assigned.
        return activeFragment.findPreference(key);
    }
    
    // ターゲットSDK 11以上対応版
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Registers itself as activeFragment before calling initPreferences, because
         * initPreferences and the tasks it posts reach preferences through that field.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activeFragment=this;
            SettingPrefActivity parent=(SettingPrefActivity) getActivity();
            parent.initPreferences();
        }
    }
    
    /**
     * The fragment this activity committed; addPreferencesFromResource loads into it once it is
     * set.
     */
    SettingsFragment fragment;
    /**
     * Static, so this one field is shared by every instance of the activity; each
     * SettingsFragment.onCreate overwrites it.
     */
    public static SettingsFragment activeFragment;
    
    
    //活動開始時に呼び出すメソッドである
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both paths end in initPreferences: directly below API 11, or from
        // SettingsFragment.onCreate after the committed transaction runs.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
            initPreferences();
        } else {
            fragment=new SettingsFragment();
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a non-OK result and nothing happens; an OK result without a
        // URI is ignored as well.
        if (resultCode != Activity.RESULT_OK) { return; }
        switch (requestCode) {
            case 777:
                if (data.getData() != null) {
                    exportSettings(data.getData());
                }
                break;
            case 778:
                if (data.getData() != null) {
                    importSettings(data.getData());
                }
                break;
            default:
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        
        // handlerの停止
        super.onPause();
        // Removes both polling tasks so they do not keep retrying or touch the screen while the
        // activity is paused.
        handler.removeCallbacks(summaryTask);
        handler.removeCallbacks(screenSetupTask);
    }
}
