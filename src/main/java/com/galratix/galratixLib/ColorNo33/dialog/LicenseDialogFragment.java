/*
 * Shows license text in a web view inside an alert dialog, loading the address passed in the "uri"
 * argument. When the dialog closes, the host activity, which must implement DismissListener, is
 * told.
 */
package com.galratix.galratixLib.ColorNo33.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import com.galratix.ColorNo33_castle.R;

/**
 *  ライセンス表示用
 */
public class LicenseDialogFragment extends DialogFragment {

    /**
     * Cached so that a repeated onCreateDialog call returns the same dialog instead of inflating
     * and loading the page again.
     */
    private Dialog dialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //多重生成防止
        if(dialog != null){
            return dialog;
        }

        View linearLayout = View.inflate(getActivity(), R.layout.dialog_license, null);

        WebView webView = (WebView) linearLayout.findViewById(R.id.web);
        // The caller must put a "uri" string into the fragment arguments before showing it.
        webView.loadUrl(getArguments().getString("uri"));

        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.license))
                .setView(linearLayout)
                .create();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(getActivity() != null) {
            ((DismissListener)getActivity()).onDialogDismissed();
        }
    }
}
