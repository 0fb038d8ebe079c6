/*
 * Puts a title row at adapter position 0 and one square cell per meme after it, so meme i sits at
 * position i + 1. When attached to a RecyclerView with a GridLayoutManager, it makes the title
 * span the whole row. Each cell is sized to itemSize when created and shows the stored file, a
 * progress bar or a download mark by download type.
 */
package com.fennolor.art.studio.social.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.social.model.Meme;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * A title row over the grid of memes. A meme on disk shows its picture, one downloading shows
 * progress, others a download mark. Positions are the adapter's, title included.
 */
public class MemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TITLE = 0;
    private static final int MEME = 1;

    private final FragmentActivity activity;
    private final int titleLayout;
    private final int itemLayout;
    private List<Meme> memes = new ArrayList<>();
    /**
     * Width and height in pixels of each meme cell; set it before the first cell is created, as
     * cells already made keep their size.
     */
    private int itemSize;
    private MemeItemListener listener;

    public interface MemeItemListener {
        void onSelectionChanged(boolean itemSelected, int count);

        void onMemeClick(Meme meme, int position);
    }

    public MemeAdapter(FragmentActivity activity, int titleLayout, int itemLayout) {
        this.activity = activity;
        this.titleLayout = titleLayout;
        this.itemLayout = itemLayout;
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    public void setMemes(List<Meme> memes) {
        // Keeps the caller's list; null becomes an empty list, leaving only the title row. The
        // caller must notify the adapter for the change to show.
        this.memes = memes != null ? memes : new ArrayList<Meme>();
    }

    public void setListener(MemeItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only a grid gets the span lookup, and only if it is set before this adapter is attached;
        // with 3 spans, for example, the title takes 3 and each meme 1.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra for the title: 5 memes give 6 items.
        return memes.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TITLE : MEME;
    }

    @Override
    public long getItemId(int position) {
        // The title gets -1 and each meme the hash of its file name.
        return position == 0 ? -1 : memes.get(position - 1).getFileName().hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == TITLE ? titleLayout : itemLayout, parent, false);
        if (viewType == MEME) {
            view.getLayoutParams().width = itemSize;
            view.getLayoutParams().height = itemSize;
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            // An empty list, or a first meme whose isMeme is false, shows the trolls title.
            boolean meme = !memes.isEmpty() && memes.get(0).isMeme();
            ((TextView) holder.itemView).setText(meme ? R.string.memes : R.string.trolls);
            return;
        }
        final Meme meme = memes.get(position - 1);
        ImageView image = holder.itemView.findViewById(R.id.imv_item_make_meme_choose);
        // Type 2 loads the stored file; any other type shows the download mark, and type 1 also
        // shows the progress bar.
        if (meme.getDownloadType() == 2) {
            Picasso.with(activity).load(meme.getStorageFile(activity)).placeholder(R.color.place_holder_even).fit().centerInside().into(image);
        } else {
            image.setImageResource(R.drawable.ic_download);
        }
        holder.itemView.findViewById(R.id.pgb_item_make_meme_choose).setVisibility(meme.getDownloadType() == 1 ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMemeClick(meme, holder.getAdapterPosition());
                }
            }
        });
    }
}
