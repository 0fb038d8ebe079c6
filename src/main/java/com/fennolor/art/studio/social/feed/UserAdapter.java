/*
 * Binds users and details as parallel lists: row i shows the name and avatar of users.get(i) with
 * details.get(i), so details must be at least as long as users. Both lists are the caller's own,
 * so after changing them the caller must notify the adapter. A row tap reports the user at the
 * row's current position.
 */
package com.fennolor.art.studio.social.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.social.model.User;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of users (followers, likers, the leader board, who sent a notification): avatar, name and
 * a line about them.
 */
public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<User> users;
    private final List<String> details;
    private final OnUserClickListener listener;

    public interface OnUserClickListener {
        void onUserClick(User user, int position);
    }

    public UserAdapter(List<User> users, List<String> details, OnUserClickListener listener) {
        this.users = users;
        this.details = details;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        User user = users.get(position);
        ((TextView) holder.itemView.findViewById(R.id.txt_item_user_name)).setText(user.getDisplayName());
        ((TextView) holder.itemView.findViewById(R.id.txt_item_user_detail)).setText(details.get(position));
        ImageView avatar = holder.itemView.findViewById(R.id.imv_item_user_avatar);
        // A null or empty URL shows the default avatar directly; it is set on every bind so a
        // recycled row loses the previous user's picture.
        if (user.avatarUrl != null && !user.avatarUrl.isEmpty()) {
            Picasso.with(avatar.getContext()).load(user.avatarUrl).placeholder(R.drawable.ic_avatar_user_2).fit().into(avatar);
        } else {
            avatar.setImageResource(R.drawable.ic_avatar_user_2);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time; NO_POSITION means the row is being removed, so the tap is
                // dropped.
                int clicked = holder.getAdapterPosition();
                if (listener != null && clicked != RecyclerView.NO_POSITION) {
                    // The user is taken from the list at tap time, not from the bind, so it
                    // matches the position reported.
                    listener.onUserClick(users.get(clicked), clicked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
