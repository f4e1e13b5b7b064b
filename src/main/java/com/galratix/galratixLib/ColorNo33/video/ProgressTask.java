/*
 * Shows a horizontal, non-cancelable progress dialog on the UI thread while a subclass's
 * doInBackground runs. updateProgress forwards a value through publishProgress, so it is delivered
 * to onProgressUpdate on the UI thread; the dialog's max is 100, so values act as percentages.
 * configureDialog runs after the defaults are set and before show, so subclasses can adjust the
 * dialog.
 */
package com.galratix.galratixLib.ColorNo33.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

public class ProgressTask extends AsyncTask<String, Integer, Long> {
    public ProgressDialog progressDialog;
    private Activity activity;
    private String message = "";

    public ProgressTask(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public void updateProgress(int progress) {
        this.publishProgress(progress);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDialog != null) {
            // Only the first published value is used, and updates that arrive while no dialog
            // exists are dropped.
            progressDialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onCancelled() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        configureDialog();
        progressDialog.show();
    }

    // Hook that subclasses override.
    public void configureDialog() {
    }

    // Implemented by subclasses.
    @Override
    protected Long doInBackground(String... params) {
        return Long.valueOf(0L);
    }
}
