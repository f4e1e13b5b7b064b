/*
 * Handles the OK button of the color-selection dialog: when at least one color index is selected,
 * it gives the shared text view the "tra" color background and the checked label; with none
 * selected the view is left as it was. The dialog is dismissed either way.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;

import com.galratix.ColorNo33_castle.R;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final MultiSelectLongClick listener;

    ConfirmClickListener(MultiSelectLongClick listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.listener.zoomPreview.selectedColorIndices.size() > 0) {
            this.listener.textView.setBackgroundColor(ContextCompat.getColor(this.listener.zoomPreview.activity.getApplicationContext(), R.color.tra));
            this.listener.textView.setText(this.listener.zoomPreview.activity.getString(R.string.alertDialog_common_checked));
        }
        dialog.dismiss();
    }
}
