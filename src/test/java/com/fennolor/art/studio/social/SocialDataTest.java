/*
 * Robolectric tests that drive the app's social features against a Firebase Realtime Database:
 * sharing a post from the share screen, following, likes, comments, loading posts and uploading an
 * avatar. Each test makes fresh users with newUser, acts through the helpers or the UI, and checks
 * the stored result by reading it back with read, which blocks until a single-value listener
 * fires. The session state in AppSession is static and shared across tests, so setUp loads its
 * config before each test and tearDown clears the current user. tearDown also brings the database
 * back online after a test that took it offline.
 */
package com.fennolor.art.studio.social;

import static com.fennolor.art.studio.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.community.data.FirebaseHelper;
import com.fennolor.art.studio.community.data.PostUploader;
import com.fennolor.art.studio.fragments.CommentFragment;
import com.fennolor.art.studio.fragments.FullscreenImageFragment;
import com.fennolor.art.studio.fragments.PostShareFragment;
import com.fennolor.art.studio.navigation.NavigationHelper;
import com.fennolor.art.studio.social.helper.CommentHelper;
import com.fennolor.art.studio.social.model.Comment;
import com.fennolor.art.studio.social.model.HashTagCategory;
import com.fennolor.art.studio.social.model.Notification;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.time.AppSession;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialDataTest {
    /**
     * Host activity for the fragments under test, rebuilt in setUp; the hidden-categories test
     * replaces it with one whose controller it keeps.
     */
    private FragmentActivity activity;

    /** A new user saved in the database. */
    public static User newUser(String name) {
        User user = new User();
        // Appending System.nanoTime() makes each call's id differ from earlier users of the same
        // name, so follows, posts and notifications left from earlier calls do not show up in a
        // new user's record.
        user.userId = name + System.nanoTime();
        user.displayName = name;
        // Saved at once so that later reads of users/<userId> find the record.
        FirebaseHelper.updateProfile(user);
        return user;
    }

    /** The value at path, read through the database. */
    public static <T> T read(String path, Class<T> type) {
        // One-element arrays let the anonymous listener hand back results, because locals captured
        // by it must be effectively final.
        final Object[] value = {null};
        final boolean[] done = {false};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(type);
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read also ends the wait; value stays null, so the caller gets null.
                done[0] = true;
            }
        });
        // Blocks the test until one of the two callbacks has set done.
        waitUntil(() -> done[0]);
        // type.cast(null) returns null, so a missing path or a cancelled read yields null rather
        // than throwing.
        return type.cast(value[0]);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Loads the shared config that the share screen builds its category and tag lists from.
        AppSession.loadConfig();
        // Runs any work posted to the main looper before the test body starts.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // The offline share test calls goOffline; reconnecting here keeps later reads from waiting
        // forever.
        FirebaseDatabase.getInstance().goOnline();
        AppSession.currentUser = null;
    }

    /**
     * Writes a real 8 by 8 PNG into the cache directory, so the share and avatar paths get a file
     * that exists and decodes.
     */
    private File image(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private PostShareFragment share(File image, User[] shared) {
        PostShareFragment fragment = PostShareFragment.newInstance(image.getPath(), "Test", "#meme");
        // The user handed to this listener marks a finished share, and tests wait on it.
        fragment.setOnPostSharedListener(user -> shared[0] = user);
        // commitNow attaches the fragment synchronously, so getView() is usable on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void sharedPostIsStoredWithItsAuthorAndTagsAndCountedOnTheUser() throws Exception {
        User me = newUser("Cara");
        AppSession.currentUser = me;
        User[] shared = {null};
        PostShareFragment fragment = share(image("share.png"), shared);

        RecyclerView categories = fragment.getView().findViewById(R.id.rcv_create_post_category_list);
        // These counts of 2 categories and 3 tags depend on the config loaded in setUp.
        assertEquals(2, categories.getAdapter().getItemCount());
        RecyclerView tags = fragment.getView().findViewById(R.id.rcv_create_post_hash_tag_list);
        assertEquals(3, tags.getAdapter().getItemCount());
        // A tapped tag is appended to the caption after the initial "#meme", with a space between:
        // "#meme" becomes "#meme #lol".
        fragment.onHashTagClick("lol");
        TextView content = fragment.getView().findViewById(R.id.edt_post_dialog_content);
        assertEquals("#meme #lol", content.getText().toString());

        fragment.getView().findViewById(R.id.txt_create_post_share).performClick();
        waitUntil(() -> shared[0] != null);
        Post post = AppSession.pendingItem;
        assertEquals(me.userId, post.author.userId);
        Post stored = read("posts/" + post.postId, Post.class);
        assertEquals("#meme #lol", stored.caption);
        // The stored tags are the caption's tags without '#', in caption order.
        assertEquals("[meme, lol]", stored.hashTags.toString());
        assertTrue(stored.dateTime < 0);
        assertTrue(new File(Uri.parse(stored.imagePath).getPath()).isFile());
        User saved = read("users/" + me.userId, User.class);
        // The author's count goes from 0 to 1, and the post id is added to the author's index.
        assertEquals(1, saved.postCount);
        assertTrue(saved.postIdList.containsKey(post.postId));
        assertEquals(activity.getString(R.string.post_feed_success), ShadowToast.getTextOfLatestToast());
        // Idling lets the fragment finish removing itself after the success toast.
        ShadowLooper.idleMainLooper();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void shareIsRefusedOrFailsWithAMessageAndBackAsksFirst() throws Exception {
        User me = newUser("Dora");
        AppSession.currentUser = me;
        User[] shared = {null};
        // A path with no file behind it; sharing is refused with the no-image message.
        PostShareFragment missing = share(new File(activity.getCacheDir(), "missing.png"), shared);
        missing.getView().findViewById(R.id.txt_create_post_share).performClick();
        assertEquals(activity.getString(R.string.post_no_image), ShadowToast.getTextOfLatestToast());

        PostShareFragment offline = share(image("offline.png"), shared);
        // With the connection down, the share fails: the connection message appears, the listener
        // is not called and the screen stays attached.
        FirebaseDatabase.getInstance().goOffline();
        offline.getView().findViewById(R.id.txt_create_post_share).performClick();
        waitUntil(() -> activity.getString(R.string.connect_internet_problem).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shared[0]);
        assertTrue(offline.isAdded());

        // Back asks first: the positive button of the confirm dialog removes the screen once the
        // looper runs.
        offline.confirmDiscard();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(offline.isAdded());
    }

    @Test
    public void aShareWithOnlyHiddenCategoriesEndsAfterItsHostStopped() throws Exception {
        // The controller is kept so that the host can be paused and stopped in the middle of a
        // share.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = host.get();
        AppSession.currentUser = newUser("Kim");
        // AppSession.config is static, so the loaded config is put back in finally, or later tests
        // would see the one-category config.
        AppSession.Config loaded = AppSession.config;
        AppSession.config = new AppSession.Config();
        // A single default category is the only one, and with it the tag list is GONE.
        AppSession.config.hashTagCategory.add(new HashTagCategory());
        try {
            User[] shared = {null};
            PostShareFragment fragment = share(image("hidden.png"), shared);
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.rcv_create_post_hash_tag_list).getVisibility());
            fragment.getView().findViewById(R.id.txt_create_post_share).performClick();
            // Stopping the host right after the tap checks that the share still completes and the
            // fragment is removed afterwards.
            host.pause().stop();
            waitUntil(() -> shared[0] != null);
            ShadowLooper.idleMainLooper();
            assertFalse(fragment.isAdded());
        } finally {
            AppSession.config = loaded;
        }
    }

    @Test
    public void socialScreensCloseOverAnotherActivityAndAnUnnamedUserSavesAName() {
        User me = newUser("Lou");
        // A null display name makes this an unnamed user.
        me.displayName = null;
        AppSession.currentUser = me;
        Post post = read("posts/seed_post_3", Post.class);
        // Both screens are opened over the same activity, and each one's own back action must
        // remove it by its tag.
        NavigationHelper.openComments(activity, post, me, 0);
        NavigationHelper.openAvatarViewer(activity, 0, post.imagePath);
        ShadowLooper.idleMainLooper();
        FragmentManager fragments = activity.getSupportFragmentManager();
        ((CommentFragment) fragments.findFragmentByTag(NavigationHelper.COMMENTS)).handleBackPress();
        ((FullscreenImageFragment) fragments.findFragmentByTag(NavigationHelper.FULLSCREEN)).closeFullscreen();
        ShadowLooper.idleMainLooper();
        assertNull(fragments.findFragmentByTag(NavigationHelper.COMMENTS));
        assertNull(fragments.findFragmentByTag(NavigationHelper.FULLSCREEN));

        final Boolean[] updated = {null};
        // The callback gets the editor's result after Done is tapped.
        NavigationHelper.openProfileEditor(activity, 0, result -> updated[0] = result);
        ShadowLooper.idleMainLooper();
        View editor = fragments.findFragmentByTag(NavigationHelper.PROFILE_EDIT).getView();
        ((EditText) editor.findViewById(R.id.edt_profile_edit_display_name)).setText("Lou");
        editor.findViewById(R.id.imb_profile_edit_done).performClick();
        // The result is TRUE as soon as Done is clicked, while the database write is only awaited
        // on the next line.
        assertEquals(Boolean.TRUE, updated[0]);
        waitUntil(() -> "Lou".equals(read("users/" + me.userId, User.class).displayName));
    }

    @Test
    public void followChangesBothListsAtOnceAndNotifiesTheTarget() {
        User me = newUser("Eve");
        User target = newUser("Finn");
        final Boolean[] result = {null};
        // followUser changes both in-memory users before its callback runs, which the two asserts
        // check before waiting.
        FirebaseHelper.followUser(target, me, success -> result[0] = success);
        assertTrue(target.isFollowedByUser(me.userId));
        assertTrue(me.followingList.contains(target.userId));
        waitUntil(() -> result[0] != null);
        assertTrue(read("users/" + target.userId, User.class).isFollowedByUser(me.userId));
        // The target is new, so the first entry in its notification list is the follow from me.
        Notification notification = read("users/" + target.userId + "/notificationsList", Notification[].class)[0];
        assertEquals(Notification.TYPE_FOLLOW, notification.type);
        assertEquals(me.userId, notification.fromUserId);

        // A null callback is accepted, and the local target is updated at once.
        FirebaseHelper.unfollowUser(target, me, null);
        assertFalse(target.isFollowedByUser(me.userId));
        assertFalse(read("users/" + me.userId, User.class).followingList.contains(target.userId));
    }

    @Test
    public void likesAndNotFunnyToggle() {
        User me = newUser("Gus");
        Post post = read("posts/seed_post_2", Post.class);
        // Like and not-funny toggle independently; each read waits for its result, so no extra
        // wait is needed.
        FirebaseHelper.toggleLike(post, me, null);
        FirebaseHelper.toggleNotFunny(post, me, null);
        assertTrue(read("posts/seed_post_2", Post.class).likedList.contains(me.userId));
        assertTrue(read("posts/seed_post_2", Post.class).isNotFunnyByCurrentUser(me.userId));
        // A second toggle removes the like that the first one added.
        FirebaseHelper.toggleLike(post, me, null);
        assertFalse(read("posts/seed_post_2", Post.class).likedList.contains(me.userId));
    }

    @Test
    public void commentIsAddedWithItsWriterThenDeleted() {
        User me = newUser("Hana");
        Post post = read("posts/seed_post_3", Post.class);
        final Boolean[] done = {null};
        CommentHelper.addComment(post, "Ha!", 42L, me, success -> done[0] = success);
        waitUntil(() -> done[0] != null);
        assertTrue(done[0]);
        Comment[] stored = read("posts/seed_post_3/commentList", Comment[].class);
        // A new comment is appended at the end of the post's comment list.
        Comment comment = stored[stored.length - 1];
        assertEquals("Ha!", comment.text);

        // Renaming after commenting checks that loadComments resolves the writer from users, so
        // the comment shows the current name and not the name at write time.
        me.displayName = "Hana B";
        FirebaseHelper.updateProfile(me);
        final List<Comment> loaded = new ArrayList<>();
        new CommentHelper().loadComments(post.commentList, loaded::addAll);
        waitUntil(() -> !loaded.isEmpty());
        assertEquals("Hana B", loaded.get(loaded.size() - 1).user.getDisplayName());

        done[0] = null;
        CommentHelper.deleteComment(post, comment, success -> done[0] = success);
        waitUntil(() -> done[0] != null);
        // deleteComment also shrinks post.commentList in memory, to one less than the stored list
        // held before the delete.
        assertEquals(stored.length - 1, post.commentList.size());
        assertEquals(stored.length - 1, read("posts/seed_post_3/commentList", Comment[].class).length);
    }

    @Test
    public void postsLoadByIndexOrByAuthorForTheOlderFormat() {
        final List<List<Post>> loaded = new ArrayList<>();
        // seed_anna's posts come through her post index, and seed_ben's, in the older format, come
        // by author; seed_ben has one post, seed_post_3.
        new PostUploader().loadIndexedPosts(read("users/seed_anna", User.class), loaded::add);
        new PostUploader().loadOldPosts(read("users/seed_ben", User.class), loaded::add);
        waitUntil(() -> loaded.size() == 2);
        // These asserts take the indexed list to be the first one added.
        assertEquals(2, loaded.get(0).size());
        assertEquals(1, loaded.get(1).size());
        assertEquals("seed_post_3", loaded.get(1).get(0).postId);

        User me = newUser("Ian");
        // updatePostCount sets the count to 3 outright, and updatePostIndex adds the key p1 to the
        // user's post index.
        FirebaseHelper.updatePostCount(me.userId, 3);
        java.util.Map<String, Object> index = new java.util.HashMap<>();
        index.put("p1", true);
        FirebaseHelper.updatePostIndex(me.userId, index);
        User saved = read("users/" + me.userId, User.class);
        assertEquals(3, saved.postCount);
        assertTrue(saved.postIdList.containsKey("p1"));
    }

    @Test
    public void profileAvatarIsStoredAndTheUserSaved() throws Exception {
        User me = newUser("Jo");
        final Boolean[] uploaded = {null};
        // The avatar comes from a local file Uri; the callback reports whether the upload and the
        // save of the user both finished.
        FirebaseHelper.uploadProfile(activity, me, Uri.fromFile(image("avatar.png")), new FirebaseHelper.ProfileUploadCallback() {
            @Override
            public void onUploadFailed() {
                uploaded[0] = false;
            }

            @Override
            public void onUploadSuccess() {
                uploaded[0] = true;
            }
        });
        waitUntil(() -> uploaded[0] != null);
        assertTrue(uploaded[0]);
        // uploadProfile sets avatarUrl on the in-memory user, and it points at an existing local
        // file equal to the stored value.
        assertNotNull(me.avatarUrl);
        assertTrue(new File(Uri.parse(me.avatarUrl).getPath()).isFile());
        assertEquals(me.avatarUrl, read("users/" + me.userId, User.class).avatarUrl);
    }
}
