/*
 * Reads and writes a post's comments in the Firebase database and reports back through the two
 * callback interfaces. loadComments reads the whole users node once to refresh each writer's
 * profile. addComment and deleteComment rewrite the post's entire commentList node from the
 * in-memory Post, then bring post.commentList in line with what was stored. The caller's Post is
 * shared state: addComment changes it before the write, while deleteComment changes it only after
 * the write succeeds.
 */
package com.fennolor.art.studio.social.helper;

import com.fennolor.art.studio.community.data.FirebaseHelper;
import com.fennolor.art.studio.social.model.Comment;
import com.fennolor.art.studio.social.model.Notification;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads, adds and deletes the comments of a post; answers come on the main thread.
 */
public class CommentHelper {

    public interface LoadCallback {
        void onLoaded(List<Comment> comments);
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }

    /** A copy of the comments with each writer's current profile, or null when users can't be read. */
    public void loadComments(final List<Comment> comments, final LoadCallback callback) {
        FirebaseHelper.users().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The list is new but holds the same Comment objects, so the writers set below
                // also show in the caller's list.
                List<Comment> loaded = new ArrayList<>(comments);
                for (Comment comment : loaded) {
                    if (comment.user != null && comment.user.userId != null) {
                        // A comment whose writer is no longer found under users keeps the user it
                        // was saved with.
                        User writer = snapshot.child(comment.user.userId).getValue(User.class);
                        if (writer != null) {
                            comment.user = writer;
                        }
                    }
                }
                callback.onLoaded(loaded);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onLoaded(null);
            }
        });
    }

    /** Appends a comment by user to the post, and tells the post's author. */
    public static void addComment(final Post post, String text, long time, final User user, final ResultCallback callback) {
        final Comment comment = new Comment();
        // push() here only makes a unique key to serve as the comment's id; the comment is stored
        // inside the list written below, not at that key.
        comment.commentId = FirebaseHelper.posts().child(post.postId).child("commentList").push().getKey();
        comment.text = text;
        comment.dateTime = time;
        comment.user = user;
        // The comment goes into the local list first because the whole list is what gets written;
        // if the write fails it is taken out again.
        post.commentList.add(comment);
        FirebaseHelper.posts().child(post.postId).child("commentList").setValue(post.commentList, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error != null) {
                    post.commentList.remove(comment);
                } else if (post.author != null && !post.author.userId.equals(user.userId)) {
                    FirebaseHelper.addNotification(post.author.userId, Notification.TYPE_COMMENT, user, post.postId);
                }
                callback.onResult(error == null);
            }
        });
    }

    public static void deleteComment(final Post post, Comment comment, final ResultCallback callback) {
        // Every comment with the deleted comment's id is dropped. post.commentList is replaced
        // only once the database has accepted the shorter list, so a failed delete leaves it as it
        // was.
        final List<Comment> kept = new ArrayList<>();
        for (Comment each : post.commentList) {
            if (!each.commentId.equals(comment.commentId)) {
                kept.add(each);
            }
        }
        FirebaseHelper.posts().child(post.postId).child("commentList").setValue(kept, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error == null) {
                    post.commentList.clear();
                    post.commentList.addAll(kept);
                }
                callback.onResult(error == null);
            }
        });
    }
}
