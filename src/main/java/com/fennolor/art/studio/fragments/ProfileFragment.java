/*
 * Shows a list of posts that either came in through setPosts, shown as given and scrolled to a
 * start position, or were loaded once from the database, optionally narrowed to one hash tag. A
 * database load rebuilds the items list shared with the adapter: an optional row of all configured
 * tags, the posts, and, unless the user is ad-free, a null slot after every fourth post, which
 * fillNextAd then fills or removes one at a time. The fragment is the adapter's row listener:
 * like, not-funny, comment and follow first require a session user, and changes update rows
 * locally and set dataChanged. The setters must run before onCreateView, which reads them once to
 * build the header and to choose between given and loaded posts. The static closeTopScreen closes
 * the topmost visible social screen over any tab.
 */
package com.fennolor.art.studio.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.ads.AdLoadCallback;
import com.fennolor.art.studio.ads.RewardManager;
import com.fennolor.art.studio.ads.facebook.FacebookNativeAds;
import com.fennolor.art.studio.common.DialogHelper;
import com.fennolor.art.studio.common.prefs.Prefs;
import com.fennolor.art.studio.community.data.FirebaseHelper;
import com.fennolor.art.studio.community.data.FollowHelper;
import com.fennolor.art.studio.m.FragmentNavigator;
import com.fennolor.art.studio.navigation.NavigationHelper;
import com.fennolor.art.studio.social.feed.SocialFeedAdapter;
import com.fennolor.art.studio.social.model.HashTagCategory;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.time.AppSession;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The feed: the posts of the database newest first (or those of a hash tag), with the tag strip
 * and an ad after every few posts. Given posts, it is the post list a profile opens instead.
 * Every action of a post row is handled here.
 */
public class ProfileFragment extends Fragment implements SocialFeedAdapter.PostActionListener {
    /**
     * A null ad slot follows each fourth post: with 10 posts, slots follow the posts at indices 3
     * and 7.
     */
    private static final int AD_EVERY = 4;
    /**
     * Tags of the screens closeTopScreen may close; a visible fragment with any other tag is
     * passed over there.
     */
    private static final String[] CHILD_SCREENS = {NavigationHelper.COMMENTS, NavigationHelper.FULLSCREEN,
            NavigationHelper.USER_LIST, NavigationHelper.POST_LIST, NavigationHelper.PROFILE, NavigationHelper.HASH_TAG_FEED, NavigationHelper.LOGIN};

    /**
     * Shared with the adapter, which renders from it: Post rows, at most one tag-list row at the
     * start, and ad slots that stay null until an ad fills them.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * When non-null, these posts are shown and no database load ever replaces them.
     */
    private List<Post> givenPosts;
    private int startPosition;
    private SocialFeedAdapter adapter;
    private RecyclerView list;
    private View badge;
    private String title;
    private String hashTag;
    private int sourceType;
    private int pageType;
    private int tabType;
    private boolean showHeader = true;
    private boolean showCloseButton;
    private boolean noPadding;
    private boolean fullscreen;
    /**
     * Set by any like, not-funny, follow or delete, and reported through onFinished when a
     * given-posts list closes.
     */
    private boolean dataChanged;
    private ResultCallback resultCallback;

    /**
     * onFinished lets a host close a given-posts list itself; onListLoaded receives the filtered,
     * sorted posts of each database load.
     */
    public interface ResultCallback {
        void onFinished(boolean dataChanged);

        void onListLoaded(List<Post> posts);
    }

    /** The post list of a profile, starting at position. */
    public static ProfileFragment newInstance(String userId, boolean showCloseButton, int position) {
        // userId is not kept; only the close button and start position are set, and the posts come
        // from setPosts or, without it, from a database load.
        ProfileFragment fragment = new ProfileFragment();
        fragment.showCloseButton = showCloseButton;
        fragment.startPosition = position;
        return fragment;
    }

