/*
 * Binds each Post to a fixed-size cell of the given layout, loads its imagePath with Picasso into
 * the cell's image view, and hands taps to an OnPostClickListener. Cell size comes from itemWidth
 * and itemHeight, so their setters must be called before the first cells are created.
 */
package com.fennolor.art.studio.community.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.social.model.Post;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * A profile's posts as a grid of square pictures; it shows the list it is given as that list
 * changes.
 */
public class PostGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Post> posts;
    private final FragmentActivity activity;
    private final int itemLayout;
    /**
     * Pixels; 0 until set, which makes every cell zero-sized, since onCreateViewHolder casts these
     * to int.
     */
    private float itemWidth;
    private float itemHeight;
    private OnPostClickListener clickListener;

    public interface OnPostClickListener {
        void openPost(Post post, int position);
    }

    public PostGridAdapter(List<Post> posts, FragmentActivity activity, int itemLayout) {
        this.posts = posts;
        this.activity = activity;
        this.itemLayout = itemLayout;
    }

    public void setItemWidth(float itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setItemHeight(float itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setClickListener(OnPostClickListener listener) {
        clickListener = listener;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for the grid to redraw.
     */
    public void setItems(List<Post> posts) {
        this.posts = posts;
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of postId, so it follows the post rather than its position.
        return posts.get(position).postId.hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        view.setLayoutParams(new RecyclerView.LayoutParams((int) itemWidth, (int) itemHeight));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ImageView image = holder.itemView.findViewById(R.id.imv_item_profile_social);
        // fit() waits for the image view's size and scales to it; centerCrop fills the square,
        // cutting the longer side.
        Picasso.with(activity).load(posts.get(position).imagePath).placeholder(R.color.place_holder_even).fit().centerCrop().into(image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, since the position bound earlier may have moved; NO_POSITION
                // means the item is being removed.
                int clicked = holder.getAdapterPosition();
                if (clickListener != null && clicked != RecyclerView.NO_POSITION) {
                    clickListener.openPost(posts.get(clicked), clicked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }
}
