/*
 * Binds each item, cast to HashTagCategory, into a TextView row that shows its name, and marks the
 * row at selectedPosition as selected. A tap only reports; the selection moves when the caller
 * calls setSelectedPosition, which redraws every row.
 */
package com.fennolor.art.studio.social.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.social.model.HashTagCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of hash-tag categories with one selected; a tap reports the category when a listener
 * is set.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private final Context context;
    /**
     * Holds the caller's list itself, not a copy; every element must be a HashTagCategory or
     * binding throws ClassCastException.
     */
    private List<?> items = new ArrayList<>();
    private CategoryClickListener clickListener;
    /**
     * Starts at 0, so the first category shows selected until set otherwise.
     */
    private int selectedPosition;

    public interface CategoryClickListener {
        void onCategorySelected(HashTagCategory category, int position);
    }

    public CategoryAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<?> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setClickListener(CategoryClickListener listener) {
        clickListener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item_category layout's root must be a TextView, since it is cast and kept as the
        // row's text.
        return new ViewHolder((TextView) LayoutInflater.from(context).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final HashTagCategory category = (HashTagCategory) items.get(position);
        holder.text.setText(category.name);
        holder.text.setSelected(position == selectedPosition);
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read at tap time, so it stays right after rows move; it is
                    // NO_POSITION (-1) when the row was removed and layout has not caught up.
                    clickListener.onCategorySelected(category, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}
