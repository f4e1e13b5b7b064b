/*
 * Shows two parallel lists, icon resource ids and labels, as RecyclerView rows, with row i reading
 * element i of both lists. Each view holder registers itself as its row's click listener and
 * forwards the click, with the row's current adapter position, to onItemClick.
 */
package com.galratix.galratixLib.ColorNo33.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;

import java.util.List;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
    private List<Integer> iconIds;
    private LayoutInflater inflater;
    private List<String> names;

    public ColorAdapter(Context context, List<Integer> iconIds, List<String> names) {
        this.inflater = LayoutInflater.from(context);
        this.iconIds = iconIds;
        this.names = names;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself;
        // passing the parent still lets the row's layout params resolve against it.
        return new ColorViewHolder(this.inflater.inflate(R.layout.horizontal_recyclerview_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        // The id is applied as a background resource, so it may name a drawable or a color
        // resource.
        holder.iconView.setBackgroundResource(this.iconIds.get(position));
        holder.nameView.setText(this.names.get(position));
    }

    @Override
    public int getItemCount() {
        // Item count comes from names, so a shorter iconIds list throws IndexOutOfBoundsException
        // on bind.
        return this.names.size();
    }

    // Click hook that subclasses override.
    public void onItemClick(View view, int position) {
        throw null;
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View iconView;
        TextView nameView;

        ColorViewHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.colorView);
            this.nameView = itemView.findViewById(R.id.tvAnimalName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or awaiting layout, and that value is passed on unchecked.
            ColorAdapter.this.onItemClick(view, getAdapterPosition());
        }
    }
}
