/*
 * Colors each row of the multi-select color list: row i gets the palette color at index i, or its
 * replacement from pickedColorMap when that map has an entry for it. The labels come from the
 * items array, which MultiSelectLongClick fills with index strings, so positions line up with
 * paletteColors.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;

class CheckableColorAdapter extends ArrayAdapter<String> {
    final MultiSelectLongClick listener;

    CheckableColorAdapter(MultiSelectLongClick listener, Context context, int resource, String[] items) {
        super(context, resource, items);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        int color = this.listener.zoomPreview.paletteColors.get(position).intValue();
        HashMap<Integer, Integer> colorMap = this.listener.zoomPreview.pickedColorMap;
        view.setBackgroundColor((colorMap == null || !colorMap.containsKey(Integer.valueOf(color))) ? color : this.listener.zoomPreview.pickedColorMap.get(Integer.valueOf(color)).intValue());
        return view;
    }
}
