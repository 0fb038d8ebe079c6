/*
 * Puts screens into the activity's containers by replacing whatever each container holds, and
 * finds them later through the fragment manager by tag. Every show method builds a new fragment,
 * sets it up, then passes it to show with one of the tag constants. Each find method looks up the
 * same tag and returns null when no fragment with that tag is present.
 */
package com.fennolor.art.studio.m;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.fragments.LeaderBoardFragment;
import com.fennolor.art.studio.fragments.MakeMemeFragment;
import com.fennolor.art.studio.fragments.NotificationFragment;
import com.fennolor.art.studio.fragments.ProfileFragment;
import com.fennolor.art.studio.fragments.ProfileFragment2;
import com.fennolor.art.studio.fragments.UserRepository;
import com.fennolor.art.studio.l.CollageFragment;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.sticker.GalleryAlbumFragment;
import com.fennolor.art.studio.sticker.GalleryFragment;
import com.fennolor.art.studio.sticker.GalleryPhotoFragment;
import com.fennolor.art.studio.sticker.ThumbFragment;

import java.util.List;

/**
 * Shows the home screen's tabs and overlays in their containers, and finds them again by tag.
 */
public class FragmentNavigator {
    /**
     * Tags are the only link between a show method and its find method, so each pair must use the
     * same constant.
     */
    private static final String MAKE_MEME = "make_meme";
    private static final String REGISTER = "register";
    private static final String USER_PROFILE = "user_profile";
    private static final String THUMBS = "thumbs";
    private static final String FEEDS = "feeds";
    private static final String LEADER_BOARD = "leader_board";
    private static final String COLLAGE = "collage";
    private static final String NOTIFICATIONS = "notifications";

    /**
     * replace removes any fragment already in the container. The transaction goes on no back
     * stack, so pressing back does not undo it.
     */
    private static void show(FragmentActivity activity, int containerId, Fragment fragment, String tag, boolean animate) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        }
        // commitAllowingStateLoss works even after the activity has saved its state, but the
        // change can then be lost when the activity is restored. The commit is scheduled rather
        // than run at once, so the fragment cannot be found by tag as soon as show returns.
        transaction.replace(containerId, fragment, tag).commitAllowingStateLoss();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentActivity activity, String tag) {
        // The cast is unchecked, so a fragment of another type under the tag fails with
        // ClassCastException where the result is assigned.
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static void showMakeMemeFragment(FragmentActivity activity, int containerId) {
        show(activity, containerId, new MakeMemeFragment(), MAKE_MEME, true);
    }

    public static void showRegisterFragment(FragmentActivity activity, UserRepository.ProfileCallback callback, int containerId) {
        // UserRepository is passed to show as a Fragment, and its callback is set before it is
        // shown.
        UserRepository register = new UserRepository();
        register.setCallback(callback);
        show(activity, containerId, register, REGISTER, false);
    }

    /** The user's profile as the profile tab; closing it goes back to the home tab. */
    public static void showUserProfile(final FragmentActivity activity, User user, int containerId, int registerContainerId,
                                       boolean hideBackButton, boolean noPadding) {
        ProfileFragment2 profile = new ProfileFragment2();
        // Needs a non-null user, since its userId is read.
        profile.setUser(user, user.userId);
        profile.setHideBackButton(hideBackButton);
        profile.setNoPadding(noPadding);
        // Only a MainActivity host returns to the home tab on close; any other host does nothing.
        profile.setCloseListener(new ProfileFragment2.CloseListener() {
            @Override
            public void onClose() {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showHomeTab();
                }
            }
        });
        show(activity, containerId, profile, USER_PROFILE, false);
    }

    public static void showThumbnails(FragmentActivity activity, int containerId, List<StickerItem> items, int position, boolean isFrame) {
        ThumbFragment thumbs = new ThumbFragment();
        thumbs.setItems(items, position, isFrame);
        show(activity, containerId, thumbs, THUMBS, true);
    }

    /** The feed tab: all posts, or those of hashTag when it is given. */
    public static void showFeeds(FragmentActivity activity, int containerId, int registerContainerId, boolean showHeader,
                                 boolean showLoadingFooter, String hashTag, int sourceType, int pageType, String title,
                                 ProfileFragment.ResultCallback callback) {
        ProfileFragment feed = new ProfileFragment();
        feed.setShowHeader(showHeader);
        feed.setHashTag(hashTag);
        feed.setSourceType(sourceType);
        feed.setPageType(pageType);
        feed.setTitle(title);
        feed.setResultCallback(callback);
        show(activity, containerId, feed, FEEDS, false);
    }

    public static void showLeaderBoard(FragmentActivity activity, int containerId, int registerContainerId) {
        show(activity, containerId, new LeaderBoardFragment(), LEADER_BOARD, false);
    }

    public static CollageFragment showCollage(FragmentActivity activity, int containerId, boolean animate) {
        // Returned so the caller can set its mode and flags. Because the commit is scheduled,
        // settings made right after this returns are in place when the collage's view is created.
        CollageFragment collage = new CollageFragment();
        show(activity, containerId, collage, COLLAGE, animate);
        return collage;
    }

    public static void showGallery(FragmentActivity activity, int containerId, boolean animate) {
        // Added under the gallery's own tag. This class never adds the album and photo fragments
        // looked up below; it only finds them.
        show(activity, containerId, new GalleryFragment(), GalleryFragment.TAG, animate);
    }

    public static NotificationFragment showNotifications(FragmentActivity activity, int containerId, int registerContainerId, boolean animate) {
        // Returned so the caller holds a reference at once, since a lookup by tag finds nothing
        // until the commit runs.
        NotificationFragment notifications = new NotificationFragment();
        show(activity, containerId, notifications, NOTIFICATIONS, animate);
        return notifications;
    }

    public static ProfileFragment findProfileFragment(FragmentActivity activity) {
        return find(activity, FEEDS);
    }

    public static ProfileFragment2 findUserProfileFragment(FragmentActivity activity) {
        return find(activity, USER_PROFILE);
    }

    public static LeaderBoardFragment findLeaderBoardFragment(FragmentActivity activity) {
        return find(activity, LEADER_BOARD);
    }

    public static UserRepository findUserRepository(FragmentActivity activity) {
        return find(activity, REGISTER);
    }

    public static GalleryFragment findGalleryFragment(FragmentActivity activity) {
        return find(activity, GalleryFragment.TAG);
    }

    public static ThumbFragment findThumbFragment(FragmentActivity activity) {
        return find(activity, THUMBS);
    }

    public static CollageFragment findCollageFragment(FragmentActivity activity) {
        return find(activity, COLLAGE);
    }

    public static MakeMemeFragment findMakeMemeFragment(FragmentActivity activity) {
        return find(activity, MAKE_MEME);
    }

    public static GalleryAlbumFragment findGalleryAlbumFragment(FragmentActivity activity) {
        return find(activity, GalleryFragment.TAG_ALBUMS);
    }

    public static GalleryPhotoFragment findGalleryPhotoFragment(FragmentActivity activity) {
        return find(activity, GalleryFragment.TAG_PHOTOS);
    }
}
