/*
 * Builds the editor's frame list and a list of colour swatches, tracks the selected index, and
 * decodes the chosen frame into the public bitmap field before calling the listener. init must run
 * before any select call, because it creates the adapter that select notifies. The three select
 * methods search the list init built and do nothing when no entry matches. Picking the colour
 * frame switches the visible container to the swatches; a swatch tap then draws a square frame in
 * that colour and reports it with id COLOR.
 */
package com.fennolor.art.studio.adapter.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.DataCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor's frame list: no frame, a plain colour frame (its colours in a second list), the
 * built-in "_default_frame" frames and the frames of the downloaded frame packs. A pick is loaded
 * and reported through onPatternLoaded; no frame reports a null bitmap.
 */
public class PatternPicker {
    public static final String DEFAULT_PACK = "_default_frame";
    public static final int[] DEFAULT_FRAMES = {R.drawable.default_frame_1, R.drawable.default_frame_2, R.drawable.default_frame_3};
    /**
     * Swatch colours for the plain colour frame, listed in the order they appear.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, 0xFFE91E63, 0xFFFFC107, 0xFF4CAF50, 0xFF2196F3};
    /**
     * Index of the no-frame entry, which init always puts first.
     */
    private static final int NONE = 0;
    /**
     * The id reported with a drawn colour frame. It equals the colour frame's index when init was
     * called with withColors.
     */
    private static final int COLOR = 1;

    private final Context context;
    private final Listener listener;
    private final LinearLayout patternContainer;
    private final LinearLayout colorContainer;
    private final RecyclerView colorList;
    private final List<StickerItem> frames = new ArrayList<>();
    private int textColor;
    private int accentColor;
    /**
     * -1 until something is picked, so nothing is highlighted.
     */
    private int selected = -1;
    /** The frame loaded last. */
    public Bitmap bitmap;
    public RecyclerView.Adapter<Holder> adapter;

    public interface Listener {
        void onPatternLoaded(int id, Bitmap bitmap);

        void onColorPicked(int color);

        void onClosed();

        void onBitmapPicked(Bitmap bitmap);
    }

    public PatternPicker(Context context, Listener listener, LinearLayout patternContainer, LinearLayout colorContainer,
                         RecyclerView colorList, int textColor, int accentColor) {
        this.context = context;
        this.listener = listener;
        this.patternContainer = patternContainer;
        this.colorContainer = colorContainer;
        this.colorList = colorList;
        this.textColor = textColor;
        this.accentColor = accentColor;
    }

    /** Builds the lists; withColors offers the plain colour frame. */
    public void init(Context context, int textColor, int accentColor, boolean withColors) {
        this.textColor = textColor;
        this.accentColor = accentColor;
        // Clearing first means a repeated init rebuilds the list instead of appending to it.
        frames.clear();
        // The order matters. No frame is at index 0 and the colour frame at 1 when requested. The
        // three built-in frames follow at indices 2 to 4 with the colour frame, or 1 to 3 without
        // it, and then every frame of each downloaded pack.
        frames.add(new StickerItem(0, context.getString(R.string.no_frame), null, R.drawable.no_pattern_frame));
        if (withColors) {
            frames.add(new StickerItem(0, context.getString(R.string.color_frame), null, R.drawable.color_frame));
        }
        for (int i = 0; i < DEFAULT_FRAMES.length; i++) {
            frames.add(new StickerItem(0, DEFAULT_PACK, null, DEFAULT_FRAMES[i]));
        }
        if (DataCache.packData != null) {
            for (StickerItem pack : DataCache.packData.getFramePacks()) {
                if (pack.isDownloaded()) {
                    for (StickerItem frame : pack.getItems(context, true)) {
                        // Downloaded frames get type 2, resId 0 and their pack's name. Several
                        // entries therefore share a name, and selectPattern by name finds the
                        // pack's first one.
                        frames.add(new StickerItem(2, pack.getName(), frame.path, 0));
                    }
                }
            }
        }
        adapter = new ItemListAdapter();
        colorList.setAdapter(new ColorListAdapter());
    }

