/*
 * Runs one-shot settings flows chosen by the "action" string extra of the launching intent: a
 * thanks page in a dialog, sharing the app, an info popup showing the app version, or importing
 * settings from a folder the user picks. Sharing ends the activity right after opening the
 * chooser, and the info popup ends it when closed. The thanks flow ends through onDialogDismissed
 * when the dialog reports dismissal. Importing takes several steps: showLoadFromOldFolder explains
 * the old storage path, openFolderPicker starts the picker, and onActivityResult passes the chosen
 * tree to importSettings, which finishes the activity.
 */
package com.galratix.galratixLib.ColorNo33.galratixSetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.files.ClipboardHelper;
import com.galratix.galratixLib.ColorNo33.files.FileTransfer;
import com.galratix.galratixLib.ColorNo33.dialog.DismissListener;
import com.galratix.galratixLib.ColorNo33.dialog.LicenseDialogFragment;
import com.galratix.galratixLib.ColorNo33.hint.HintPopup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class TraActivity extends FragmentActivity implements DismissListener {

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tra);
        activity = this;
        Intent intent = getIntent();
        // The extra must be present, because equals is called on it. An unrecognized value starts
        // no flow and leaves the activity open.
        String action = intent.getStringExtra("action");
        if (action.equals("actionThanks")) {
            showThanks();
        } else if (action.equals("actionShare")) {
            shareApp();
        } else if (action.equals("actionInfo")) {
            showInfoDialog();
        } else if (action.equals("loadFromOldFolder")) {
            showLoadFromOldFolder();
        }
    }

    private void showInfoDialog() {
        // The text reads "(label:versionName)", followed by a blank line and then the thanks
        // string.
        String info = "(" + getString(R.string.setting_info_version)
                + ":" + getAppVersion(this) + ")\n\n";
        info += getString(R.string.setting_thanks);
        new HintPopup(activity) {
            @Override
            public void onClosed() {
                super.onClosed();
                TraActivity.this.finish();
            }
        }.showMessage("4m", "left", info, R.id.rlRoot, R.id.rlRoot, 20, true, 100);
    }

    private void shareApp() {
        String subject = getString(R.string.app_name);
        String body = AppUtils.buildShareText(this);
        // The store link is added on its own line after the generated share text.
        body += "\n" + "https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_castle";

        ClipboardHelper clipboardHelper = new ClipboardHelper(activity);
        // The same text is also placed on the clipboard before the chooser opens.
        clipboardHelper.copyText(null, body);

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
        builder.setChooserTitle(getString(R.string.setting_share) + ":" + getString(R.string.app_name));
        builder.setSubject(subject);
        builder.setText(body);
        builder.setType("text/plain");
        builder.startChooser();
        // Finishing straight away does not cancel the chooser, which runs as its own activity.
        finish();
    }

    private void showThanks() {
        String uri = getThanksUri();
        LicenseDialogFragment licenseFragment = new LicenseDialogFragment();
        Bundle bundle = new Bundle();
        // The content URI of the rewritten page is passed under the "uri" key.
        bundle.putString("uri", uri);
        licenseFragment.setArguments(bundle);
        licenseFragment.show(getSupportFragmentManager(), DialogFragment.class.getSimpleName());
    }

    /**
     * Returns an empty string when the package manager cannot find this package.
     */
    public static String getAppVersion(Context context) {
        String appVersion = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            appVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    private void showLoadFromOldFolder() {
        // Closing the explanation opens the folder picker.
        new HintPopup(activity) {
            @Override
            public void onClosed() {
                super.onClosed();
                openFolderPicker();
            }
        }.showMessage("4m", "left", getString(R.string.setting_loadFromOldFolder_explain, AppUtils.getAppStoragePath()),
                R.id.rlRoot, R.id.rlRoot, 20, true, 100);
    }

    private void importSettings(Uri folderUri) {
        try {
            // Any exception from the restore shows the invalid-file toast instead of the success
            // toast, and the activity finishes either way.
            FileTransfer.restoreDocumentTree(this, folderUri);
            Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_invalidFile), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    private void openFolderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The initial URI only suggests where the picker opens.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, AppUtils.getPublicAppDataPath());
        // onActivityResult checks for 779 to recognize the result of this request.
        startActivityForResult(intent, 779);
    }

    @Override
    public void onDialogDismissed() {
        // Called when a dialog reports that it was dismissed, which ends the thanks flow.
        finish();
    }

    /**
     * Writes a copy of the thanks page with its links disabled and returns its content URI.
     */
    public String getThanksUri() {
        String uri;
        // This matches Locale.JAPAN exactly (ja_JP), so a default of plain ja, or any other
        // region, falls back to the English page.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            uri = "file:///android_asset/thanks-ja.html";
        } else {
            uri = "file:///android_asset/thanks.html";
        }

        String dstFile = uri.replace("file:///android_asset/", "")
                .replace(".html", "_noHttp.html");
        File file = new File(AppUtils.getExternalDataPath(this) + "/" + dstFile);

        InputStream istream = null;
        FileWriter fileWriter;
        try {
            fileWriter = new FileWriter(file);
            try {
                // The asset is opened by the same relative name, for example thanks.html.
                istream = getAssets().open(uri.replace("file:///android_asset/", ""));
                BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
                String line;
                while((line = reader.readLine()) != null) {
                    // Order matters here. This rewrite renames href in anchors and opens a FONT
                    // tag, which the next line closes. The later href= replacement catches any
                    // href left on other tags, and because hrefhoge= does not contain href=,
                    // nothing is rewritten twice.
                    line = line.replace("<a href=", "<FONT color=\"#eeeeee\"><a hrefhoge=");
                    line = line.replace("</a>", "</a></FONT>");
                    // Every occurrence of the pixabay address, in text or in an attribute, is
                    // replaced by a plain label.
                    line = line.replace("https://pixabay.com", "pixabay: ");
                    line = line.replace("href=", "hrefhoge=");
                    fileWriter.append(line);
                    fileWriter.append('\n');
                }
            } finally {
                try {
                    istream.close();
                    fileWriter.flush();
                    fileWriter.close();
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ex) {
        }

        // Write failures are ignored, so the content URI for the target path is returned in every
        // case. The authority must match a FileProvider declared as packageName.fileprovider.
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file).toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 779) {
            // Cancelled picks and results without a URI import nothing and end the screen too.
            if (resultCode == RESULT_OK && data.getData() != null) {
                importSettings(data.getData());
            } else {
                finish();
            }
        }
    }
}
