/*
 * Binds comments from its own list into item_comment rows and forwards taps to one
 * CommentListener: a tap on the avatar or name as onUserClicked, a tap on the menu button as
 * onCommentAction with the button as anchor. The menu shows only when AppSession.currentUser
 * matches the comment's writer by user id. removeComment drops one row and animates its removal.
 */
package com.fennolor.art.studio.social.feed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.social.model.Comment;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.time.AppSession;
import com.fennolor.art.studio.time.TimeUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Comment rows: the writer's avatar and name (a tap opens them), the text and its time, marked
 * when highlighted; the signed-in user's own comments have a menu.
 */
public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final List<Comment> comments = new ArrayList<>();
    private CommentListener listener;

    public interface CommentListener {
        void onCommentAction(View anchor, Comment comment, int position);

        void onUserClicked(User user, int position);
    }

    public CommentAdapter(Activity activity) {
        this.activity = activity;
    }

    /** Shows a copy of the list, so that later changes to it are shown only when set again. */
    public void setComments(List<Comment> comments) {
        this.comments.clear();
        this.comments.addAll(comments);
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    /**
     * position must be within the list; later rows shift up one, and notifyItemRemoved lets the
     * view animate that rather than redraw everything.
     */
    public void removeComment(int position) {
        comments.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Comment comment = comments.get(position);
        View row = holder.itemView;
        ImageView avatar = row.findViewById(R.id.imv_item_comment_avatar);
        TextView name = row.findViewById(R.id.txt_item_comment_name);
        // A comment without a user gets an empty name, and taps on its avatar or name report a
        // null user.
        name.setText(comment.user != null ? comment.user.getDisplayName() : "");
        ((TextView) row.findViewById(R.id.txt_item_comment_text)).setText(comment.text);
        ((TextView) row.findViewById(R.id.txt_item_comment_time)).setText(TimeUtils.formatRelativeTime(activity, comment.dateTime));
        // Rows are recycled, so the background and, below, the avatar are set in every case to
        // clear what an earlier comment left.
        row.setBackgroundColor(ContextCompat.getColor(activity, comment.isHighlight() ? R.color.place_holder_odd : R.color.white_fa));
        // A null or empty URL skips Picasso and shows the default avatar; otherwise that same
        // image shows while loading and fit() scales the picture to the view.
        if (comment.user != null && comment.user.avatarUrl != null && !comment.user.avatarUrl.isEmpty()) {
            Picasso.with(activity).load(comment.user.avatarUrl).placeholder(R.drawable.ic_avatar_user_2).fit().into(avatar);
        } else {
            avatar.setImageResource(R.drawable.ic_avatar_user_2);
        }
        View.OnClickListener openUser = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserClicked(comment.user, holder.getAdapterPosition());
                }
            }
        };
        avatar.setOnClickListener(openUser);
        name.setOnClickListener(openUser);
        View menu = row.findViewById(R.id.imb_item_comment_menu);
        // True only when both users exist and their ids are equal; currentUser.userId must not be
        // null, as equals is called on it.
        boolean own = AppSession.currentUser != null && comment.user != null && AppSession.currentUser.userId.equals(comment.user.userId);
        // GONE keeps the button from being tapped on other users' comments, though its click
        // listener is still set.
        menu.setVisibility(own ? View.VISIBLE : View.GONE);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommentAction(v, comment, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }
}
