/*
 * Shows an array of drawable ids as square ImageViews built in code, and marks the selected one by
 * its background colour. The selected position is held here and moved by setSelected. A tap calls
 * setSelected before either listener, so both listeners already see getSelected() equal to the
 * tapped position. Both listeners are optional.
 */
package com.fennolor.art.studio.adapter;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

/**
 * A strip of drawable thumbnails with one selected item; an id of 0 ("none") shows the
 * placeholder. A tap selects the item, then reports the change and the click, in that order.
 */
public class SelectorAdapter extends RecyclerView.Adapter<SelectorAdapter.ViewHolder> {
    private final int[] thumbResIds;
    private final OnItemClickListener clickListener;
    private final int normalColorRes;
    private final int selectedColorRes;
    private final Drawable placeholder;
    private OnItemChangedListener changedListener;
    /**
     * Starts at 0, so the first thumbnail is selected until told otherwise.
     */
    private int selected;
    /** Items past this position are not free. */
    public int freeLimit;

    public interface OnItemChangedListener {
        void onItemChanged(int position);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public SelectorAdapter(int[] thumbResIds, OnItemClickListener clickListener, int normalColorRes,
                           int selectedColorRes, int freeLimit, Drawable placeholder) {
        this.thumbResIds = thumbResIds;
        this.clickListener = clickListener;
        this.normalColorRes = normalColorRes;
        this.selectedColorRes = selectedColorRes;
        this.freeLimit = freeLimit;
        this.placeholder = placeholder;
    }

    public void setOnItemChangedListener(OnItemChangedListener listener) {
        changedListener = listener;
    }

    public void setSelected(int position) {
        int old = selected;
        selected = position;
        // Only the old and new rows are rebound, which is what moves the highlight.
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    public int getSelected() {
        return selected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int size = (int) parent.getResources().getDimension(R.dimen.selector_thumb_size);
        ImageView image = new ImageView(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        // Margins and padding are raw pixels, not scaled for density. The padding leaves a band of
        // background colour around the image, and that band is how the selection shows.
        params.setMargins(4, 4, 4, 4);
        image.setLayoutParams(params);
        image.setPadding(6, 6, 6, 6);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ViewHolder(image);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ImageView image = (ImageView) holder.itemView;
        if (thumbResIds[position] == 0) {
            image.setImageDrawable(placeholder);
        } else {
            image.setImageResource(thumbResIds[position]);
        }
        // Colour resources are resolved through the view's context. The selected row uses
        // selectedColorRes, and every other row uses normalColorRes.
        image.setBackgroundColor(ContextCompat.getColor(image.getContext(), position == selected ? selectedColorRes : normalColorRes));
        image.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The adapter position is read at click time. NO_POSITION, for a row being
                // removed, is ignored.
                int clicked = holder.getAdapterPosition();
                if (clicked == RecyclerView.NO_POSITION) {
                    return;
                }
                setSelected(clicked);
                if (changedListener != null) {
                    changedListener.onItemChanged(clicked);
                }
                if (clickListener != null) {
                    clickListener.onItemClick(clicked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The array alone fixes the count; freeLimit does not change it.
        return thumbResIds.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(ImageView itemView) {
            super(itemView);
        }
    }
}
