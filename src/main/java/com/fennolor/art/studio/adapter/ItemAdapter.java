/*
 * Binds a list of StickerItem into rows of an image and a name, using a layout the caller
 * supplies, and forwards taps to an item-click listener. Setting a selected-listener adds one
 * extra trailing cell, drawn with the shop icon and the "more" label, and a tap on it reports
 * null. The highlight follows selectedPosition, which only setSelectedPosition changes, and shows
 * only while selection is on.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.model.StickerItem;

import java.io.InputStream;
import java.util.List;

/**
 * A strip of items (packs, frames or overlays) shown by their image and name. With selection on,
 * the tapped item is marked; with a selected-listener set, a last "more" cell reports it.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
    private final List<StickerItem> items;
    private final Context context;
    private final int itemLayout;
    private boolean showNames = true;
    private boolean selectable;
    private boolean clickable = true;
    /**
     * -1 means no item is highlighted.
     */
    private int selectedPosition = -1;
    private OnItemClickListener clickListener;
    private OnItemSelectedListener selectedListener;

    public interface OnItemClickListener {
        void onItemClick(StickerItem item, int position);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(StickerItem item);
    }

    public ItemAdapter(List<StickerItem> items, Context context, int itemLayout) {
        this.items = items;
        this.context = context;
        this.itemLayout = itemLayout;
    }

    public void setShowNames(boolean showNames) {
        this.showNames = showNames;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        selectedListener = listener;
        // The item count depends on whether this listener is set, so every row is rebound.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, 5 items with a selected-listener give 6 cells, and the last one is at
        // position 5.
        return items.size() + (selectedListener != null ? 1 : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The extra cell sits at position items.size(), which exists only when a selected-listener
        // is set.
        final boolean more = position == items.size();
        StickerItem item = more ? null : items.get(position);
        holder.name.setVisibility(showNames ? View.VISIBLE : View.GONE);
        holder.name.setText(more ? context.getString(R.string.more) : item.getName());
        if (more) {
            holder.image.setImageResource(R.drawable.ic_shop);
        } else {
            holder.image.setImageBitmap(image(item));
        }
        holder.itemView.setSelected(selectable && position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's current position when the click happens, because the bound
                // position can be stale after inserts or removals. NO_POSITION means the row is
                // being removed.
                int clicked = holder.getAdapterPosition();
                if (clicked == RecyclerView.NO_POSITION) {
                    return;
                }
                if (more) {
                    selectedListener.onItemSelected(null);
                } else if (clickable && clickListener != null) {
                    clickListener.onItemClick(items.get(clicked), clicked);
                }
            }
        });
    }

    /** A resource item's drawable, a pack's preview, or an item's file. */
    private Bitmap image(StickerItem item) {
        // Type 0 or any non-zero resId uses the drawable. Otherwise the asset preview is tried,
        // and if opening or decoding it fails, the result is null rather than falling through to
        // the file.
        if (item.getType() == 0 || item.resId != 0) {
            return BitmapFactory.decodeResource(context.getResources(), item.resId);
        }
        if (item.getPreview() != null) {
            try (InputStream in = context.getAssets().open(item.getPreview())) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                return null;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Halves each dimension of the decoded file, keeping a quarter of the pixels, so
        // thumbnails stay small.
        options.inSampleSize = 2;
        return BitmapFactory.decodeFile(item.path, options);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imv_item_thumb);
            name = itemView.findViewById(R.id.txt_item_name);
        }
    }
}
