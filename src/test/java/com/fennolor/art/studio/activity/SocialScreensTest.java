/*
 * Walks the social screens hosted by MainActivity: sign-in and logout, the profile with followers,
 * follow and unfollow, profile editing and new posts, feed rows with likes, follows and hashtags,
 * comments, post deletion, the leader board and notifications. Data is seeded through
 * FirebaseHelper, CommentHelper and SocialDataTest.newUser, then checked with SocialDataTest.read
 * on the stored nodes; because writes and list loads complete later, checks poll with waitUntil.
 * Screens are found by NavigationHelper tags through screen(), which first runs pending
 * main-looper work and a layout pass. AppSession.currentUser is static and decides whether the
 * activity starts signed in, so it is cleared after each test.
 */
package com.fennolor.art.studio.activity;

import static com.fennolor.art.studio.TestUtil.clickPopupItem;
import static com.fennolor.art.studio.TestUtil.layout;
import static com.fennolor.art.studio.TestUtil.photo;
import static com.fennolor.art.studio.TestUtil.waitUntil;
import static com.fennolor.art.studio.social.SocialDataTest.newUser;
import static com.fennolor.art.studio.social.SocialDataTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.community.data.FirebaseHelper;
import com.fennolor.art.studio.fragments.ProfileFragment2;
import com.fennolor.art.studio.m.FragmentNavigator;
import com.fennolor.art.studio.navigation.NavigationHelper;
import com.fennolor.art.studio.social.helper.CommentHelper;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.time.AppSession;
import com.fennolor.art.studio.util.DataCache;
import com.soundcloud.android.crop.CropImageActivity;
import com.volokh.danylo.hashtaghelper.ClickableForegroundColorSpan;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialScreensTest {
    private Application app;
    /**
     * Serves both as the image of seeded posts and as the file returned from pickers.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        photo = photo(app, "social.png");
        DataCache.packData = null;
    }

    @After
    public void tearDown() {
        // Static, so a user left here would start the next test's activity signed in.
        AppSession.currentUser = null;
    }

    private static MainActivity signedIn(User user) {
        // Has to be set before start() so the activity comes up with this user signed in.
        AppSession.currentUser = user;
        return MainActivityTest.start(null);
    }

    /** A post of the author's, newer than any other. */
    private Post post(User author, String caption, String tag) {
        Post post = new Post();
        // nanoTime keeps ids distinct when a test seeds more than one post.
        post.postId = "post" + System.nanoTime();
        post.author = author;
        post.caption = caption;
        post.hashTags.add(tag);
        post.imagePath = Uri.fromFile(photo).toString();
        // nanoTime grows, so each call gives a smaller value than the one before, and every value
        // lies far below any real epoch-millisecond time; the tests then expect the post at feed
        // position 1.
        post.dateTime = Long.MIN_VALUE / 2 - System.nanoTime();
        // Written straight to the posts node, so the feed reads it as data that already exists.
        FirebaseHelper.posts().child(post.postId).setValue(post);
        return post;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T screen(MainActivity main, String tag) {
        // Fragment transactions run on the main looper, so it is idled before the tag lookup; null
        // means the screen is closed, which back() relies on.
        ShadowLooper.idleMainLooper();
        layout(main);
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View row(MainActivity main, RecyclerView list, int position) {
        // Waits until the adapter holds the row, e.g. position 1 needs at least 2 items, then lays
        // out so its holder exists.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        layout(main);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void back(MainActivity main, String tag) {
        main.onBackPressed();
        // Confirms that one back press removed exactly the screen with this tag.
        assertNull(screen(main, tag));
    }

    private static RecyclerView feed(MainActivity main) {
        main.findViewById(R.id.btn_main_feed).performClick();
        ShadowLooper.idleMainLooper();
        // The feed list lives inside the fragment that FragmentNavigator.findProfileFragment
        // returns, shown by the feed button.
        return FragmentNavigator.findProfileFragment(main).getView().findViewById(R.id.rcv_feed_list);
    }

    @Test
    public void theProfileTabSignsInByNameAndLogoutAsksAgain() {
        MainActivity main = MainActivityTest.start(null);
        main.findViewById(R.id.btn_main_profile).performClick();
        ShadowLooper.idleMainLooper();
        View login = FragmentNavigator.findUserRepository(main).getView();
        EditText name = login.findViewById(R.id.edt_register_name);
        login.findViewById(R.id.btn_register_sign_in).performClick();
        // An empty name is refused with an error on the field and no sign-in.
        assertEquals(main.getString(R.string.error_field_required), name.getError().toString());
        name.setText("Gil");
        login.findViewById(R.id.btn_register_sign_in).performClick();
        // Sign-in completes later, so the test polls for the profile screen before checking the
        // stored name.
        waitUntil(() -> FragmentNavigator.findUserProfileFragment(main) != null);
        ShadowLooper.idleMainLooper();
        assertNull(FragmentNavigator.findUserRepository(main));
        assertEquals("Gil", read("users/" + AppSession.currentUser.userId, User.class).displayName);
        View profile = FragmentNavigator.findUserProfileFragment(main).getView();
        assertEquals("Gil", text(profile, R.id.txt_profile_user_name));

        profile.findViewById(R.id.imb_profile_setting).performClick();
        // Logout clears the session, so the profile tab goes back to the login screen.
        clickPopupItem(main.getString(R.string.logout));
        assertNull(AppSession.currentUser);
        main.findViewById(R.id.btn_main_profile).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(FragmentNavigator.findUserRepository(main));
    }

    @Test
    public void theProfileListsFollowersFollowsBackEditsTheNameAndAddsANewPost() throws Exception {
        User me = newUser("Hal");
        User fan = newUser("Ivy");
        // After this seeding, Hal's profile shows one follower, Ivy.
        FirebaseHelper.followUser(me, fan, null);
        me.avatarUrl = Uri.fromFile(photo).toString();
        FirebaseHelper.updateProfile(me);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = signedIn(me);
        main.findViewById(R.id.btn_main_profile).performClick();
        ShadowLooper.idleMainLooper();
        View profile = FragmentNavigator.findUserProfileFragment(main).getView();
        assertEquals("1", text(profile, R.id.txt_profile_follower));
        profile.findViewById(R.id.imv_profile_avatar).performClick();
        assertNotNull(screen(main, NavigationHelper.FULLSCREEN));

        profile.findViewById(R.id.ll_profile_follower).performClick();
        RecyclerView users = ((Fragment) screen(main, NavigationHelper.USER_LIST)).getView().findViewById(R.id.rcv_user_list);
        assertEquals("Ivy", text(row(main, users, 0), R.id.txt_item_user_name));
        row(main, users, 0).performClick();
        View other = ((Fragment) screen(main, NavigationHelper.PROFILE)).getView();
        assertEquals("Ivy", text(other, R.id.txt_profile_user_name));
        // Following updates the button and count at once; the stored follower list catches up
        // later, hence the poll.
        other.findViewById(R.id.btn_profile_follow).performClick();
        assertEquals(main.getString(R.string.following), text(other, R.id.btn_profile_follow));
        assertEquals("1", text(other, R.id.txt_profile_follower));
        waitUntil(() -> read("users/" + fan.userId, User.class).followerList.contains(me.userId));
        // A second tap unfollows, taking the count back to 0 and emptying the stored list.
        other.findViewById(R.id.btn_profile_follow).performClick();
        assertEquals("0", text(other, R.id.txt_profile_follower));
        waitUntil(() -> read("users/" + fan.userId, User.class).followerList.isEmpty());
        back(main, NavigationHelper.PROFILE);
        assertNotNull(screen(main, NavigationHelper.USER_LIST));
        back(main, NavigationHelper.USER_LIST);

        profile.findViewById(R.id.imb_profile_setting).performClick();
        clickPopupItem(main.getString(R.string.edit_profile));
        View editor = ((Fragment) screen(main, NavigationHelper.PROFILE_EDIT)).getView();
        editor.findViewById(R.id.imv_profile_edit_avatar).performClick();
        // The avatar pick goes on to CropImageActivity; the test writes an image to the crop
        // output path, since no cropping runs here, and returns that Uri.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo(app, "cropped.png").renameTo(new File(cropped.getPath()));
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        ((Spinner) editor.findViewById(R.id.spn_profile_edit_gender)).setSelection(1);
        ((EditText) editor.findViewById(R.id.edt_profile_edit_display_name)).setText("Hank");
        editor.findViewById(R.id.imb_profile_edit_done).performClick();
        waitUntil(() -> "Hank".equals(text(profile, R.id.txt_profile_user_name)));
        User saved = read("users/" + me.userId, User.class);
        assertEquals("Hank", saved.displayName);
        assertEquals(2, saved.gender);
        // The saved avatar points at the cropped image, not the originally picked file.
        assertNotEquals(Uri.fromFile(photo).toString(), saved.avatarUrl);

        // The navigation button opens a picker; its result leads to the post-share screen, and
        // sharing adds one post to the grid and sets the posted count to 1.
        profile.findViewById(R.id.rlt_profile_btn_navigation).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        View share = ((Fragment) screen(main, NavigationHelper.POST_SHARE)).getView();
        share.findViewById(R.id.txt_create_post_share).performClick();
        RecyclerView grid = profile.findViewById(R.id.rcv_profile_list_post);
        waitUntil(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals("1", text(profile, R.id.txt_profile_posted));
    }

    @Test
    public void feedRowsLikeFollowAndOpenLikersAuthorImageAndTagFeed() {
        User author = newUser("Jo");
        Post post = post(author, "Sunny #lol", "lol");
        User me = newUser("Kay");
        MainActivity main = signedIn(me);
        RecyclerView feed = feed(main);
        // Row 1 holds the seeded post.
        View row = row(main, feed, 1);
        assertEquals("Jo", text(row, R.id.txt_item_social_title));
        row.findViewById(R.id.btn_item_social_like).performClick();
        waitUntil(() -> read("posts/" + post.postId, Post.class).likedList.contains(me.userId));
        row.findViewById(R.id.btn_item_social_follow).performClick();
        waitUntil(() -> read("users/" + author.userId, User.class).followerList.contains(me.userId));
        // The row is fetched again after the follow, because the list may rebind a new holder for
        // it.
        row = row(main, feed, 1);
        assertEquals(main.getString(R.string.following), text(row, R.id.btn_item_social_follow));

        // The like total opens the likers list, which holds only Kay after the like above.
        row.findViewById(R.id.txt_item_social_like_total).performClick();
        RecyclerView likers = ((Fragment) screen(main, NavigationHelper.USER_LIST)).getView().findViewById(R.id.rcv_user_list);
        assertEquals("Kay", text(row(main, likers, 0), R.id.txt_item_user_name));
        back(main, NavigationHelper.USER_LIST);
        row.findViewById(R.id.imv_social_avatar).performClick();
        View profile = ((ProfileFragment2) screen(main, NavigationHelper.PROFILE)).getView();
        waitUntil(() -> "Jo".equals(text(profile, R.id.txt_profile_user_name)));
        back(main, NavigationHelper.PROFILE);
        row.findViewById(R.id.imv_item_social_preview).performClick();
        assertNotNull(screen(main, NavigationHelper.FULLSCREEN));
        back(main, NavigationHelper.FULLSCREEN);

        // The hashtag in the caption is a clickable span; clicking it opens a feed filtered to
        // that tag, where the post is row 0.
        Spanned caption = (Spanned) ((TextView) row.findViewById(R.id.txt_item_social_caption)).getText();
        caption.getSpans(0, caption.length(), ClickableForegroundColorSpan.class)[0].onClick(row);
        View tagFeed = ((Fragment) screen(main, NavigationHelper.HASH_TAG_FEED)).getView();
        assertEquals("#lol", text(tagFeed, R.id.textView_header));
        assertEquals("Sunny #lol", text(row(main, tagFeed.findViewById(R.id.rcv_feed_list), 0), R.id.txt_item_social_caption));
        back(main, NavigationHelper.HASH_TAG_FEED);
        // After the tag feed closes, one more back hides the feed container.
        main.onBackPressed();
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.fml_main_feeds_fragment).getVisibility());
    }

    @Test
    public void commentsAreAddedOpenTheirWriterAndTheOwnOnesDeleteAfterAsking() {
        User lea = newUser("Lea");
        Post post = post(lea, "Hi", "fun");
        // The callback is empty because the test waits on the stored comment list instead.
        CommentHelper.addComment(post, "First", 1, lea, success -> { });
        waitUntil(() -> read("posts/" + post.postId, Post.class).commentList.size() == 1);
        MainActivity main = signedIn(newUser("Max"));
        row(main, feed(main), 1).findViewById(R.id.btn_item_social_comment).performClick();
        View comments = ((Fragment) screen(main, NavigationHelper.COMMENTS)).getView();
        EditText input = comments.findViewById(R.id.edt_comment_social_comment);
        comments.findViewById(R.id.imv_comment_social_post_btn).performClick();
        assertEquals(main.getString(R.string.error_field_required), input.getError().toString());
        input.setText("Nice");
        comments.findViewById(R.id.imv_comment_social_post_btn).performClick();
        waitUntil(() -> read("posts/" + post.postId, Post.class).commentList.size() == 2);
        RecyclerView list = comments.findViewById(R.id.rcv_comment_social_list);
        // The name on the first comment opens its writer's profile, and the profile's own back
        // button closes it.
        row(main, list, 0).findViewById(R.id.txt_item_comment_name).performClick();
        View writer = ((Fragment) screen(main, NavigationHelper.PROFILE)).getView();
        assertEquals("Lea", text(writer, R.id.txt_profile_user_name));
        writer.findViewById(R.id.menu_back).performClick();
        assertNull(screen(main, NavigationHelper.PROFILE));

        // The viewer's own comment is row 1 and has a menu; deleting asks first, and only the
        // confirmed delete removes it, leaving "First".
        View mine = row(main, list, 1);
        assertEquals("Nice", text(mine, R.id.txt_item_comment_text));
        mine.findViewById(R.id.imb_item_comment_menu).performClick();
        clickPopupItem(main.getString(R.string.delete_dialog_button));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> read("posts/" + post.postId, Post.class).commentList.size() == 1);
        assertEquals("First", read("posts/" + post.postId, Post.class).commentList.get(0).text);
        back(main, NavigationHelper.COMMENTS);
    }

    @Test
    public void aGuestSignsInBeforeCommentingThenTheRowCountsTheCommentAndNotificationsArrive() {
        Post post = post(newUser("Ned"), "Yo", "fun");
        MainActivity main = MainActivityTest.start(null);
        RecyclerView feed = feed(main);
        row(main, feed, 1).findViewById(R.id.btn_item_social_comment).performClick();
        // A guest tapping comment gets the login screen instead of the comments screen.
        assertNull(screen(main, NavigationHelper.COMMENTS));
        View login = ((Fragment) screen(main, NavigationHelper.LOGIN)).getView();
        ((EditText) login.findViewById(R.id.edt_register_name)).setText("Oli");
        login.findViewById(R.id.btn_register_sign_in).performClick();
        // Polls for both the session and the closed login, since sign-in finishes later.
        waitUntil(() -> AppSession.currentUser != null && screen(main, NavigationHelper.LOGIN) == null);

        row(main, feed, 1).findViewById(R.id.btn_item_social_comment).performClick();
        View comments = ((Fragment) screen(main, NavigationHelper.COMMENTS)).getView();
        ((EditText) comments.findViewById(R.id.edt_comment_social_comment)).setText("Hey");
        comments.findViewById(R.id.imv_comment_social_post_btn).performClick();
        waitUntil(() -> read("posts/" + post.postId, Post.class).commentList.size() == 1);
        back(main, NavigationHelper.COMMENTS);
        // The row's count text is read only after the comments screen closes, when the row shows
        // the new total.
        assertEquals("1 comment", text(row(main, feed, 1), R.id.txt_item_social_comment));

        // A new follower of the signed-in user is expected to raise the feed badge.
        FirebaseHelper.followUser(AppSession.currentUser, newUser("Pam"), null);
        waitUntil(() -> main.findViewById(R.id.vie_home_feed_badge).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anOwnPostIsDeletedFromItsMenuAfterAskingAndLeavesTheProfile() {
        User me = newUser("Ora");
        Post post = post(me, "Mine", "fun");
        // The post id and count are set on the user too, so the profile grid starts with this
        // post.
        me.postIdList.put(post.postId, true);
        me.postCount = 1;
        FirebaseHelper.updateProfile(me);
        MainActivity main = signedIn(me);
        main.findViewById(R.id.btn_main_profile).performClick();
        ShadowLooper.idleMainLooper();
        View profile = FragmentNavigator.findUserProfileFragment(main).getView();
        RecyclerView grid = profile.findViewById(R.id.rcv_profile_list_post);
        waitUntil(() -> grid.getAdapter().getItemCount() == 1);
        RecyclerView feed = feed(main);
        row(main, feed, 1).findViewById(R.id.imv_item_social_edit_post).performClick();
        clickPopupItem(main.getString(R.string.delete_dialog_button));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A deleted post reads back as null; afterwards row 1 holds something else and the profile
        // grid and count drop to 0.
        waitUntil(() -> read("posts/" + post.postId, Post.class) == null);
        assertNotEquals("Mine", text(row(main, feed, 1), R.id.txt_item_social_caption));
        waitUntil(() -> grid.getAdapter().getItemCount() == 0);
        assertEquals("0", text(profile, R.id.txt_profile_posted));
    }

    @Test
    public void theLeaderBoardRanksByFollowersUnlessItIsUnderMaintenance() {
        User star = newUser("Star");
        // 1000 followers put this user ahead of the other seeded users, so it is row 0 with rank 1
        // and a count of 1000.
        for (int i = 0; i < 1000; i++) {
            star.followerList.add("fan" + i);
        }
        FirebaseHelper.updateProfile(star);
        MainActivity main = MainActivityTest.start(null);
        main.findViewById(R.id.btn_main_leader_board).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView board = FragmentNavigator.findLeaderBoardFragment(main).getView().findViewById(R.id.rcv_leader_board_list);
        waitUntil(() -> board.getAdapter().getItemCount() > 2);
        View first = row(main, board, 0);
        assertEquals("Star", text(first, R.id.txt_item_user_name));
        assertEquals(main.getString(R.string.rank, 1, 1000), text(first, R.id.txt_item_user_detail));
        first.performClick();
        assertNotNull(screen(main, NavigationHelper.PROFILE));
        back(main, NavigationHelper.PROFILE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fml_main_leader_board_fragment).getVisibility());
        // Back first closes the opened profile, and a second back hides the board container.
        main.onBackPressed();
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.fml_main_leader_board_fragment).getVisibility());

        // The config is static, so the finally block restores it for later tests even when an
        // assertion fails.
        AppSession.config.leaderBoardActive = false;
        AppSession.config.leaderBoardMaintenanceMessage = "Back soon";
        try {
            main.findViewById(R.id.btn_main_leader_board).performClick();
            ShadowLooper.idleMainLooper();
            // While the board is inactive, its button shows the maintenance message in a dialog
            // instead of the board.
            assertEquals("Back soon", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        } finally {
            AppSession.config.leaderBoardActive = true;
            AppSession.config.leaderBoardMaintenanceMessage = null;
        }
    }

    @Test
    public void aNewNotificationShowsTheSnackbarWhoseActionListsIt() {
        User me = newUser("Pia");
        MainActivity main = signedIn(me);
        // The follow creates a notification for Pia; the badge and the snackbar both appear later,
        // so each is polled for.
        FirebaseHelper.followUser(me, newUser("Quin"), null);
        waitUntil(() -> main.findViewById(R.id.vie_home_feed_badge).getVisibility() == View.VISIBLE);
        waitUntil(() -> main.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        // The snackbar action opens the notifications list, where the follower is row 0.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        Fragment notifications = main.getSupportFragmentManager().findFragmentById(R.id.fml_main_notification_fragment);
        RecyclerView list = notifications.getView().findViewById(R.id.rcv_social_list_notification);
        assertEquals("Quin", text(row(main, list, 0), R.id.txt_item_user_name));
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fml_main_notification_fragment));
    }
}
