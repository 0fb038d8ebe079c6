/*
 * Shares a post and loads a user's posts from the Firebase database. upload copies the image into
 * the app's "posts" folder on a background task, then, back in onPostExecute, writes the post
 * under a freshly pushed key and records it on the author both in memory and in the database. The
 * image file and the database entry share that key, so one names the other. Both loaders read the
 * whole posts node once and filter on the client: by the user's post index, or by author id for
 * profiles without an index. Every result, success or failure, reaches the caller through a
 * callback.
 */
package com.fennolor.art.studio.community.data;

import com.fennolor.art.studio.MainApplication;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.task.BackgroundTask;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shares posts (the image is copied into the app's files) and loads a user's posts, either through the user's post index or, for profiles of
 * the older format without one, by author.
 */
public class PostUploader {

    /**
     * Exactly one of the two methods is called for each upload.
     */
    public interface PostUploadCallback {
        void onUploadFailed();

        void onUploadSuccess(Post post);
    }

    public interface PostsCallback {
        /** The posts, in a list the caller may change; null when they could not be read. */
        void onPostsLoaded(List<Post> posts);
    }

    /**
     * Copies the image into the app's files, writes the post with its id, negated time, author,
     * caption and tags, and adds it to the author's index and count.
     */
    public static void upload(final File image, final User author, final String message, final List<String> hashTags,
                              final boolean isGif, final PostUploadCallback callback) {
        // push() makes a unique key on the client before anything is written, so the key can name
        // the image file first.
        final DatabaseReference postRef = FirebaseHelper.posts().push();
        // For example, key K and a GIF give filesDir/posts/K.gif; anything else gets .jpg.
        final File stored = new File(new File(MainApplication.get().getFilesDir(), "posts"), postRef.getKey() + (isGif ? ".gif" : ".jpg"));
        new BackgroundTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Creates the posts folder on first use; if it can't be made, opening the output
                // stream throws and the copy counts as failed.
                stored.getParentFile().mkdirs();
                try (InputStream in = new FileInputStream(image); OutputStream out = new FileOutputStream(stored)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // Copies in 8 KB chunks until read returns -1 at the end of the file.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    return true;
                } catch (Exception e) {
                    // Any read or write error ends the upload before a database write is tried.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean copied) {
                if (!copied) {
                    callback.onUploadFailed();
                    return;
                }
                final Post post = new Post();
                post.postId = postRef.getKey();
                post.imagePath = android.net.Uri.fromFile(stored).toString();
                // 1 marks a GIF, 0 a still image.
                post.imageType = isGif ? 1 : 0;
                post.author = author;
                post.caption = message;
                // The post keeps its own copy, so later changes to the caller's list don't reach
                // it.
                post.hashTags = new ArrayList<>(hashTags);
                // Negating the time makes an ascending sort on dateTime put the newest post first.
                post.dateTime = -System.currentTimeMillis();
                postRef.setValue(post, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error != null) {
                            // The copied image is removed when the post isn't stored, so no file
                            // is left without its post.
                            stored.delete();
                            callback.onUploadFailed();
                            return;
                        }
                        // Updates the author object the caller holds, so it matches the database
                        // without a reload.
                        author.postIdList.put(post.postId, true);
                        author.postCount++;
                        Map<String, Object> updates = new HashMap<>();
                        // The path keys change only this index entry and the count, leaving the
                        // user's other fields untouched.
                        updates.put("postIdList/" + post.postId, true);
                        updates.put("postCount", author.postCount);
                        // No listener is given, so onUploadSuccess runs without waiting for this
                        // user update.
                        FirebaseHelper.users().child(author.userId).updateChildren(updates, null);
                        callback.onUploadSuccess(post);
                    }
                });
            }
        }.execute();
    }

    /** Posts written by the user, for profiles without a post index. */
    public void loadOldPosts(final User user, final PostsCallback callback) {
        loadPosts(user, false, callback);
    }

    /** The posts in the user's index. */
    public void loadIndexedPosts(final User user, final PostsCallback callback) {
        loadPosts(user, true, callback);
    }

    /**
     * Fetches every post once and keeps the matching ones on the client, so the cost grows with
     * the whole posts node.
     */
    private void loadPosts(final User user, final boolean indexed, final PostsCallback callback) {
        FirebaseHelper.posts().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<Post> posts = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    Post post = child.getValue(Post.class);
                    // The indexed mode matches the post's key against postIdList; the other mode
                    // matches the author's userId and skips posts with no author.
                    boolean mine = indexed ? user.postIdList.containsKey(child.getKey())
                            : post.author != null && user.userId.equals(post.author.userId);
                    if (mine) {
                        posts.add(post);
                    }
                }
                // Hands over a new list, which is empty when nothing matches.
                callback.onPostsLoaded(posts);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Null tells a failed read apart from a user with no posts.
                callback.onPostsLoaded(null);
            }
        });
    }
}