    /** A built-in frame by its index in its pack. */
    public void selectFrame(String pack, int index) {
        for (int i = 0; i < frames.size(); i++) {
            // The index is clamped to the built-in range: for example, 5 becomes 2 and -3 becomes
            // 0. The first entry with that drawable wins.
            if (frames.get(i).resId == DEFAULT_FRAMES[Math.max(0, Math.min(index, DEFAULT_FRAMES.length - 1))]) {
                select(i);
                return;
            }
        }
    }

    /** The first frame of a downloaded pack, or the frame file at that path. */
    public void selectPattern(String packOrPath) {
        for (int i = 0; i < frames.size(); i++) {
            StickerItem frame = frames.get(i);
            // Only downloaded entries are considered, matching either the pack name or the exact
            // file path.
            if (frame.getType() == 2 && (packOrPath.equals(frame.getName()) || packOrPath.equals(frame.path))) {
                select(i);
                return;
            }
        }
    }

    /** The built-in frame at index, or at fallback when index is negative. */
    public void selectDefault(int index, int fallback) {
        // For example, index -1 with fallback 2 selects default_frame_3.
        selectFrame(DEFAULT_PACK, index < 0 ? fallback : index);
    }

    private void select(int position) {
        int old = selected;
        selected = position;
        // Rebinds the old and new rows so the highlight and the name colour move.
        adapter.notifyItemChanged(old);
        adapter.notifyItemChanged(position);
        StickerItem frame = frames.get(position);
        if (position == NONE) {
            bitmap = null;
        } else if (frame.resId == R.drawable.color_frame) {
            patternContainer.setVisibility(View.INVISIBLE);
            colorContainer.setVisibility(View.VISIBLE);
            return;
        } else if (frame.getType() == 0) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), frame.resId);
        } else {
            // A path that is not an existing file gives a null bitmap, which is reported the same
            // way as no frame.
            bitmap = new File(frame.path).isFile() ? BitmapFactory.decodeFile(frame.path) : null;
        }
        listener.onPatternLoaded(position, bitmap);
    }

    /** A frame of the colour: a border an eighth of the shorter side wide. */
    private void pickColor(int color) {
        // The 150-pixel stroke is centred on the square's edges, so 75 pixels of it fall inside
        // the 600-pixel bitmap on each side; 75/600 is the eighth.
        bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(150);
        new Canvas(bitmap).drawRect(0, 0, 600, 600, paint);
        // The colour is reported before the frame, so the listener already has the colour when the
        // bitmap arrives.
        listener.onColorPicked(color);
        listener.onPatternLoaded(COLOR, bitmap);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imv_item_thumb);
            name = itemView.findViewById(R.id.txt_item_name);
        }
    }

    private Holder holder(ViewGroup parent) {
        return new Holder(android.view.LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overlay_pattern, parent, false));
    }

    private class ItemListAdapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return holder(parent);
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            StickerItem frame = frames.get(position);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Thumbnails decode at half width and height. Only select decodes the full-size frame.
            options.inSampleSize = 2;
            holder.image.setImageBitmap(frame.getType() == 0 ? BitmapFactory.decodeResource(context.getResources(), frame.resId, options)
                    : BitmapFactory.decodeFile(frame.path, options));
            holder.name.setText(frame.getName());
            // The selected entry's name uses accentColor and the rest use textColor, as set by the
            // constructor or the last init.
            holder.name.setTextColor(position == selected ? accentColor : textColor);
            holder.itemView.setSelected(position == selected);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        select(holder.getAdapterPosition());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return frames.size();
        }
    }

    private class ColorListAdapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return holder(parent);
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            // Each swatch is a flat ColorDrawable, and the name view is hidden because swatches
            // have no label.
            holder.image.setImageDrawable(new android.graphics.drawable.ColorDrawable(COLORS[position]));
            holder.name.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickColor(COLORS[holder.getAdapterPosition()]);
                }
            });
        }

        @Override
        public int getItemCount() {
            return COLORS.length;
        }
    }
}
