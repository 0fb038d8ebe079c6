/*
 * Shows social screens by adding a fragment on top of the activity's content view under a fixed
 * tag, and later finds those fragments again by the same tag. Each openX method builds and
 * configures its fragment, then hands it to open; close removes one given fragment. Because open
 * adds instead of replacing, earlier screens stay beneath the new one, and opening the same kind
 * twice leaves two fragments under one tag. The getters return what findFragmentByTag gives for a
 * tag, or null when nothing is there.
 */
package com.fennolor.art.studio.navigation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.fragments.CommentFragment;
import com.fennolor.art.studio.fragments.FullscreenImageFragment;
import com.fennolor.art.studio.fragments.PostShareFragment;
import com.fennolor.art.studio.fragments.ProfileEditFragment;
import com.fennolor.art.studio.fragments.ProfileFragment;
import com.fennolor.art.studio.fragments.ProfileFragment2;
import com.fennolor.art.studio.fragments.UserListFragment;
import com.fennolor.art.studio.fragments.UserRepository;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;

import java.util.List;

/**
 * Opens the social screens over everything else (in the window's content), and finds them again.
 */
public class NavigationHelper {
    /**
     * Tags under which open adds each screen; the getters below use the same strings to look them
     * up.
     */
    public static final String PROFILE = "profile";
    public static final String FULLSCREEN = "fullscreen";
    public static final String USER_LIST = "user_list";
    public static final String PROFILE_EDIT = "profile_edit";
    public static final String LOGIN = "login";
    public static final String POST_LIST = "post_list";
    public static final String POST_SHARE = "post_share";
    public static final String COMMENTS = "comments";
    public static final String HASH_TAG_FEED = "hash_tag_feed";

    public static void open(FragmentActivity activity, Fragment fragment, String tag) {
        // commitAllowingStateLoss lets this run even after the activity has saved its state, at
        // the cost that the change can be lost if the activity is later recreated from that state.
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                .add(android.R.id.content, fragment, tag).commitAllowingStateLoss();
    }

    /**
     * Removes only the given fragment instance, without the slide animations that open sets;
     * others under the same tag stay.
     */
    public static void close(FragmentActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /**
     * Casts to whatever type the caller assigns to, so a fragment of another type under the tag
     * throws ClassCastException there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentActivity activity, String tag) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Another user's profile; without a close listener, closing it removes it. */
    public static ProfileFragment2 openProfile(final FragmentActivity activity, User user, String userId, int sourceType, int sourceId,
                                               Object source, boolean hideBackButton, boolean editable,
                                               ProfileFragment2.CloseListener closeListener) {
        final ProfileFragment2 profile = new ProfileFragment2();
        // The default listener closes this very profile; profile is final so the anonymous class
        // can reach it.
        if (closeListener == null) {
            closeListener = new ProfileFragment2.CloseListener() {
                @Override
                public void onClose() {
                    close(activity, profile);
                }
            };
        }
        profile.setUser(user, userId);
        profile.setSourceType(sourceType);
        // The sourceId argument is passed on as the page type.
        profile.setPageType(sourceId);
        profile.setHideBackButton(hideBackButton);
        profile.setCloseListener(closeListener);
        open(activity, profile, PROFILE);
        return profile;
    }

    public static void openAvatarViewer(FragmentActivity activity, int sourceType, String url) {
        FullscreenImageFragment viewer = new FullscreenImageFragment();
        viewer.setImageUrl(url);
        open(activity, viewer, FULLSCREEN);
    }

    public static UserListFragment openUserList(FragmentActivity activity, int sourceType, int pageType, List<String> userIds,
                                                Object source, boolean noPadding) {
        UserListFragment list = new UserListFragment();
        list.setUserIds(userIds);
        open(activity, list, USER_LIST);
        return list;
    }

    public static void openProfileEditor(FragmentActivity activity, int sourceType, ProfileEditFragment.OnProfileEditResultListener listener) {
        ProfileEditFragment editor = ProfileEditFragment.newInstance(R.layout.fragment_profile_edit);
        editor.setResultListener(listener);
        open(activity, editor, PROFILE_EDIT);
    }

    public static void openLoginDialog(FragmentActivity activity, UserRepository.ProfileCallback callback, int pageType) {
        // UserRepository is the login screen's fragment; getUserFragment finds it again by the
        // LOGIN tag.
        UserRepository login = new UserRepository();
        login.setCallback(callback);
        open(activity, login, LOGIN);
    }

    public static void openComments(FragmentActivity activity, Post post, User user, int position) {
        CommentFragment comments = CommentFragment.newInstance();
        comments.setPostAndUser(post, user, position);
        open(activity, comments, COMMENTS);
    }

    /**
     * Adds a fragment made by the caller, which getPostFragment can return later.
     */
    public static void showPostFragment(FragmentActivity activity, int sourceType, ProfileFragment postFragment) {
        open(activity, postFragment, POST_LIST);
    }

    public static ProfileFragment getPostFragment(FragmentActivity activity) {
        return find(activity, POST_LIST);
    }

    public static ProfileEditFragment getProfileEditFragment(FragmentActivity activity) {
        return find(activity, PROFILE_EDIT);
    }

    public static UserRepository getUserFragment(FragmentActivity activity) {
        return find(activity, LOGIN);
    }

    public static PostShareFragment getPostShareFragment(FragmentActivity activity) {
        return find(activity, POST_SHARE);
    }
}
