/*
 * Static calls on two database roots, users/<userId> and posts/<postId>, used by the community
 * screens. Most writes first change the User or Post object the caller passes in, then write the
 * changed field or the whole node, so the caller's copy shows the new state before the database
 * answers. Results come back as a success flag through FollowHelper.CompletionListener, adapted by
 * completion(), or through a ValueEventListener, or not at all for the fire-and-forget writes.
 */
package com.fennolor.art.studio.community.data;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.fennolor.art.studio.social.model.Notification;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.task.BackgroundTask;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes users and their posts in the database: profiles, follows, likes, post counts
 * and notifications.
 */
public class FirebaseHelper {

    public interface ProfileUploadCallback {
        void onUploadFailed();

        void onUploadSuccess();
    }

    public static DatabaseReference users() {
        return FirebaseDatabase.getInstance().getReference("users");
    }

    public static DatabaseReference posts() {
        return FirebaseDatabase.getInstance().getReference("posts");
    }

    /**
     * Fires the listener once with the user's current data and then detaches it.
     */
    public static void loadUser(String userId, ValueEventListener listener) {
        users().child(userId).addListenerForSingleValueEvent(listener);
    }

    /** Keeps the listener told of every change of the user. */
    public static void addUserListener(String userId, ValueEventListener listener) {
        // Stays attached until removeListener is called with the same userId and listener object.
        users().child(userId).addValueEventListener(listener);
    }

    public static void removeListener(String userId, ValueEventListener listener) {
        users().child(userId).removeEventListener(listener);
    }

