/*
 * Feeds a RecyclerView grid with thumbnails of GridItem figures, placed after two blank header
 * cells whose height is copied from the attached toolbar and tabs. Every conversion between list
 * index and adapter position adds or subtracts HEADER_COUNT, in removal, binding and the click
 * listeners. Each bind builds its thumbnail anew: it loads the figure by kind, then greys it and
 * lays the saved progress over it unless the name is listed as completed. Clicks hand the list
 * index to two hooks that do nothing here.
 */
package com.galratix.galratixLib.ColorNo33.galratixGridView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.FigureManager;
import com.galratix.galratixLib.ColorNo33.assetpack.AssetPackLoader;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorBoard;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletionStore;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.Zoom_view;

import java.io.File;
import java.util.List;

/**
 * Grid page adapter. The first two cells are empty headers as tall as the toolbar and tabs above
 * the grid, so the item at list index i sits at adapter position i + 2.
 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ViewHolder> {
    /**
     * Adapter positions below this are headers; getItemViewType marks them 0 and figure cells 1.
     */
    private static final int HEADER_COUNT = 2;
    private static final int THUMB_WIDTH = 240;
    private Context context;
    private int layoutId;
    /**
     * Held by reference, so removeItemAt also removes from the list the caller passed in.
     */
    private List<GridItem> items;
    private View toolbar;
    private View tabs;

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView2 imageView;

        ViewHolder(View itemView) {
            super(itemView);
            // A header holder wraps a plain View without this id, so its imageView stays null;
            // headers never get listeners or images.
            imageView = itemView.findViewById(R.id.imageView2);
        }
    }

    public ImageGridAdapter(Context context, int layoutId, List<GridItem> items) {
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }

    // ヘッダーの高さを決めるツールバーとタブ
    public void attachToolbar(View toolbar, View tabs) {
        this.toolbar = toolbar;
        this.tabs = tabs;
    }

    /**
     * Public, empty hooks a subclass can override; position is already a list index with the
     * headers removed.
     */
    public void onItemClick(View view, int position) {
    }

    public void onItemLongClick(View view, int position) {
    }

    /**
     * Takes a list index; removing item 0 notifies adapter position 2.
     */
    public void removeItemAt(int position) {
        items.remove(position);
        notifyItemRemoved(position + HEADER_COUNT);
    }

    // 進捗や完成状態が変わったときにサムネイルを作り直す
    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size() + HEADER_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return position < HEADER_COUNT ? 0 : 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View header = new View(context);
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return new ViewHolder(header);
        }
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives -1 while the holder is unbound, so after subtracting
                // the headers any such value is negative and the click is dropped.
                int position = holder.getAdapterPosition() - HEADER_COUNT;
                if (0 <= position) onItemClick(holder.imageView, position);
            }
        });
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition() - HEADER_COUNT;
                if (0 <= position) onItemLongClick(holder.imageView, position);
                // The long press is consumed even when dropped, so no ordinary click follows it.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position < HEADER_COUNT) {
            // The layouts' heights, which hold before the first layout has measured the views.
            int height = (toolbar == null ? 0 : toolbar.getLayoutParams().height) + (tabs == null ? 0 : tabs.getLayoutParams().height);
            holder.itemView.getLayoutParams().height = height;
            return;
        }
        GridItem item = items.get(position - HEADER_COUNT);
        // Both badge flags are set on every bind because holders are reused across figures.
        holder.imageView.isNew = FigureManager.isNew(item.name);
        holder.imageView.isVideo = FigureManager.isVideo(item.name);
        holder.imageView.setImageBitmap(loadThumbnail(item));
    }

    /**
     * A finished figure shows in colour; otherwise its grey base with the saved progress
     * (fig/<name>.png) drawn over it. Panel figures (-3) are drawn by ColorBoard with their
     * progress, open panels outlined.
     */
    private Bitmap loadThumbnail(GridItem item) {
        // Panel figures skip the grey-and-overlay path below; renderSvg is told whether the name
        // is in the completed set.
        if (item.kind == -3) {
            return ColorBoard.renderSvg(item.name + ".svg", context, true, THUMB_WIDTH, true,
                    CompletionStore.loadSvgCompleted().contains(item.name));
        }
        File fig = new File(AppUtils.getSaveDirectory() + "fig/" + item.name + ".png");
        Bitmap saved = fig.exists() ? BitmapFactory.decodeFile(fig.getAbsolutePath()) : null;
        Bitmap figure = loadFigure(item);
        // If the figure cannot be loaded, the raw progress image is returned unscaled, or null,
        // which leaves the cell empty.
        if (figure == null) return saved;
        Bitmap thumb = figure;
        if (!CompletionStore.loadCompleted().contains(item.name)) {
            thumb = Zoom_view.toGrayscale(figure);
            // The progress is drawn only when its size equals the figure's exactly, e.g. a 64x64
            // save over a 64x64 figure; any mismatch shows the bare grey base.
            if (saved != null && saved.getWidth() == thumb.getWidth() && saved.getHeight() == thumb.getHeight()) {
                new Canvas(thumb).drawBitmap(saved, 0, 0, null);
            }
        }
        // Nearest-neighbour scaling keeps every cell a sharp square.
        return Bitmap.createScaledBitmap(thumb, THUMB_WIDTH, THUMB_WIDTH * thumb.getHeight() / thumb.getWidth(), false);
    }

    private Bitmap loadFigure(GridItem item) {
        if (item.kind == -5) {
            return AssetPackLoader.loadBitmap(AssetPackLoader.resolveAbsPath("pixel/z_fig_" + item.name + ".png", "OnDemandPack_pixel", context));
        } else if (item.kind == -4) {
            Bitmap bmp = ColorBoard.loadStoredPng(item.name + ".png", context);
            // A missing stored PNG falls back to rendering the SVG at thumbnail width.
            if (bmp == null) {
                bmp = ColorBoard.renderSvg(item.name + ".svg", context, false, THUMB_WIDTH, false, true);
            }
            return bmp;
        } else if (item.kind == -1 || item.kind == -2) {
            return Zoom_view.loadFigureBitmap(item.kind, item.path, item.name);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without density scaling the bitmap keeps the resource's own pixel size, which the
        // saved-progress size check in loadThumbnail compares against.
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), item.kind, options);
    }

    // 透過部分を白で塗りつぶした画像を返す
    public static Bitmap flattenOnWhite(Bitmap src) {
        // The copy is always ARGB_8888 whatever src's config, and src itself is not changed.
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Filling white first makes transparent pixels of src come out white once it is drawn on
        // top.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(src, 0, 0, null);
        return result;
    }
}
