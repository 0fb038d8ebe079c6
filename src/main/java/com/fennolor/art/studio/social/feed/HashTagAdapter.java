/*
 * The layout given to the constructor decides how each row looks, and its root must be a TextView.
 * setItems keeps the caller's list and redraws all rows; items may be any objects, as each is
 * turned into text with String.valueOf.
 */
package com.fennolor.art.studio.social.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of hash tags shown with '#'; a tap reports the tag without it.
 */
public class HashTagAdapter extends RecyclerView.Adapter<HashTagAdapter.ViewHolder> {
    private final int itemLayout;
    /**
     * Starts empty so getItemCount is 0 before setItems; afterwards it is the caller's own list,
     * not a copy.
     */
    private List<?> items = new ArrayList<>();
    private HashTagClickListener clickListener;

    public interface HashTagClickListener {
        void onHashTagClick(String item);
    }

    public HashTagAdapter(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    public void setItems(List<?> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setClickListener(HashTagClickListener listener) {
        clickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A null item becomes the text "null", shown as "#null" and reported as "null".
        final String tag = String.valueOf(items.get(position));
        holder.text.setText("#" + tag);
        // The tag is captured at bind time, so a tap reports the text this row was last bound
        // with.
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onHashTagClick(tag);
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
