/*
 * Shows one user's social profile: a header with name, avatar and follower, following and post
 * counts, a three-column grid of that user's posts, and either a follow button or, on the
 * signed-in user's own profile, settings and a post-creation entry. The host configures it through
 * the setters and setUser before the view is built. onCreateView binds views, and once a User is
 * available, given directly or fetched by id, setupListeners binds the header, loads posts and
 * wires the click handlers. Posts come from one of two loading paths, chosen by whether the user's
 * post id index matches postCount. Follow actions, logout and profile edits report back to
 * MainActivity when that is the host, and changes made in the post viewer reach the host through
 * onBackPressed as dataChanged.
 */
package com.fennolor.art.studio.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.community.adapter.PostGridAdapter;
import com.fennolor.art.studio.common.analytics.Analytics;
import com.fennolor.art.studio.community.data.FirebaseHelper;
import com.fennolor.art.studio.community.data.FollowHelper;
import com.fennolor.art.studio.community.data.PostUploader;
import com.fennolor.art.studio.community.util.LoadingIndicator;
import com.fennolor.art.studio.time.AppSession;
import com.fennolor.art.studio.navigation.NavigationHelper;
import com.fennolor.art.studio.m.g.ImagePicker;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.widget.WrapContentGridLayoutManager;
import com.fennolor.art.studio.util.ActivityUtils;
import com.fennolor.art.studio.widget.GridSpacingItemDecoration;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Marks the class for PermissionsDispatcher, which supplies ProfileFragment2PermissionsDispatcher.
 * pickImage is reached only through that helper's pickImageWithPermissionCheck, and
 * showPermissionRationale is called when the storage permission needs explaining first.
 */
@RuntimePermissions
public class ProfileFragment2 extends Fragment implements PostGridAdapter.OnPostClickListener {

    /**
     * Created in setupPostButton. It receives the gallery result in onActivityResult and then
     * fires the callback that opens the post share screen.
     */
    private ImagePicker postCreator;
    /**
     * Captured once in onCreateView and used by every callback; the instanceof MainActivity checks
     * decide whether host-specific refreshes run.
     */
    private FragmentActivity activity;
    private PostGridAdapter postAdapter;

    private ImageView avatarView;
    private TextView userNameText;
    private View navigationLayout;
    private TextView navigationText;
    private TextView followerNameText;
    private TextView followingNameText;
    private TextView postedNameText;
    private TextView noPostText;

    private TextView followingCountText;
    private TextView followerCountText;
    private TextView postCountText;

    private RecyclerView postList;
    private boolean hideBackButton;
    /**
     * Guards against overlapping follow requests. It is cleared when a follow or unfollow starts
     * and set again only in that request's completion callback, so taps in between are ignored.
     */
    private boolean canFollow = true;
    private CloseListener closeListener;

    private ImageView settingsButton;
    private Button followButton;
    /**
     * The most recent follower or following list opened from this profile; while it is visible,
     * onBackPressed hands the back press to it first.
     */
    private UserListFragment listFragment;
    /**
     * Post viewer opened by openPost. It is kept so its finish callback can remove it and
     * onBackPressed can close it.
     */
    private ProfileFragment postFragment;
    private boolean noPadding;
    /**
     * sourceType and pageType are passed through unchanged to navigation, post-share and login
     * calls; this class never branches on them.
     */
    private int sourceType;
    /**
     * Null until loadPosts first runs, which replaces it with a fresh list on every call; addPost
     * relies on that null check.
     */
    private List<Post> posts;
    private LoadingIndicator loadingHelper;

    private View followingLayout;
    private View followerLayout;
    /**
     * Set only from the post viewer's finish callback when it reports a change, and returned by
     * onBackPressed so the host learns that posts changed.
     */
    private boolean dataChanged;
    /**
     * Created lazily by getPostLoader and then reused; only the old-data path in loadPosts goes
     * through it.
     */
    private PostUploader postLoader;

    private int pageType;
    /**
     * The profile being shown, set by setUser or fetched in onCreateView from userId. Most methods
     * dereference it without a null check, so they assume setupListeners has already run.
     */
    private User user;
    private String userId;