    public void setPosts(List<Post> posts) {
        givenPosts = posts;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public void setTabType(int tabType) {
        this.tabType = tabType;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    public void setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void setNoPadding(boolean noPadding) {
        this.noPadding = noPadding;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHashTag(String hashTag) {
        this.hashTag = hashTag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        // A clickable root consumes taps, so when this feed is shown fullscreen over another
        // screen, touches do not reach the screen beneath.
        view.setClickable(fullscreen);
        if (noPadding) {
            view.setPadding(0, 0, 0, 0);
        }
        // The header stays when a close button is needed, even if showHeader is false.
        view.findViewById(R.id.rlt_feed_header).setVisibility(showHeader || showCloseButton ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.textView_header)).setText(title);
        View back = view.findViewById(R.id.menu_back);
        back.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        badge = view.findViewById(R.id.vie_feed_badge);
        list = view.findViewById(R.id.rcv_feed_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SocialFeedAdapter(items, getActivity());
        adapter.setListener(this);
        adapter.setShowEditButton(true);
        list.setAdapter(adapter);
        // Given posts are added as they are, with no tag row and no ad slots; startPosition is
        // used only on this path.
        if (givenPosts != null) {
            items.addAll(givenPosts);
            list.scrollToPosition(startPosition);
        } else {
            refreshData();
        }
        return view;
    }

    /** Loads the posts again. */
    public void refreshData() {
        // Does nothing before onCreateView has built the adapter, or when posts were given, so a
        // given-posts list keeps its contents.
        if (adapter == null || givenPosts != null) {
            return;
        }
        // The loading footer shows until markReachedEnd runs in either callback.
        adapter.setShowLoadingFooter(true);
        adapter.notifyDataSetChanged();
        FirebaseHelper.posts().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The single read may answer after the fragment was removed; items and the adapter
                // are then left untouched.
                if (!isAdded()) {
                    return;
                }
                List<Post> posts = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    Post post = child.getValue(Post.class);
                    // With no hash tag every post passes; with one, only posts whose hashTags
                    // contain it exactly.
                    if (hashTag == null || post.hashTags.contains(hashTag)) {
                        posts.add(post);
                    }
                }
                // Orders by dateTime ascending, so a post with a lower timestamp comes earlier in
                // the list.
                Collections.sort(posts, new Comparator<Post>() {
                    @Override
                    public int compare(Post a, Post b) {
                        return Long.compare(a.dateTime, b.dateTime);
                    }
                });
                // Cleared only once data has arrived, so the old rows stay visible while the load
                // runs.
                items.clear();
                // The tag strip is a single item, a list of every tag of every category, and it
                // appears only in the unfiltered feed.
                if (hashTag == null && AppSession.config != null) {
                    List<Object> tags = new ArrayList<>();
                    for (HashTagCategory category : AppSession.config.hashTagCategory) {
                        tags.addAll(category.hashTagList);
                    }
                    items.add(tags);
                }
                boolean ads = !Prefs.isAdFree(getActivity());
                for (int i = 0; i < posts.size(); i++) {
                    items.add(posts.get(i));
                    // i % 4 == 3 places a slot after the 4th, 8th, 12th post and so on; a last
                    // group of fewer than four posts gets no slot.
                    if (ads && i % AD_EVERY == AD_EVERY - 1) {
                        items.add(null);
                    }
                }
                adapter.markReachedEnd();
                adapter.notifyDataSetChanged();
                // The ad chain starts only after the rows are in place, because it finds slots by
                // their null entries.
                fillNextAd();
                if (resultCallback != null) {
                    resultCallback.onListLoaded(posts);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                if (isAdded()) {
                    // On a failed read the footer goes away and any earlier rows remain.
                    adapter.markReachedEnd();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /** Fills the first empty ad slot from the network the feed uses, or drops it, then the next. */
    private void fillNextAd() {
        // The first null in items is the next unfilled slot; filling or removing it lets the next
        // call find the following one, so only one ad request is outstanding at a time.
        final int slot = items.indexOf(null);
        if (slot < 0 || getActivity() == null) {
            return;
        }
        AdLoadCallback callback = new AdLoadCallback() {
            @Override
            public void onAdLoaded(Object item) {
                // A refresh may rebuild the list while an ad loads, so the ad is placed only if
                // the slot is still in range and still empty.
                if (isAdded() && slot < items.size() && items.get(slot) == null) {
                    items.set(slot, item);
                    adapter.notifyItemChanged(slot);
                    fillNextAd();
                }
            }

            @Override
            public void onAdFailed() {
                if (isAdded() && slot < items.size() && items.get(slot) == null) {
                    // A slot whose ad failed is removed rather than left blank, and the chain
                    // moves on to the next slot.
                    adapter.removeItem(slot);
                    fillNextAd();
                }
            }
        };
        // RewardManager picks the ad network that serves each slot.
        if (RewardManager.getInstance().useAdmobNative()) {
            AdHelper.loadAd(getActivity(), callback);
        } else {
            FacebookNativeAds.loadNative(getActivity(), "fb_native_feed", callback);
        }
    }

    /** The author's followers change on every post by them. */
    public void updatePost(String authorId, String followerId, boolean follow) {
        // Every loaded post by this author is updated, since each post carries its own copy of the
        // author's follower list.
        for (Object item : items) {
            if (item instanceof Post && ((Post) item).author != null && authorId.equals(((Post) item).author.userId)) {
                List<String> followers = ((Post) item).author.followerList;
                // Removing before adding keeps a follower from being listed twice; with follow
                // false, the id is only removed.
                followers.remove(followerId);
                if (follow) {
                    followers.add(followerId);
                }
            }
        }
        refreshCounts();
    }

    public void setBadgeVisibility(int visibility) {
        if (badge != null) {
            badge.setVisibility(visibility);
        }
    }

    public void refreshCounts() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Closes the screen opened last over the feed, or else leaves the feed tab for home. */
    public void closeProfile() {
        // Falls back to the home tab only when no social screen was open and the host is
        // MainActivity.
        if (!closeTopScreen(getActivity()) && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showHomeTab();
        }
    }

    /**
     * Closes the social screen opened last over a tab; false when none is open. Comments that
     * changed refresh the counts of the feeds.
     */
    public static boolean closeTopScreen(FragmentActivity activity) {
        List<Fragment> screens = activity.getSupportFragmentManager().getFragments();
        // Scans from the end of the manager's fragment list backward, so the most recently added
        // visible screen is closed first.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Fragment child = screens.get(i);
            if (Arrays.asList(CHILD_SCREENS).contains(child.getTag()) && child.isVisible()) {
                // A comment screen handles its own back press; only when that returns true are the
                // counts of every ProfileFragment refreshed, and true is returned either way.
                if (child instanceof CommentFragment) {
                    if (((CommentFragment) child).handleBackPress()) {
                        for (Fragment screen : screens) {
                            if (screen instanceof ProfileFragment) {
                                ((ProfileFragment) screen).refreshCounts();
                            }
                        }
                    }
                } else if (child instanceof FullscreenImageFragment) {
                    ((FullscreenImageFragment) child).closeFullscreen();
                } else if (child instanceof ProfileFragment2) {
                    ((ProfileFragment2) child).onBackPressed();
                } else if (child instanceof ProfileFragment) {
                    ((ProfileFragment) child).close();
                } else {
                    NavigationHelper.close(activity, child);
                }
                // At most one screen closes per call.
                return true;
            }
        }
        return false;
    }

    /** Closes the post list: its callback does, or it removes itself. */
    public void close() {
        // A given-posts list lets its callback close it and learn whether anything changed; any
        // other list removes itself.
        if (resultCallback != null && givenPosts != null) {
            resultCallback.onFinished(dataChanged);
        } else {
            NavigationHelper.close(getActivity(), this);
        }
    }

    /**
     * With no session user the login dialog opens first; callers act only when the result is
     * non-null. When sign-in later succeeds, the dialog's callback refreshes the rows and
     * MainActivity's profile tab.
     */
    private User signedIn() {
        if (AppSession.currentUser == null) {
            NavigationHelper.openLoginDialog(getActivity(), new UserRepository.ProfileCallback() {
                @Override
                public void onProfileReady() {
                    refreshCounts();
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).refreshProfileFragment();
                    }
                }

                @Override
                public void onProfileEmpty() {
                }
            }, pageType);
        }
        return AppSession.currentUser;
    }

    @Override
    public void onLikeClicked(Post post, int position) {
        if (signedIn() != null) {
            // The row is redrawn at once with no completion listener, so the UI does not wait for
            // the write.
            FirebaseHelper.toggleLike(post, AppSession.currentUser, null);
            adapter.notifyItemChanged(position);
            dataChanged = true;
        }
    }

    @Override
    public void onNotFunnyClicked(List<String> hashTags, Post post, int position) {
        if (signedIn() != null) {
            FirebaseHelper.toggleNotFunny(post, AppSession.currentUser, null);
            adapter.notifyItemChanged(position);
            dataChanged = true;
        }
    }

    @Override
    public void onCommentClicked(Post post, int position) {
        if (signedIn() != null) {
            NavigationHelper.openComments(getActivity(), post, AppSession.currentUser, position);
        }
    }

    @Override
    public void onFollowClicked(final Post post, int position) {
        final User me = signedIn();
        // Does nothing without a session user, for a post with no author, or on the user's own
        // post.
        if (me == null || post.author == null || me.userId.equals(post.author.userId)) {
            return;
        }
        // The author is read fresh, so the choice between follow and unfollow rests on the stored
        // follower list rather than on the post's copy.
        FirebaseHelper.loadUser(post.author.userId, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                User author = snapshot.getValue(User.class);
                if (author == null) {
                    return;
                }
                final boolean follow = !author.isFollowedByUser(me.userId);
                FollowHelper.CompletionListener done = new FollowHelper.CompletionListener() {
                    @Override
                    public void onComplete(boolean isSuccess) {
                        // Completion, successful or not, only refreshes the leaderboard.
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).refreshLeaderBoard();
                        }
                    }
                };
                if (follow) {
                    FirebaseHelper.followUser(author, me, done);
                } else {
                    FirebaseHelper.unfollowUser(author, me, done);
                }
                // Local rows change right after the request is sent, before its completion
                // listener runs.
                updatePost(author.userId, me.userId, follow);
                dataChanged = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    @Override
    public void onAuthorClicked(Post post, int position) {
        NavigationHelper.openProfile(getActivity(), null, post.author.userId, sourceType, pageType, null, false, false, null);
    }

    @Override
    public void onNoAuthorPost(Post post, int position) {
    }

    @Override
    public void onHashTagClicked(String tag) {
        // A tag opens a new fullscreen feed for that tag, titled "#tag" and with a close button;
        // without setPosts, that feed loads from the database.
        ProfileFragment feed = new ProfileFragment();
        feed.setHashTag(tag);
        feed.setTitle("#" + tag);
        feed.setShowCloseButton(true);
        feed.setFullscreen(true);
        NavigationHelper.open(getActivity(), feed, NavigationHelper.HASH_TAG_FEED);
    }

    @Override
    public void onHashTagSelected(String tag) {
        onHashTagClicked(tag);
    }

    /** An own post's menu: delete it, after asking. */
    @Override
    public void onEditPost(View view, final Post post, final int position, List<String> selectedTags) {
        // Every item of the menu leads to the same delete confirmation.
        PopupMenu menu = new PopupMenu(getActivity(), view);
        menu.getMenuInflater().inflate(R.menu.edit_post_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                DialogHelper.showConfirmDialog(getActivity(), getString(R.string.confirm_dialog_button),
                        getString(R.string.delete_post_message), getString(R.string.delete_dialog_button), true, true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FirebaseHelper.deletePost(post, AppSession.currentUser, null);
                                // The row goes at once; indexOf finds the post by equality in
                                // items rather than using the adapter position passed in.
                                adapter.removeItem(items.indexOf(post));
                                dataChanged = true;
                                // If the user's own profile is open, it is reset to the session
                                // user and reloaded so that its counts and posts match.
                                ProfileFragment2 own = FragmentNavigator.findUserProfileFragment(getActivity());
                                if (own != null) {
                                    own.setUser(AppSession.currentUser, AppSession.currentUser.userId);
                                    own.updateCounts();
                                    own.loadPosts();
                                }
                            }
                        });
                return true;
            }
        });
        menu.show();
    }

    @Override
    public void onPostClicked(Post post, int position) {
        NavigationHelper.openAvatarViewer(getActivity(), sourceType, post.imagePath);
    }

    @Override
    public void onLikesClicked(Post post, int position) {
        // Opens the list of users who liked the post, from its likedList ids.
        NavigationHelper.openUserList(getActivity(), sourceType, pageType, post.likedList, null, noPadding);
    }
}