    /** Writes the user, then gives the listener the saved user (or the error). */
    public static void saveUser(final User user, final ValueEventListener listener) {
        // setValue replaces the whole user node, so fields not in the object are removed; on
        // success the node is read once more so the listener sees what was stored, and a failure
        // reaches it as onCancelled.
        users().child(user.userId).setValue(user, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (listener == null) {
                    return;
                }
                if (error != null) {
                    listener.onCancelled(error);
                } else {
                    ref.addListenerForSingleValueEvent(listener);
                }
            }
        });
    }

    /** me follows target: both lists change at once, then the database and target's notifications. */
    public static void followUser(User target, User me, final FollowHelper.CompletionListener listener) {
        // The contains checks keep each list free of duplicates when follow runs twice for the
        // same pair.
        if (!target.followerList.contains(me.userId)) {
            target.followerList.add(me.userId);
        }
        if (!me.followingList.contains(target.userId)) {
            me.followingList.add(target.userId);
        }
        writeFollowLists(target, me, listener);
        // Sent right away, not after the list write completes, so it does not depend on that
        // write's result.
        addNotification(target.userId, Notification.TYPE_FOLLOW, me, null);
    }

    public static void unfollowUser(User target, User me, FollowHelper.CompletionListener listener) {
        // Removes one occurrence of each id; absent ids leave the lists unchanged.
        target.followerList.remove(me.userId);
        me.followingList.remove(target.userId);
        writeFollowLists(target, me, listener);
    }

    private static void writeFollowLists(User target, User me, final FollowHelper.CompletionListener listener) {
        Map<String, Object> updates = new HashMap<>();
        // Both paths go in one updateChildren call, so both lists are written together or not at
        // all; for users a and b the keys are a/followerList and b/followingList.
        updates.put(target.userId + "/followerList", target.followerList);
        updates.put(me.userId + "/followingList", me.followingList);
        users().updateChildren(updates, completion(listener));
    }

    /** me likes the post, or no longer does; a new like tells its author. */
    public static void toggleLike(Post post, User me, FollowHelper.CompletionListener listener) {
        // remove returns true when me had liked the post, so like is the new state: likedList [x,
        // me] becomes [x] with like false, and [x] becomes [x, me] with like true.
        boolean like = !post.likedList.remove(me.userId);
        if (like) {
            post.likedList.add(me.userId);
            // No notification when the post has no author or the user likes their own post.
            if (post.author != null && !me.userId.equals(post.author.userId)) {
                addNotification(post.author.userId, Notification.TYPE_LIKE, me, post.postId);
            }
        }
        posts().child(post.postId).child("likedList").setValue(post.likedList, completion(listener));
    }

    /** me finds the post not funny, or no longer does. */
    public static void toggleNotFunny(Post post, User me, FollowHelper.CompletionListener listener) {
        if (!post.notFunnyList.remove(me.userId)) {
            post.notFunnyList.add(me.userId);
        }
        posts().child(post.postId).child("notFunnyList").setValue(post.notFunnyList, completion(listener));
    }

    /** Removes a post and its entry in its author's index and count. */
    public static void deletePost(final Post post, final User author, FollowHelper.CompletionListener listener) {
        author.postIdList.remove(post.postId);
        // Kept at zero or above, so a count already at 0 stays 0.
        author.postCount = Math.max(0, author.postCount - 1);
        // Has no completion listener; the listener reports only the user update below.
        posts().child(post.postId).removeValue();
        Map<String, Object> updates = new HashMap<>();
        // A null value in updateChildren deletes that child, here the post's key under postIdList.
        updates.put("postIdList/" + post.postId, null);
        updates.put("postCount", author.postCount);
        users().child(author.userId).updateChildren(updates, completion(listener));
    }

    public static void updatePostCount(String userId, int postCount) {
        users().child(userId).child("postCount").setValue(postCount);
    }

    public static void updatePostIndex(String userId, Map<String, Object> index) {
        // Merges: the given keys are set and the rest of postIdList stays; no result is reported.
        users().child(userId).child("postIdList").updateChildren(index, null);
    }

    /** Adds a notification to the user's list. */
    public static void addNotification(final String userId, int type, User from, String postId) {
        final Notification notification = new Notification();
        notification.type = type;
        notification.fromUserId = from.userId;
        notification.fromUserName = from.displayName;
        notification.postId = postId;
        notification.dateTime = System.currentTimeMillis();
        users().child(userId).child("notificationsList").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<Notification> list = new ArrayList<>();
                // A missing list reads as null, so the new list starts empty; with two saved
                // entries the written list has three, the new one last.
                Notification[] saved = snapshot.getValue(Notification[].class);
                if (saved != null) {
                    Collections.addAll(list, saved);
                }
                list.add(notification);
                users().child(userId).child("notificationsList").setValue(list);
            }

            // If the read fails nothing is written and the notification is dropped.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /** Stores the avatar in the app's files, points the user at it, and saves the user. */
    public static void uploadProfile(FragmentActivity activity, final User user, final Uri avatar, final ProfileUploadCallback callback) {
        // The application context lets the background work run without holding the activity.
        final Context context = activity.getApplicationContext();
        new BackgroundTask<Void, Void, Uri>() {
            @Override
            protected Uri doInBackground(Void... params) {
                // The user id and the current time make the name, so each upload writes a new
                // file.
                File target = new File(new File(context.getFilesDir(), "avatars"), user.userId + "_" + System.currentTimeMillis() + ".jpg");
                target.getParentFile().mkdirs();
                // try-with-resources closes both streams; any failure while opening or copying
                // lands in the catch and yields null.
                try (InputStream in = context.getContentResolver().openInputStream(avatar);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    return Uri.fromFile(target);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Uri stored) {
                if (stored == null) {
                    callback.onUploadFailed();
                    return;
                }
                user.avatarUrl = stored.toString();
                // Saves the whole user, as saveUser does, and reports only whether that write
                // succeeded.
                users().child(user.userId).setValue(user, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error == null) {
                            callback.onUploadSuccess();
                        } else {
                            callback.onUploadFailed();
                        }
                    }
                });
            }
        }.execute();
    }

    public static void updateProfile(User user) {
        // Replaces the whole node without a completion listener, so failures go unreported.
        users().child(user.userId).setValue(user);
    }

    /**
     * Turns a database completion into a success flag; a null listener is allowed and the write
     * still happens.
     */
    private static DatabaseReference.CompletionListener completion(final FollowHelper.CompletionListener listener) {
        return new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (listener != null) {
                    listener.onComplete(error == null);
                }
            }
        };
    }
}