    /**
     * Passed to the login dialog when a signed-out user taps follow. Once a profile is ready, it
     * redraws the follow state and asks MainActivity to refresh the leaderboard and profile
     * screens.
     */
    private UserRepository.ProfileCallback stateListener = new UserRepository.ProfileCallback() {
        @Override
        public void onProfileEmpty() {
        }

        @Override
        public void onProfileReady() {
            // Re-reads AppSession.currentUser so the follow label or the own-profile controls
            // match the account now available.
            updateFollowState();

            if (activity instanceof MainActivity) {
                ((MainActivity) activity).refreshLeaderBoard();
                ((MainActivity) activity).refreshProfileFragment();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only view lookup and static setup happen unconditionally here; click handlers, header
        // binding and post loading wait in setupListeners until a User exists.
        View view = inflater.inflate(cas.car.photo.frames.R.layout.fragment_profile, container, false);

        activity = getActivity();

        userNameText = view.findViewById(cas.car.photo.frames.R.id.txt_profile_user_name);
        avatarView = view.findViewById(cas.car.photo.frames.R.id.imv_profile_avatar);

        postCountText = view.findViewById(cas.car.photo.frames.R.id.txt_profile_posted);
        postList = view.findViewById(cas.car.photo.frames.R.id.rcv_profile_list_post);

        followerCountText = view.findViewById(cas.car.photo.frames.R.id.txt_profile_follower);
        followingCountText = view.findViewById(cas.car.photo.frames.R.id.txt_profile_following);

        settingsButton = view.findViewById(cas.car.photo.frames.R.id.imb_profile_setting);
        followButton = view.findViewById(cas.car.photo.frames.R.id.btn_profile_follow);

        followerLayout = view.findViewById(cas.car.photo.frames.R.id.ll_profile_follower);
        followingLayout = view.findViewById(cas.car.photo.frames.R.id.ll_profile_following);

        navigationLayout = view.findViewById(cas.car.photo.frames.R.id.rlt_profile_btn_navigation);
        navigationText = view.findViewById(cas.car.photo.frames.R.id.txt_profile_btn_navigation);
        followerNameText = view.findViewById(cas.car.photo.frames.R.id.txt_profile_follower_name);
        followingNameText = view.findViewById(cas.car.photo.frames.R.id.txt_profile_following_name);
        postedNameText = view.findViewById(cas.car.photo.frames.R.id.txt_profile_posted_name);
        noPostText = view.findViewById(cas.car.photo.frames.R.id.txt_profile_no_post);

        RelativeLayout loadingLayout = view.findViewById(cas.car.photo.frames.R.id.rlt_profile_loading);
        loadingHelper = new LoadingIndicator();
        loadingHelper.attach(activity, loadingLayout, -1);

        // noPadding is read once here, so it must be set before the view is created; it is also
        // passed on to the user list and the post viewer.
        if (noPadding) {
            view.setPadding(0, 0, 0, 0);
        }

        // Order matters: postCreator and postAdapter must exist before setupListeners, which can
        // run synchronously in the else branch below and starts loadPosts into the adapter.
        setupBackButton(view);
        setupPostButton();
        setupRecyclerView();

        // With no User and an empty userId, nothing is loaded, so the header stays blank and no
        // click handlers are attached.
        if (user == null) {
            if (!TextUtils.isEmpty(userId)) {
                // The user is fetched asynchronously and the fragment may be detached by the time
                // the answer arrives, hence the isAdded checks in both callbacks.
                FirebaseHelper.loadUser(userId, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            User loadedUser = dataSnapshot.getValue(User.class);
                            // The loaded user is applied only when both the value and the isAdded()
                            // check pass. Otherwise the result is dropped and nothing is bound.
                            if (loadedUser != null && isAdded()) {
                                user = loadedUser;
                                setupListeners();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // getString needs an attached fragment, so the error toast is shown only
                        // while attached.
                        if (isAdded()) {
                            Toast.makeText(activity, getString(cas.car.photo.frames.R.string.exception_unexpected), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else {
            setupListeners();
        }

        return view;
    }


    private void setupRecyclerView() {
        float listSpace = getResources().getDimension(cas.car.photo.frames.R.dimen.profile_adapter_item);
        int columnCount = 3;
        // Three square cells share the screen width after four gaps are removed, two outer edges
        // and two between columns. With widthPixels 1080 and a 12px dimension, (1080 - 12 * 4) / 3
        // = 344px per cell, used for both width and height.
        float itemWidth = ((getResources().getDisplayMetrics().widthPixels) - (listSpace * (columnCount + 1))) / (columnCount);

        postAdapter = new PostGridAdapter(new ArrayList<Post>(), activity, cas.car.photo.frames.R.layout.item_profile_social);
        postAdapter.setItemWidth(itemWidth);
        postAdapter.setItemHeight(itemWidth);
        postAdapter.setClickListener(this);

        // Stable ids and disabled change animations make the notifyDataSetChanged that
        // updateEmptyState calls on each change rebind cells without change animations.
        postAdapter.setHasStableIds(true);
        postList.setHasFixedSize(true);
        postList.addItemDecoration(new GridSpacingItemDecoration(columnCount, ActivityUtils.getSpacing(activity, 2), true));
        postList.setLayoutManager(new WrapContentGridLayoutManager(activity, columnCount));

        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);

        postList.setItemAnimator(itemAnimator);
        postList.setAdapter(postAdapter);
    }

    private void setupBackButton(View view) {
        ImageButton backButton = view.findViewById(cas.car.photo.frames.R.id.menu_back);
        if (hideBackButton) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A host-supplied CloseListener takes over closing. Otherwise the fragment
                    // removes itself, allowing state loss so the click still works after the
                    // activity has saved its state.
                    if (closeListener != null) {
                        closeListener.onClose();
                    } else {
                        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.remove(ProfileFragment2.this);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
            });
        }
    }

    private void setupPostButton() {
        postCreator = new ImagePicker(activity);
        postCreator.setCallback(new ImagePicker.PickCallback() {
            @Override
            public void onImagePicked() {
                // The picked image path goes to the share screen. When a share returns a User, it
                // replaces the shown one, so the updateCounts below reads the returned data.
                ActivityUtils.openPostShare(activity, postCreator.imagePath, sourceType, pageType,
                        null, "PostInProfile", new PostShareFragment.OnPostSharedListener() {
                            @Override
                            public void onPostShared(User user) {
                                if (user != null) ProfileFragment2.this.user = user;

                                if (activity != null && activity instanceof MainActivity) {
                                    ((MainActivity) activity).showPendingItem();
                                }
                                updateCounts();
                            }
                        });

                Analytics.logEvent(activity, "Profile-CreatePost");
            }
        });
    }

    private void setupListeners() {
        // Avatar taps open the full viewer only when an avatar URL exists.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user != null && !TextUtils.isEmpty(user.avatarUrl)) {
                    NavigationHelper.openAvatarViewer(activity, sourceType, user.avatarUrl);
                    Analytics.logEvent(activity, "Profile-Avatar");
                }
            }
        });

        // The header and posts are bound here, which makes setupListeners the single point where a
        // newly available User appears on screen.
        bindProfileInfo();
        loadPosts();

        followerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty follower or following list opens nothing.
                if (user.followerList.size() > 0) {
                    listFragment = NavigationHelper.openUserList(activity, sourceType, pageType, user.followerList, null, noPadding);
                    Analytics.logEvent(activity, "Profile-Follower");
                }
            }
        });


        followingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user.followingList.size() > 0) {
                    listFragment = NavigationHelper.openUserList(activity, sourceType, pageType, user.followingList, null, noPadding);
                    Analytics.logEvent(activity, "Profile-Following");
                }
            }
        });

        // Fills the three counters and, through updateFollowState, chooses between the own-profile
        // controls and the follow button.
        updateCounts();

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PopupMenu popup = new PopupMenu(activity, settingsButton);
                popup.getMenuInflater().inflate(cas.car.photo.frames.R.menu.profile_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Both branches clear AppSession.currentUser. Only a MainActivity host
                        // also drops its user listener, returns to home, refreshes data, badge and
                        // leaderboard, and closes this profile through the CloseListener.
                        if (item.getItemId() == cas.car.photo.frames.R.id.menu_profile_logout) {
                            // logout user
                            FirebaseAuth.getInstance().signOut();

                            if (activity instanceof MainActivity) {
                                MainActivity mainActivity = (MainActivity) activity;
                                mainActivity.removeUserListener();
                                AppSession.currentUser = null;
                                mainActivity.showHomeTab();
                                mainActivity.refreshFragmentData();
                                mainActivity.hideFeedBadge();
                                mainActivity.refreshLeaderBoard();

                                if (closeListener != null) {
                                    closeListener.onClose();
                                }
                            } else {
                                AppSession.currentUser = null;
                            }

                            Analytics.logEvent(activity, "Profile-Logout");

                        } else if (item.getItemId() == cas.car.photo.frames.R.id.menu_profile_edit) {
                            // After a successful edit, only the name and avatar are rebound;
                            // counts and posts stay as they were.
                            NavigationHelper.openProfileEditor(activity, sourceType, new ProfileEditFragment.OnProfileEditResultListener() {
                                @Override
                                public void onResult(boolean isSuccess) {
                                    if (isSuccess) {
                                        bindProfileInfo();
                                        Analytics.logEvent(activity, "Profile-DoneEdit");
                                    }
                                }
                            });

                            Analytics.logEvent(activity, "Profile-Edit");
                        }
                        // Returning true marks every menu item as handled, including items that
                        // match neither branch.
                        return true;
                    }
                });
                popup.show();
            }
        });

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Signed-out users get the login dialog instead, and stateListener refreshes the
                // follow state afterwards.
                if (AppSession.currentUser != null) {
                    if (user != null) {

                        if (canFollow) {
                            canFollow = false;

                            boolean followState;
                            // The current membership decides the action: a user who is already
                            // followed gets unfollowed.
                            if (user.isFollowedByUser(AppSession.currentUser.userId)) {
                                FirebaseHelper.unfollowUser(user, AppSession.currentUser, new FollowHelper.CompletionListener() {
                                    @Override
                                    public void onComplete(boolean isSuccess) {
                                        // Re-enabled on completion whatever isSuccess is, so a
                                        // failed request does not lock the button.
                                        canFollow = true;

                                        if (activity != null && activity instanceof MainActivity) {
                                            ((MainActivity) activity).updateFeedPost(user.userId, AppSession.currentUser.userId, false);
                                            ((MainActivity) activity).refreshLeaderBoard();
                                        }
                                    }
                                });

                                followState = false;
                                Analytics.logEvent(activity, "Profile-UnFollowOther");

                            } else {

                                FirebaseHelper.followUser(user, AppSession.currentUser, new FollowHelper.CompletionListener() {
                                    @Override
                                    public void onComplete(boolean isSuccess) {
                                        canFollow = true;
                                        if (activity != null && activity instanceof MainActivity) {
                                            ((MainActivity) activity).updateFeedPost(user.userId, AppSession.currentUser.userId, true);
                                            ((MainActivity) activity).refreshLeaderBoard();
                                        }
                                    }
                                });

                                followState = true;
                                Analytics.logEvent(activity, "Profile-FollowOther");
                            }

                            // The label is set at once instead of waiting for onComplete.
                            // updateCounts then runs updateFollowState, which sets the label again
                            // from user.isFollowedByUser.
                            setFollowButtonText(followState);
                            updateCounts();
                        }
                    } else {
                        Toast.makeText(activity, "Cannot follow", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    NavigationHelper.openLoginDialog(getActivity(), stateListener, pageType);
                }
            }
        });

        navigationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the permissions helper, so pickImage runs only once storage read
                // access is granted, possibly after showPermissionRationale. The 2608 here must
                // match the request code checked in onActivityResult.
                ProfileFragment2PermissionsDispatcher.pickImageWithPermissionCheck(ProfileFragment2.this, 2608);
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so it is closed only by its two buttons, which resume or
     * abandon the pending permission request; the request is therefore always answered by a button
     * press.
     */
    private void showPermissionDialog(final PermissionRequest c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(cas.car.photo.frames.R.string.positive_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                c.proceed();
            }
        });

        builder.setNegativeButton(cas.car.photo.frames.R.string.negative_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                c.cancel();
            }
        });

        builder.setTitle(cas.car.photo.frames.R.string.permission_education_title);
        builder.setCancelable(false);
        builder.setMessage(cas.car.photo.frames.R.string.permission_education_message);
        builder.show();
    }

    /**
     * Runs after every change to the post list and does nothing before setupRecyclerView has
     * created the adapter. With zero items, the list becomes INVISIBLE rather than GONE, so it
     * keeps its layout space while the no-post text shows.
     */
    private void updateEmptyState() {
        if (postAdapter != null) {
            if (postAdapter.getItemCount() <= 0) {
                noPostText.setVisibility(View.VISIBLE);
                postList.setVisibility(View.INVISIBLE);

            } else {
                postList.setVisibility(View.VISIBLE);
                noPostText.setVisibility(View.GONE);
            }

            postAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds posts from scratch on each call, so repeated calls, such as after the post viewer
     * reports changes, do not duplicate entries. Requires user to be set.
     */
    void loadPosts() {
        posts = new ArrayList<>();
        loadingHelper.show();
        postList.setVisibility(View.INVISIBLE);

        // A mismatch between the stored post id list and postCount selects the old-data loader.
        // For example, 3 ids with postCount 5 takes that path, and its results then rewrite both
        // the count and the index.
        boolean noPostList = user.postIdList.size() != user.postCount;

        if (noPostList) {
            // old data
            getPostLoader().loadOldPosts(user, new PostUploader.PostsCallback() {
                @Override
                public void onPostsLoaded(List<Post> loadedPosts) {
                    // A result that arrives when the isAdded() check fails is ignored, so it is not
                    // bound to views.
                    if (!isAdded()) {
                        return;
                    }

                    loadingHelper.hide();

                    if (loadedPosts != null) {
                        // sort list
                        Collections.sort(loadedPosts, new Comparator<Post>() {
                            @Override
                            public int compare(Post post1, Post post2) {
                                int result = post1.dateTime > post2.dateTime ? -1 : post1.dateTime < post2.dateTime ? 1 : 0;
                                return -1 * result; // reverse the order
                            }
                        });

                        // posts was reset at the start of loadPosts, so it holds only this result.
                        posts.addAll(loadedPosts);
                        postAdapter.setItems(posts);

                        // Writes back the number actually loaded: postCount 5 with 4 posts loaded
                        // becomes 4, is saved, and the counters are redrawn.
                        if (user.postCount != posts.size()) {
                            // update posts count
                            user.postCount = posts.size();
                            FirebaseHelper.updatePostCount(user.userId, user.postCount);
                            updateCounts();
                        }

                        // Stores an index entry of postId to true for every loaded post, so the
                        // saved index covers all of them.
                        if (posts.size() > 0) {
                            Map<String, Object> indexMap = new HashMap<>();
                            for (Post post : posts) {
                                indexMap.put(post.postId, true);
                            }

                            // update posts index
                            FirebaseHelper.updatePostIndex(user.userId, indexMap);
                        }
                    }

                    updateEmptyState();
                }
            });
            Analytics.logEvent(activity, "Profile-OldLoadList");

        } else {
            // The indexed path creates a new PostUploader on each call instead of using the cached
            // one from getPostLoader.
            PostUploader loader = new PostUploader();
            loader.loadIndexedPosts(user, new PostUploader.PostsCallback() {
                @Override
                public void onPostsLoaded(List<Post> loadedPosts) {
                    if (!isAdded()) {
                        return;
                    }

                    loadingHelper.hide();

                    if (loadedPosts != null) {
                        Collections.sort(loadedPosts, new Comparator<Post>() {
                            @Override
                            public int compare(Post post1, Post post2) {
                                int result = post1.dateTime > post2.dateTime ? -1 : post1.dateTime < post2.dateTime ? 1 : 0;
                                return -1 * result; // reverse the order
                            }
                        });

                        posts.addAll(loadedPosts);
                        postAdapter.setItems(posts);
                    } else {
                        posts = new ArrayList<>();
                        postAdapter.setItems(posts);
                    }

                    updateEmptyState();
                }
            });
        }
    }

    private void updateFollowState() {
        // It is the user's own profile when the signed-in user id equals the shown user id. That
        // profile gets settings and the post-creation entry, and the follow button is hidden.
        if (AppSession.currentUser != null && AppSession.currentUser.userId.equals(user.userId)) {
            // it is my profile
            followButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.VISIBLE);
            navigationLayout.setVisibility(View.VISIBLE);

        } else {

            settingsButton.setVisibility(View.GONE);
            // On other users' profiles, the three counter labels get top padding from
            // padding_profile_navigation_text, and settings and the post-creation entry are
            // hidden.
            int adjustItem = (int) getResources().getDimension(cas.car.photo.frames.R.dimen.padding_profile_navigation_text);
            followerNameText.setPadding(0, adjustItem, 0, 0);
            followingNameText.setPadding(0, adjustItem, 0, 0);
            postedNameText.setPadding(0, adjustItem, 0, 0);

            // When signed out, the label is left as it was; the button still shows, and a tap
            // leads to login.
            if (AppSession.currentUser != null) {
                if (user.isFollowedByUser(AppSession.currentUser.userId)) {
                    setFollowButtonText(true);
                } else {
                    setFollowButtonText(false);
                }
            }

            navigationLayout.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }
    }

    private void setFollowButtonText(boolean isFollow) {
        if (isFollow) {
            followButton.setText(getResources().getString(cas.car.photo.frames.R.string.following));
        } else {
            followButton.setText(getResources().getString(cas.car.photo.frames.R.string.follow));
        }
    }

    /**
     * Without an avatar URL, nothing is loaded, so avatarView keeps whatever image it already
     * shows.
     */
    private void bindProfileInfo() {
        userNameText.setText(user.getDisplayName());

        userNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        if (user.avatarUrl != null && !user.avatarUrl.equals("")) {
            // load avatar
            RequestCreator creator = Picasso.with(getActivity()).load(user.avatarUrl);
            creator.placeholder(cas.car.photo.frames.R.drawable.ic_avatar_user_2);
            creator.error(cas.car.photo.frames.R.drawable.ic_avatar_user_2);
            creator.fit();
            creator.into(avatarView);
        }
    }

    /**
     * Counters are redrawn before the insert and read user.postCount, not posts. The insert is
     * skipped while posts is null, and index must lie between 0 and posts.size(), or ArrayList.add
     * throws IndexOutOfBoundsException.
     */
    public void addPost(Post post, int index) {
        updateCounts();

        if (posts != null) {
            posts.add(index, post);
            updateEmptyState();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the 2608 gallery request with RESULT_OK reaches postCreator; cancelled picks are
        // ignored.
        if (requestCode == 2608) {
            if (resultCode == Activity.RESULT_OK) {
                postCreator.handleResult(intent);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant result to the permissions helper, which decides whether pickImage runs.
        ProfileFragment2PermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }


    @OnShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void showPermissionRationale(final PermissionRequest callback) {

        showPermissionDialog(callback);
    }

    /**
     * Created on first use, so every old-data load shares one PostUploader.
     */
    public PostUploader getPostLoader() {
        if (postLoader == null) {
            postLoader = new PostUploader();
        }
        return postLoader;
    }

    /**
     * Requires user and the counter views. Each of the many callers ends by re-running
     * updateFollowState.
     */
    public void updateCounts() {
        followingCountText.setText("" + user.followingList.size());
        followerCountText.setText("" + user.followerList.size());
        postCountText.setText("" + user.postCount);

        updateFollowState();
    }

    /**
     * Gives the back press to the topmost visible overlay in a fixed order: profile editor, this
     * profile's user list, this profile's post viewer, the post viewer found by NavigationHelper,
     * the UserRepository screen, then the post share screen. Only when none is visible does the
     * CloseListener close the profile. The local postFragment shadows the field, hence
     * this.postFragment. The return value is dataChanged, not whether the press was handled.
     */
    public boolean onBackPressed() {
        ProfileFragment postFragment = NavigationHelper.getPostFragment(activity);
        ProfileEditFragment profileEditor = NavigationHelper.getProfileEditFragment(activity);
        UserRepository userListFragment = NavigationHelper.getUserFragment(activity);
        PostShareFragment postShareFragment = NavigationHelper.getPostShareFragment(activity);

        if (profileEditor != null && profileEditor.isVisible()) {
            profileEditor.closeEditor();

        } else if (listFragment != null && listFragment.isVisible()) {

            // Counters are redrawn only when the user list reports true.
            if (listFragment.onBackPressed()) {
                updateCounts();
            }

        } else if (this.postFragment != null && this.postFragment.isVisible()) {
            this.postFragment.close();

        } else if (postFragment != null && postFragment.isVisible()) {
            postFragment.close();

        } else if (userListFragment != null && userListFragment.isVisible()) {
            userListFragment.closeRegister();

        } else if (postShareFragment != null && postShareFragment.isVisible()) {
            postShareFragment.confirmDiscard();

        } else if (closeListener != null) {
            closeListener.onClose();
        }
        return dataChanged;
    }

    @Override
    public void openPost(Post post, int position) {

        // The viewer's finish callback always removes the viewer, and when it reports changes it
        // also refreshes this profile and records dataChanged.
        ProfileFragment.ResultCallback postResultCallback = new ProfileFragment.ResultCallback() {
            @Override
            public void onFinished(boolean dataChanged) {

                if (postFragment != null) {
                    FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.remove(postFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }

                if (dataChanged) {

                    // On the signed-in user's own profile, AppSession.currentUser replaces user
                    // before the recount and reload.
                    if (user != null && AppSession.currentUser != null && user.userId.equals(AppSession.currentUser.userId)) {
                        user = AppSession.currentUser;
                    }

                    updateCounts();
                    loadPosts();

                    ProfileFragment2.this.dataChanged = dataChanged;
                    if (activity != null && activity instanceof MainActivity) {
                        ((MainActivity) activity).refreshProfileFragment();
                    }
                }
            }

            @Override
            public void onListLoaded(List<Post> subPosts) { }
        };

        // Opens the viewer at the tapped position over the current posts list, full screen, with a
        // close button and no header.
        postFragment = ProfileFragment.newInstance(user.userId, true, position);
        postFragment.setPosts(posts);
        postFragment.setSourceType(sourceType);
        postFragment.setShowHeader(false);
        postFragment.setTabType(2);
        postFragment.setPageType(pageType);
        postFragment.setShowCloseButton(true);
        postFragment.setResultCallback(postResultCallback);
        postFragment.setNoPadding(noPadding);
        postFragment.setFullscreen(true);
        postFragment.setTitle(user.getDisplayName());

        NavigationHelper.showPostFragment(activity, sourceType, postFragment);
        Analytics.logEvent(activity, "Profile-SeePost");
    }


    /**
     * Runs only after the storage read permission check. If no activity handles ACTION_GET_CONTENT
     * for images, a toast is shown instead of the exception propagating.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void pickImage(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, getString(cas.car.photo.frames.R.string.save_image_lib_no_gallery), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These setters configure the fragment and matter only if called before onCreateView, which
     * reads noPadding and hideBackButton once.
     */
    public void setNoPadding(boolean noPadding) {
        this.noPadding = noPadding;
    }

    public void setHideBackButton(boolean hideBackButton) {
        this.hideBackButton = hideBackButton;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    /**
     * A non-null user is shown directly; otherwise onCreateView fetches the user by userId, and
     * when both are empty nothing is shown.
     */
    public void setUser(User user, String userId) {
        this.user = user;
        this.userId = userId;
    }

    /**
     * Lets the host decide how the profile is dismissed; the back button, logout and onBackPressed
     * all call it when it is set.
     */
    public interface CloseListener {
        void onClose();
    }
}
