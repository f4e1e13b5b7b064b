/*
 * Keeps the preview's selectedColorIndices in step with the dialog's check marks: each row click
 * looks up whether that row is now checked and adds or removes its index.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;

class ItemCheckListener implements AdapterView.OnItemClickListener {
    final AlertDialog dialog;
    final MultiSelectLongClick listener;

    ItemCheckListener(MultiSelectLongClick listener, AlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
        // Positions that were never checked may be absent from the array, so isChecked starts
        // false and a missing key counts as unchecked.
        SparseBooleanArray sparseBooleanArray = this.dialog.getListView().getCheckedItemPositions();
        boolean isChecked = false;
        for (int i = 0; i < sparseBooleanArray.size(); i++) {
            if (sparseBooleanArray.keyAt(i) == which) {
                isChecked = sparseBooleanArray.valueAt(i);
            }
        }
        // Adding only when absent and removing only when present keeps each index in the selection
        // at most once, however often a row is clicked.
        if (isChecked) {
            if (!this.listener.zoomPreview.selectedColorIndices.contains(Integer.valueOf(which))) {
                this.listener.zoomPreview.selectedColorIndices.add(Integer.valueOf(which));
            }
        } else if (this.listener.zoomPreview.selectedColorIndices.contains(Integer.valueOf(which))) {
            this.listener.zoomPreview.selectedColorIndices.remove(Integer.valueOf(which));
        }
    }
}
