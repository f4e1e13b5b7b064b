/*
 * On a long click, and only while the preview's useLastClickedColor flag is set, opens a
 * multi-choice dialog of palette colors. Rows are labelled "0", "1" and so on, one per palette
 * entry, and colored by CheckableColorAdapter. ItemCheckListener records checks into the preview's
 * selectedColorIndices, and ConfirmClickListener updates this text view on OK. Both helpers reach
 * the preview and the text view through this object's fields.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class MultiSelectLongClick implements View.OnLongClickListener {
    final TextView textView;
    final Zoom_preview zoomPreview;

    MultiSelectLongClick(Zoom_preview zoom_preview, TextView textView) {
        this.zoomPreview = zoom_preview;
        this.textView = textView;
    }

    @Override
    public boolean onLongClick(View v) {
        if (this.zoomPreview.useLastClickedColor) {
            List<String> displayList = new ArrayList();
            for (int i = 0; i < this.zoomPreview.paletteColors.size(); i++) {
                displayList.add(String.valueOf(i));
            }
            // The selection starts empty each time the dialog opens, matching the rows, which also
            // start unchecked.
            if (this.zoomPreview.selectedColorIndices == null) {
                this.zoomPreview.selectedColorIndices = new HashSet();
            } else {
                this.zoomPreview.selectedColorIndices.clear();
            }
            CheckableColorAdapter adapter = new CheckableColorAdapter(this, this.zoomPreview.activity.getApplicationContext(), R.layout.alertdialog_custom_listitem_multi, displayList.toArray(new String[0]));
            // setAdapter gets a null click listener because the list view's item-click listener is
            // replaced below; Cancel just closes the dialog.
            AlertDialog dialog = new AlertDialog.Builder(this.zoomPreview.activity).setAdapter(adapter, null).setPositiveButton(this.zoomPreview.activity.getString(R.string.alertDialog_common_ok), new ConfirmClickListener(this)).setNegativeButton(this.zoomPreview.activity.getString(R.string.alertDialog_common_cancel), null).create();
            dialog.getListView().setItemsCanFocus(false);
            // Multiple choice is needed for getCheckedItemPositions in ItemCheckListener.
            dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            dialog.getListView().setOnItemClickListener(new ItemCheckListener(this, dialog));
            dialog.show();
        }
        // The long click is consumed even when the flag is off and no dialog appears.
        return true;
    }
}
