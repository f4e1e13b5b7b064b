/*
 * Binds ManualItem objects to list rows, each row showing the item's bitmap and title. getView
 * inflates the row layout only when the list offers no recycled view. It keeps the row's two child
 * views in a ManualViewHolder stored as the view's tag, so later calls on a recycled row reuse
 * them instead of searching the layout again.
 */
package com.galratix.galratixLib.ColorNo33.galratixManual;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;

import java.util.List;

/*
リストビューに表示するアイテムのアダプターです。
 */

public class ManualAdapter extends ArrayAdapter<ManualItem> {
    private LayoutInflater inflater;

    static class ManualViewHolder {
        TextView title;
        ImageView image;
    }

    public ManualAdapter(Context context, List<ManualItem> items) {
        // Resource id 0 is passed because getView inflates its own row layout and never relies on
        // the ArrayAdapter default.
        super(context, 0, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ManualItem item = getItem(position);
        ManualViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_list_item_with_fig, null);

            holder = new ManualViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.txt);
            holder.image = (ImageView) convertView.findViewById(R.id.item_image);

            convertView.setTag(holder);

        } else {
            holder = (ManualViewHolder) convertView.getTag();
        }

        holder.image.setImageBitmap(item.getImage());
        holder.title.setText(item.getTitle());

        return convertView;
    }
}
