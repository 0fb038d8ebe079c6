/*
 * Binds shop packs into rows from a layout the caller supplies, each with a preview decoded from
 * the app's assets, a name, an action button and a delete button. A tap on the row or on the
 * action button runs the same handler, which may move a single highlighted row and then reports
 * the item to the click listener. The delete button only reports to the delete listener. The bind
 * listener runs last for each row and can adjust the holder.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.model.StickerItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Rows of the shop: a pack's preview and name with its action button, and a delete button where
 * deleting is on. The caller sets the action's label in its bind listener.
 */
public class StickerShopAdapter extends RecyclerView.Adapter<StickerShopAdapter.ViewHolder> {
    /**
     * Not final, because setItems replaces it. removeItem changes this same list object, so the
     * caller's list loses the entry too.
     */
    private List<StickerItem> items;
    private final Context context;
    private final int itemLayout;
    private boolean deleteEnabled;
    private boolean selectionEnabled;
    /**
     * -1 means no row is highlighted. It changes only through taps while selection is enabled.
     */
    private int selectedPosition = -1;
    private OnDeleteListener deleteListener;
    private OnItemClickListener clickListener;
    private OnBindListener bindListener;

    public interface OnDeleteListener {
        void onDelete(StickerItem item, int pos);
    }

    public interface OnItemClickListener {
        void onItemClick(StickerItem item, int pos);
    }

    public interface OnBindListener {
        void onBind(StickerItem item, ViewHolder holder);
    }

    public StickerShopAdapter(List<StickerItem> items, Context context, int itemLayout) {
        this.items = items;
        this.context = context;
        this.itemLayout = itemLayout;
    }

    public void setDeleteEnabled(boolean deleteEnabled) {
        this.deleteEnabled = deleteEnabled;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        deleteListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnBindListener(OnBindListener listener) {
        bindListener = listener;
    }

    public void setItems(List<StickerItem> items) {
        // Only swaps the reference; no notify call is made here.
        this.items = items;
    }

    public void removeItem(int position) {
        // Removing the entry and then notifying by position lets the RecyclerView animate just
        // that row. For example, removing position 2 of 5 moves the rows that were at 3 and 4 down
        // by one.
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        StickerItem item = items.get(position);
        holder.name.setText(item.getName());
        // When the asset cannot be opened, the row shows the no_pattern_frame drawable instead.
        try (InputStream in = context.getAssets().open(item.getPreview())) {
            holder.preview.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException | NullPointerException e) {
            holder.preview.setImageResource(R.drawable.no_pattern_frame);
        }
        holder.itemView.setSelected(selectionEnabled && position == selectedPosition);
        holder.delete.setVisibility(deleteEnabled ? View.VISIBLE : View.GONE);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                if (selectionEnabled) {
                    selectedPosition = pos;
                    // Every row is rebound so the row that was highlighted before loses its
                    // selected state.
                    notifyDataSetChanged();
                }
                if (clickListener != null) {
                    clickListener.onItemClick(items.get(pos), pos);
                }
            }
        };
        holder.itemView.setOnClickListener(click);
        holder.action.setOnClickListener(click);
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // The adapter does not remove the row itself. The delete listener decides, for
                // example by calling removeItem with the same position.
                if (pos != RecyclerView.NO_POSITION && deleteListener != null) {
                    deleteListener.onDelete(items.get(pos), pos);
                }
            }
        });
        // Runs after the default binding, so whatever it sets on the holder, such as the action
        // label, is what shows.
        if (bindListener != null) {
            bindListener.onBind(item, holder);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView preview;
        final TextView name;
        final Button action;
        final View delete;

        ViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.imv_item_sticker_shop_preview);
            name = itemView.findViewById(R.id.txt_item_sticker_shop_name);
            action = itemView.findViewById(R.id.btn_item_sticker_shop_action);
            delete = itemView.findViewById(R.id.imb_item_sticker_shop_delete);
        }

        /**
         * The holder's fields are package-private, so code outside this package reaches the action
         * button through this getter.
         */
        public Button getActionButton() {
            return action;
        }
    }
}
