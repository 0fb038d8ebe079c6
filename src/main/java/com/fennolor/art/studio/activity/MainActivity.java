/*
 * Runs the app's home screen. It builds the sticker, frame and favorite lists and the ad slots,
 * then sends each tap through one pipeline: record a pending sticker or frame choice, check
 * storage permission, launch the system image picker, and start the frame editor with that choice
 * as extras. onActivityResult routes results by request code: 123 goes to imagePicker, 1905 to the
 * instant-share picker, 54 to the camera file, 2911 and 3011 to the shop, and 404 is the editor's
 * return. A bottom bar switches four tab containers through selectTab, gated by ProgressGate.
 * While a user is signed in, a Firebase listener keeps their notifications current, and onDestroy
 * prunes expired ones before saving.
 */
package com.fennolor.art.studio.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.airbnb.lottie.LottieAnimationView;
import com.fennolor.art.studio.MainApplication;
import com.fennolor.art.studio.adapter.ItemAdapter;
import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.ads.BannerAdListener;
import com.fennolor.art.studio.ads.NativeAdCallback;
import com.fennolor.art.studio.d.p.AppSettings;
import com.fennolor.art.studio.ads.fragment.BaseAdsFragment;
import com.fennolor.art.studio.ads.fragment.NativeAdsFragment;
import com.fennolor.art.studio.common.AppUtils;
import com.fennolor.art.studio.common.DialogHelper;
import com.fennolor.art.studio.f.UriHelper;
import com.fennolor.art.studio.util.ActivityUtils;
import com.fennolor.art.studio.util.DataCache;
import com.fennolor.art.studio.g.FavoriteFrames;
import com.fennolor.art.studio.g.FavoriteStickers;
import com.fennolor.art.studio.sticker.GalleryAlbumFragment;
import com.fennolor.art.studio.sticker.GalleryFragment;
import com.fennolor.art.studio.sticker.GalleryPhotoFragment;
import com.fennolor.art.studio.sticker.ThumbFragment;
import com.fennolor.art.studio.l.CollageFragment;
import com.fennolor.art.studio.image.loader.BitmapLoader;
import com.fennolor.art.studio.m.FragmentNavigator;
import com.fennolor.art.studio.m.g.ImagePicker;
import com.fennolor.art.studio.network.ApiConfig;
import com.fennolor.art.studio.common.analytics.Analytics;
import com.fennolor.art.studio.time.AppSession;
import com.fennolor.art.studio.fragments.LeaderBoardFragment;
import com.fennolor.art.studio.fragments.MakeMemeFragment;
import com.fennolor.art.studio.fragments.NotificationFragment;
import com.fennolor.art.studio.fragments.ProfileFragment;
import com.fennolor.art.studio.fragments.ProfileFragment2;
import com.fennolor.art.studio.fragments.UserRepository;
import com.fennolor.art.studio.community.data.FirebaseHelper;
import com.fennolor.art.studio.common.prefs.Prefs;
import com.fennolor.art.studio.p.e.ProgressGate;
import com.fennolor.art.studio.common.prefs.TutorialHelper;
import com.fennolor.art.studio.r.ItemSelectListener;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.social.model.Notification;
import com.fennolor.art.studio.social.model.User;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.fennolor.art.studio.widget.GridSpacingItemDecoration2;

import java.io.File;
import java.io.IOException;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends AppCompatActivity implements ItemSelectListener {
    /**
     * Placeholder over the ad area. It is stopped and hidden once a native or banner ad resolves,
     * and is paused and resumed with the activity only while it is still visible.
     */
    private ShimmerFrameLayout socialShimmer;

    /**
     * Picker whose result opens the frame editor through ManagerCallback. The camera result path
     * also writes its imagePath directly before openEditor reads it.
     */
    private ImagePicker imagePicker;
    /**
     * Separate picker used with request code 1905; its result goes to SaveActivity instead of the
     * editor.
     */
    private ImagePicker instantSharePicker;
    /**
     * Posts the reset of backPressed 2000 ms after the first back press, so a second press inside
     * that window finishes the activity.
     */
    private Handler backPressHandler;
    boolean backPressed = false;

    /**
     * Registered in onCreate only when AppSettings.adMode is 0, which is why onDestroy unregisters
     * it only when non-null.
     */
    private ProcessReceiver responseReceiver;
    /**
     * Set by openThumbnailGallery. onFrameSelected reads it to decide whether a thumbnail pick is
     * a frame pack (true) or a sticker (false).
     */
    private boolean frameSelection;
    /**
     * Makes loadStickerAndFrameLists build its lists once. It is set before the data check, so
     * after the first call every later call returns at once, even if that first call found no
     * data.
     */
    private boolean stickersLoaded;

    /**
     * Overlay shown by showProgress and hidden by hideProgress; it is also handed to ProgressGate
     * on each gated tab switch.
     */
    private View progressView;
    /**
     * Wraps each tab switch. The tab work runs only in the callback's onAllowed; every onDenied in
     * this class is empty.
     */
    private ProgressGate progressGate;
    /**
     * Dot on the feeds button. The notification listener shows it when the count grows; it is
     * cleared when the feeds tab opens or hideFeedBadge runs.
     */
    private View feedBadge;

    /**
     * Starts hidden in onCreate; showNavigationBar and hideNavigationBar toggle it between VISIBLE
     * and GONE.
     */
    private View navigationBar;
    /**
     * Built in onCreate only when the root view exists, so the listener checks it for null before
     * showing it. Its action opens the notifications fragment.
     */
    private Snackbar snackbar;
    private View rootView;
    /**
     * Kept from the snackbar action so onBackPressed can close it, because it is not looked up
     * through FragmentNavigator like the other fragments.
     */
    private NotificationFragment notificationFragment;

    /**
     * Pending editor choice. These fields are filled just before openPicker(123), read by
     * openEditor once the picked image comes back, and then reset. -1 and null mean unset.
     */
    private String selectedSticker;
    private String selectedFramePack;
    private int selectedStickerPos = -1;
    /**
     * Values set in this class: -3 from the frame button or the openButton extra, -2 from the edit
     * button, 0 for a favorite default frame and 2 for a frame pack. The value is passed to the
     * editor as selectedFrameType.
     */
    private int selectedFrameType = -1;
    /**
     * Index set only together with the "_default_frame" pack chosen from the favorites list.
     */
    private int selectedFrameRes = -1;

    /**
     * Analytics label logged by openEditor. resetPendingSelection leaves it alone, so each click
     * handler sets it after resetting, and openEditor clears it itself after launch.
     */
    private String pendingSource;
    /**
     * Orientation of the last picked or captured image, as read by AppUtils.getImageOrientation.
     * It is passed to both the editor and SaveActivity; an IOException while reading keeps the
     * previous value.
     */
    private int imageOrientation = 0;
    /** Tab icons */
    private int[][] tabIcons = {
            {R.drawable.ic_home_main_pink, R.drawable.ic_home_main_white},
            {R.drawable.ic_feeds_pink, R.drawable.ic_feeds_white},
            {R.drawable.ic_leader_board_pink, R.drawable.ic_leader_board_white},
            {R.drawable.ic_profile_main_pink, R.drawable.ic_profile_main_white}
    };


    /**
     * Shows the make-meme screen on every other call while the counter is
     * below 10, unless the user is ad free.
     */
    private boolean tryOpenMemeMaker() {
        // The counter lives in Prefs, so it advances across launches. A call reading 0 writes 1
        // and shows nothing; reading 1 writes 2 and shows the screen; and so on up to reading 9,
        // which writes 10 and shows. From 10 onward the value stays put and the even branch
        // returns false, so the screen appears at most five times (at counts 1, 3, 5, 7 and 9).
        // Only users with a session and a non-empty token enter this branch.
        boolean isAdFree = Prefs.isAdFree(this);
        if (((MainApplication) getApplication()).userSession != null
                && !TextUtils.isEmpty(((MainApplication) getApplication()).userToken)
                && !isAdFree) {
            // Both branches write count + 1 only below 10, so this method never writes a value
            // above 10.
            final int currentGeneratedMeme = Prefs.getGeneratedMemeCount(this);
            if (currentGeneratedMeme % 2 != 0) {
                if (currentGeneratedMeme < 10) {
                    Prefs.setGeneratedMemeCount(this, currentGeneratedMeme + 1);
                }
                FragmentNavigator.showMakeMemeFragment(this, R.id.fml_main_make_meme_fragment);
                return true;
            } else {
                if (currentGeneratedMeme < 10) {
                    Prefs.setGeneratedMemeCount(this, currentGeneratedMeme + 1);
                }
                return false;
            }
        }
        return false;
    }



    // ── Intent handling ──────────────────────────────────────────────────────

    private void handleIntentExtras() {
        // Runs at the end of onCreate, after setupNavigation has resolved the tab containers that
        // openProfileTab and selectTab need.
        if (getIntent() == null) {
            return;
        }

        // "openButton" reproduces the frame button's state (-3) but sets no pendingSource, so
        // openEditor logs no label for it.
        if (getIntent().getBooleanExtra("openButton", false)) {
            resetPendingSelection();
            selectedFrameType = -3;
            openPicker(123);
        } else if (getIntent().getBooleanExtra("openProfile", false)) {
            openProfileTab(false);
        }
    }

    // ── Facebook / URL helpers ───────────────────────────────────────────────

    private void openUrl(String url) {
        // Hands the URL to whatever app handles ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void openFacebookPage() {
        final String facebookUrl = "https://www.facebook.com/examplepage";
        final String facebookUri = "fb://facewebmodal/f?href=".concat(facebookUrl);
        PackageManager packageManager = getPackageManager();
        // The native app is used only when its installed version code meets the threshold.
        // Otherwise, or if it is not installed, the web page opens. Because startActivity sits
        // inside the try, a failure to start the app URI also falls into the generic catch and
        // opens the web URL.
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUri)));
            } else {
                openUrl(facebookUrl);
            }
        } catch (PackageManager.NameNotFoundException e) {
            openUrl(facebookUrl);
        } catch (Exception e) {
            openUrl(facebookUrl);
        }
    }

    // ── Tab navigation ───────────────────────────────────────────────────────

    /**
     * Shows the Profile tab, or the register screen when no user is signed in.
     * When {@code logEvent} is true an analytics event is sent.
     */
    private void openProfileTab(final boolean logEvent) {
        // Nothing happens unless ProgressGate allows it. When signed out, the register fragment is
        // shown and the home tab is selected. When that profile becomes ready, the notification
        // listener starts, the feeds fragment and leader board refresh, the user's profile is
        // shown and the profile tab is selected. When signed in, the profile fragment is created
        // on first use, or otherwise given the current user and told to recount. The analytics
        // event is sent only on the signed-in paths.
        progressGate.runGated(this, 20, true, progressView, true,
                new ProgressGate.GateCallback() {
                    @Override
                    public void onAllowed() {
                        if (AppSession.currentUser == null) {
                            FragmentNavigator.showRegisterFragment(MainActivity.this, new UserRepository.ProfileCallback() {
                                @Override
                                public void onProfileReady() {
                                    listenForNotifications();
                                    ProfileFragment profileFragment = FragmentNavigator.findProfileFragment(MainActivity.this);
                                    if (profileFragment != null) {
                                        profileFragment.refreshData();
                                    }
                                    refreshLeaderBoard();
                                    FragmentNavigator.showUserProfile(
                                            MainActivity.this,
                                            AppSession.currentUser,
                                            R.id.fml_main_profile_fragment,
                                            R.id.fml_main_register_fragment,
                                            true,
                                            true
                                    );
                                    selectTab(3);
                                }

                                @Override
                                public void onProfileEmpty() {
                                }
                            }, R.id.fml_main_register_fragment);
                            // Keeps the home tab highlighted while the register screen is up;
                            // selectTab(3) runs later, from onProfileReady.
                            selectTab(0);
                            return;
                        }
                        ProfileFragment2 userProfileFragment = FragmentNavigator.findUserProfileFragment(MainActivity.this);
                        // The create path runs only when no user-profile fragment exists yet, so
                        // repeated taps do not stack a second one.
                        if (userProfileFragment == null) {
                            selectTab(3);
                            if (logEvent) {
                                Analytics.logEvent(MainActivity.this, "HomeButton", "ProfileTag");
                            }
                            FragmentNavigator.showUserProfile(
                                    MainActivity.this,
                                    AppSession.currentUser,
                                    R.id.fml_main_profile_fragment,
                                    R.id.fml_main_register_fragment,
                                    true,
                                    true
                            );
                        } else {
                            selectTab(3);
                            if (logEvent) {
                                Analytics.logEvent(MainActivity.this, "HomeButton", "ProfileTag");
                            }
                            ProfileFragment2 fragment = FragmentNavigator.findUserProfileFragment(MainActivity.this);
                            if (fragment != null) {
                                User user = AppSession.currentUser;
                                fragment.setUser(user, user.userId);
                                fragment.updateCounts();
                            }
                        }
                    }

                    @Override
                    public void onDenied() {
                    }
                });
    }

    /**
     * Thin wrapper shared by both lists' selection listeners and the shop button; only the shop
     * button passes true for logging.
     */
    private void openShopTab(boolean isFrame, boolean log) {
        openShopActivity(isFrame, log);
    }

    /**
     * Records which kind of item the thumbnails are before showing them, since onFrameSelected
     * later reads frameSelection to interpret the tap.
     */
    private void openThumbnailGallery(List<StickerItem> items, int position, boolean isFrame) {
        frameSelection = isFrame;
        FragmentNavigator.showThumbnails(this, R.id.fml_main_thumb_fragment, items, position, isFrame);
    }

    /**
     * Clears the pending choice before each new one, so values from an abandoned pick cannot reach
     * the next editor launch. pendingSource is not touched here.
     */
    private void resetPendingSelection() {
        selectedSticker = null;
        selectedFrameRes = -1;
        selectedFramePack = null;
        selectedStickerPos = -1;
        selectedFrameType = -1;
    }

    private View[] selectedIndicators;
    private ImageButton[] tabButtons;
    private FrameLayout feedsContainer;
    private FrameLayout profileContainer;
    private FrameLayout leaderBoardContainer;

    /**
     * Set by markLeaderBoardPending and consumed the next time the leader board tab opens.
     */
    private boolean leaderBoardPending;

    /**
     * Index of the highlighted tab; selectTab un-highlights this one before switching.
     */
    private int currentTab = 0;

    /**
     * Highlights the given tab (0 home, 1 feeds, 2 leader board, 3 profile)
     * and shows its container.
     */
    private void selectTab(int tab) {
        // Views are looked up on the first call and cached. tab must be 0 to 3, because it indexes
        // the indicator, button and icon arrays. The previous tab is reset before the new one is
        // set, so calling with the current tab still ends with its indicator visible. Example,
        // switching from 0 to 2: the home indicator is hidden and the home icon set to
        // tabIcons[0][0]; the leader board indicator is shown with tabIcons[2][1]; currentTab
        // becomes 2.
        if (selectedIndicators == null) {
            selectedIndicators = new View[4];
            selectedIndicators[0] = findViewById(R.id.vie_main_home_selected);
            selectedIndicators[1] = findViewById(R.id.vie_main_feed_selected);
            selectedIndicators[2] = findViewById(R.id.vie_main_leader_board_selected);
            selectedIndicators[3] = findViewById(R.id.vie_main_profile_selected);
        }
        if (tabButtons == null) {
            tabButtons = new ImageButton[4];
            tabButtons[0] = (ImageButton) findViewById(R.id.btn_main_home);
            tabButtons[1] = (ImageButton) findViewById(R.id.btn_main_feed);
            tabButtons[2] = (ImageButton) findViewById(R.id.btn_main_leader_board);
            tabButtons[3] = (ImageButton) findViewById(R.id.btn_main_profile);
        }
        // The three containers come from setupNavigation and must be set before this runs. Hidden
        // tabs use INVISIBLE rather than GONE, so their fragments keep their views and layout.
        if (tab == 0) {
            feedsContainer.setVisibility(View.INVISIBLE);
            profileContainer.setVisibility(View.INVISIBLE);
            leaderBoardContainer.setVisibility(View.INVISIBLE);
        } else if (tab == 1) {
            feedsContainer.setVisibility(View.VISIBLE);
            profileContainer.setVisibility(View.INVISIBLE);
            leaderBoardContainer.setVisibility(View.INVISIBLE);
        } else if (tab == 3) {
            feedsContainer.setVisibility(View.INVISIBLE);
            profileContainer.setVisibility(View.VISIBLE);
            leaderBoardContainer.setVisibility(View.INVISIBLE);
        } else if (tab == 2) {
            feedsContainer.setVisibility(View.INVISIBLE);
            profileContainer.setVisibility(View.INVISIBLE);
            leaderBoardContainer.setVisibility(View.VISIBLE);
        }
        selectedIndicators[currentTab].setVisibility(View.INVISIBLE);
        tabButtons[currentTab].setImageResource(tabIcons[currentTab][0]);
        selectedIndicators[tab].setVisibility(View.VISIBLE);
        tabButtons[tab].setImageResource(tabIcons[tab][1]);
        currentTab = tab;
    }

    // -------------------- Layout --------------------

    private void initLayout() {
        // Every findViewById call in onCreate depends on this running first.
        setContentView(R.layout.activity_main);
    }

    public void initManagers() {
        // Two pickers share this activity. The request code passed to openPicker decides which one
        // handles the result in onActivityResult. This method also runs from onActivityResult when
        // imagePicker is still null.
        imagePicker = new ImagePicker(this);
        imagePicker.setCallback(new ManagerCallback());
        instantSharePicker = new ImagePicker(this);
        instantSharePicker.setCallback(new ImagePicker.PickCallback() {
            @Override
            public void onImagePicked() {
                Analytics.logEvent(MainActivity.this, "HomeButton", "InstantShareBtn");
                Intent intent = new Intent(MainActivity.this, SaveActivity.class);
                // The instant-share path skips the editor and sends the picked path straight to
                // SaveActivity. Ads are requested only for users who are not ad free.
                intent.putExtra("imagePath", instantSharePicker.imagePath);
                intent.putExtra("folder", getString(R.string.directory));
                intent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
                intent.putExtra("should_show_ads", !Prefs.isAdFree(MainActivity.this));
                intent.putExtra("show_inter_ad", true);
                intent.putExtra("orientationImage", imageOrientation);
                startActivity(intent);
            }

        });
    }

    /**
     * Serves as the PermissionsDispatcher rationale. It is not cancelable, so the request moves on
     * only through proceed or cancel.
     */
    private void showPermissionDialog(final PermissionRequest callback) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(MainActivity.this);
        builder.setPositiveButton(R.string.positive_dialog_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.proceed();
                    }
                });
        builder.setNegativeButton(R.string.negative_dialog_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.cancel();
                    }
                });
        builder.setTitle(R.string.permission_education_title);
        builder.setCancelable(false);
        builder.setMessage(
                R.string.permission_education_message);
        builder.show();
    }

    /**
     * Native AD
     */
    private void loadNativeAds() {
        // A native ad failure falls back to a banner in the same container; success stops the
        // shimmer and reveals the container.
        AdHelper.loadNativeAd(MainActivity.this, (ViewGroup) findViewById(R.id.rlt_main_ads_native), new NativeAdCallback() {
            @Override
            public void onNativeError(String message) {
                loadBannerAd();
            }

            @Override
            public void onNativeShown() {
                socialShimmer.stopShimmer();
                socialShimmer.setVisibility(View.GONE);
                findViewById(R.id.rlt_main_ads_native).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sponsored fragment
     */
    private void loadSponsoredAd() {
        // Ad-free users see neither the title nor the slot. Everyone else gets a NativeAdsFragment
        // with network ads and corner radius 16; the -1 means there is no fallback view.
        View layout = findViewById(R.id.ll_main_sponsored);
        TextView txtTitle = findViewById(R.id.txt_main_sponsored);
        if (Prefs.isAdFree(this)) {
            txtTitle.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        } else {
            loadAdFragment(new NativeAdsFragment(), true, 16, R.id.ll_main_sponsored, -1);
        }
    }

    /**
     * Banner AD
     */
    private void loadBannerAd() {
        // On success the title image is hidden as the banner appears. On failure only the shimmer
        // is removed and the container keeps its current visibility.
        final RelativeLayout adContainer = findViewById(R.id.rlt_main_ads_native);
        AdHelper.loadBannerAd(MainActivity.this, adContainer, 2, new BannerAdListener() {
            @Override
            public void onBannerLoaded() {
                socialShimmer.stopShimmer();
                socialShimmer.setVisibility(View.GONE);
                adContainer.setVisibility(View.VISIBLE);
                findViewById(R.id.imv_main_title).setVisibility(View.GONE);
            }

            @Override
            public void onBannerFailed() {
                socialShimmer.stopShimmer();
                socialShimmer.setVisibility(View.GONE);
            }
        });
    }

    private void showTutorial() {
        // Shown only when no user is signed in and the usage count is zero or less. Anyone else
        // has all three tutorial flags set at once, so none of those tutorials appear later. The
        // camera flag for new users is written inside the delayed task, one second after this
        // call.
        if (!Prefs.isCameraTutorialShown(this)) {
            if (AppSession.currentUser == null && Prefs.getUsageCount(this) <= 0) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TutorialHelper.show(
                                MainActivity.this,
                                findViewById(R.id.ll_main_camera),
                                getString(R.string.tutorial_select_camera_title),
                                getString(R.string.tutorial_select_camera),
                                false
                        );
                        Prefs.setCameraTutorialShown(MainActivity.this, true);
                    }
                }, 1000);
            } else {
                Prefs.setCameraTutorialShown(this, true);
                Prefs.setSecondTutorialShown(this, true);
                Prefs.setThirdTutorialShown(this, true);
            }
        }
    }

    // -------------------- Navigation --------------------

    private void setupNavigation() {
        // These three container fields must be set before any selectTab call, which is why
        // onCreate runs this before handleIntentExtras.
        feedsContainer = findViewById(R.id.fml_main_feeds_fragment);
        profileContainer = findViewById(R.id.fml_main_profile_fragment);
        leaderBoardContainer = findViewById(R.id.fml_main_leader_board_fragment);

        findViewById(R.id.btn_main_feed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressGate.runGated(MainActivity.this, 20, true, progressView, true,
                        new ProgressGate.GateCallback() {
                            @Override
                            public void onAllowed() {
                                // The feeds container holds a ProfileFragment. It is created only
                                // when none exists, so repeated taps just reveal the existing one.
                                // Opening feeds also clears the new-notification dot.
                                ProfileFragment profileFragment = FragmentNavigator.findProfileFragment(MainActivity.this);
                                if (profileFragment == null) {
                                    FragmentNavigator.showFeeds(
                                            MainActivity.this,
                                            R.id.fml_main_feeds_fragment,
                                            R.id.fml_main_register_fragment,
                                            true,
                                            true,
                                            null,
                                            0,
                                            0,
                                            getString(R.string.feeds),
                                            null
                                    );
                                }
                                selectTab(1);
                                feedBadge.setVisibility(View.GONE);
                                Analytics.logEvent(MainActivity.this, "HomeButton", "FeedTag");
                            }

                            @Override
                            public void onDenied() {
                            }
                        });
            }
        });

        final ImageButton profileButton = findViewById(R.id.btn_main_profile);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfileTab(true);
            }
        });

        final ImageButton homeButton = findViewById(R.id.btn_main_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHomeTab();
                Analytics.logEvent(MainActivity.this, "HomeButton", "HomeTag");
            }
        });

        findViewById(R.id.btn_main_leader_board).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressGate.runGated(MainActivity.this, 20, true, progressView, true,
                        new ProgressGate.GateCallback() {
                            @Override
                            public void onAllowed() {
                                // When the board is inactive the tab does not change. A non-empty
                                // maintenance message is shown in a dialog; with no message the
                                // tap does nothing visible.
                                if (AppSession.config.leaderBoardActive) {
                                    LeaderBoardFragment fragment = FragmentNavigator.findLeaderBoardFragment(MainActivity.this);
                                    // A newly shown fragment just clears the pending flag. An
                                    // existing one reloads only if markLeaderBoardPending was
                                    // called since the last visit.
                                    if (fragment == null) {
                                        FragmentNavigator.showLeaderBoard(
                                                MainActivity.this,
                                                R.id.fml_main_leader_board_fragment,
                                                R.id.fml_main_register_fragment
                                        );
                                        leaderBoardPending = false;
                                    } else if (leaderBoardPending) {
                                        leaderBoardPending = false;
                                        fragment.reload();
                                    }
                                    selectTab(2);
                                    Analytics.logEvent(MainActivity.this, "HomeButton", "LeaderBoardTag");
                                } else if (!TextUtils.isEmpty(AppSession.config.leaderBoardMaintenanceMessage)) {
                                    DialogHelper.showMessage(MainActivity.this, "Maintenance", AppSession.config.leaderBoardMaintenanceMessage, "OK", true, false, null);
                                }
                            }

                            @Override
                            public void onDenied() {
                            }
                        });
            }
        });
    }

    // -------------------- Stickers / Frames --------------------

    private void loadStickerAndFrameLists() {
        // Builds both horizontal lists from DataCache.packData. It needs network access plus
        // non-null sticker and frame packs; otherwise only the sponsored title is hidden. It is
        // called directly from onCreate, or from ProcessReceiver once DataCache reports success.
        if (stickersLoaded) {
            return;
        }
        stickersLoaded = true;
        RecyclerView stickerListView = findViewById(R.id.rcv_main_sticker_list);
        RecyclerView frameListView = findViewById(R.id.rcv_main_frame_list);
        if (ActivityUtils.isNetworkAvailable(this) && DataCache.packData != null && DataCache.packData.getStickerPacks() != null && DataCache.packData.getFramePacks() != null) {
            ((TextView) findViewById(R.id.txt_main_sticker_pack_title)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txt_main_frame_title)).setVisibility(View.VISIBLE);
            stickerListView.setVisibility(View.VISIBLE);
            frameListView.setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.txt_main_sponsored)).setVisibility(View.GONE);
            return;
        }
        LinearLayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
        int spanCount = 1;
        int spacing = (int) getResources().getDimension(R.dimen.sticker_gllery_grid_item_layout_padding);

        // Positions passed to the click handler index this converted list, which is also the list
        // handed to the thumbnail browser.
        final List<StickerItem> stickers = AppUtils.toItemList(DataCache.packData.getStickerPacks());

        stickerListView.setLayoutManager(layoutManager);
        stickerListView.addItemDecoration(new GridSpacingItemDecoration2(spacing, spanCount));
        ItemAdapter stickerAdapter = new ItemAdapter(stickers, this, R.layout.item_sticker_main);
        stickerAdapter.setClickable(true);
        stickerAdapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(StickerItem sticker, int position) {
                resetPendingSelection();
                // Type 1 items open the thumbnail browser over the whole list at that position.
                // Any other type becomes the pending sticker and goes straight to the image
                // picker.
                if (sticker.getType() == 1) {
                    Analytics.logEvent(MainActivity.this, "HomeButton", "StickerPacks");
                    openThumbnailGallery(stickers, position, false);
                } else {
                    pendingSource = "StickerPacks";
                    selectedSticker = sticker.getPath();
                    openPicker(123);
                }
            }
        });

        // Selection, which is separate from click, sends the user to the sticker shop without
        // logging ShopBtn.
        stickerAdapter.setSelectable(true);
        stickerAdapter.setOnItemSelectedListener(new ItemAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(StickerItem frame) {
                openShopTab(false, false);
            }
        });

        stickerListView.setAdapter(stickerAdapter);

        final List<StickerItem> frames = AppUtils.toItemList(DataCache.packData.getFramePacks());
        spanCount = 1;
        spacing = (int) getResources().getDimension(R.dimen.padding_main_frame_list);
        frameListView.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false));
        frameListView.addItemDecoration(new GridSpacingItemDecoration2(spacing, spanCount));
        ItemAdapter frameAdapter = new ItemAdapter(frames, MainActivity.this, R.layout.item_frame_main);
        frameAdapter.setClickable(true);
        frameAdapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(StickerItem frame, int position) {
                resetPendingSelection();
                // Same split as the stickers: type 1 browses thumbnails in frame mode; any other
                // type makes the pack path the pending frame pack with type 2.
                if (frame.getType() == 1) {
                    Analytics.logEvent(MainActivity.this, "HomeButton", "FramePacks");
                    openThumbnailGallery(frames, position, true);
                } else {
                    pendingSource = "FramePacks";
                    selectedFrameType = 2;
                    selectedFramePack = frame.getPath();
                    openPicker(123);
                }
            }
        });

        frameAdapter.setSelectable(true);
        frameAdapter.setOnItemSelectedListener(new ItemAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(StickerItem frame) {
                openShopTab(true, false);
            }
        });

        frameListView.setAdapter(frameAdapter);
    }

    // -------------------- Editor flow --------------------

    private void openEditorAfterPick() {
        // Reached from ManagerCallback once imagePicker has the picked image.
        openEditor();
    }

    /**
     * Builds the editor intent from imagePicker.imagePath and the pending choice. Sticker and pack
     * extras are added only when set, while selectedFrameType is sent every time, with -1 meaning
     * none. Request code 404 brings control back to onActivityResult, which then shows an
     * interstitial. The pending fields are cleared after launch, so the next pick starts from
     * scratch.
     */
    protected void openEditor() {
        // The camera result path calls the same size helper with the same arguments when it checks
        // that the captured file loads.
        int maxSize = AppUtils.getMaxImageSize(this, 1, 1500.0F);
        Intent intent = new Intent(getApplicationContext(), FrameEditorActivity.class);
        intent.putExtra("selectedImagePath", imagePicker.imagePath);
        intent.putExtra("isSession", false);
        intent.putExtra("MAX_SIZE", maxSize);
        intent.putExtra("orientationImage", imageOrientation);
        String sticker = selectedSticker;
        if (sticker != null) {
            intent.putExtra("selectedSticker", sticker);
            intent.putExtra("selectedStickerPos", selectedStickerPos);
        }
        String framePack = selectedFramePack;
        if (framePack != null) {
            intent.putExtra("selectedPackFrame", framePack);
            intent.putExtra("selectedFrameRes", selectedFrameRes);
        }
        intent.putExtra("selectedFrameType", selectedFrameType);
        // Logged only when a source was recorded; the openButton extra, shop results and thumbnail
        // picks set none.
        if (!TextUtils.isEmpty(pendingSource)) {
            Analytics.logEvent(this, "HomeButton", new String(pendingSource));
        }
        AppUtils.beforeEditorLaunch(this);
        startActivityForResult(intent, 404);
        selectedSticker = null;
        selectedFrameRes = -1;
        selectedFramePack = null;
        selectedStickerPos = -1;
        selectedFrameType = -1;
        pendingSource = null;
    }


    // -------------------- In-app helpers --------------------

    private void openShopActivity(boolean isFrame, boolean logEvent) {
        // The shop needs pack data; until DataCache has it, the user gets a wait toast. Request
        // codes 3011 (frames) and 2911 (stickers) let onActivityResult tell which shop returned.
        if (DataCache.packData != null && DataCache.packData.getStickerPacks() != null) {
            if (logEvent) {
                Analytics.logEvent(this, "HomeButton", "ShopBtn");
            }
            Intent intent = new Intent(this, ShopActivity.class);
            if (isFrame) {
                intent.putExtra("is_frame_shop", true);
                startActivityForResult(intent, 3011);
            } else {
                intent.putExtra("is_frame_shop", false);
                startActivityForResult(intent, 2911);
            }
        } else {
            Toast.makeText(this, getString(R.string.wait_for_data), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads an ad fragment into the given container, or shows the fallback
     * view when there is no network.
     */
    protected void loadAdFragment(BaseAdsFragment fragment, boolean enableAds, int cornerRadius, int containerId, int fallbackId) {
        // A fallbackId of -1 means there is no fallback view. With network, the container is
        // shown, any fallback is hidden, and the fragment is configured before replace puts it in
        // place of whatever the container held. Without network the two views swap roles and no
        // fragment is added.
        View layout = findViewById(containerId);
        @Nullable View fallback = fallbackId != -1 ? findViewById(fallbackId) : null;

        if (ActivityUtils.isNetworkAvailable(this)) {
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
            if (fallback != null) {
                fallback.setVisibility(View.GONE);
            }

            if (enableAds) {
                fragment.enableNetworkAds();
            }
            if (cornerRadius > 0) {
                fragment.setCornerRadius(cornerRadius);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment, null);
            transaction.commit();
        } else {
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
            if (fallback != null) {
                fallback.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Goes through the generated PermissionsDispatcher class. It calls openCollage only after both
     * storage permissions are granted, showing showPermissionRationale first when the system asks
     * for a rationale.
     */
    public void openCollageOptions(boolean openCamera, boolean openGallery, boolean selectAfter) {
        MainActivityPermissionsDispatcher.openCollageWithPermissionCheck(this, openCamera, openGallery, selectAfter);
    }

    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void openCollage(boolean openCamera, boolean openGallery, boolean selectAfter) {
        Analytics.logEvent(this, "HomeButton", "CollageBtn");
        // The collage fragment goes into the gallery container; without the gallery option it is
        // set to DEFAULT_MODE.
        CollageFragment fragment = FragmentNavigator.showCollage(MainActivity.this, getGalleryContainerId(), true);
        fragment.setOpenCamera(openCamera);
        fragment.setOpenGallery(openGallery);
        fragment.setSelectAfter(selectAfter);
        if (!openGallery) {
            fragment.setMode(CollageFragment.DEFAULT_MODE);
        }
    }

    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void openGallery() {
        Analytics.logEvent(this, "HomeButton", "GalleryBtn");
        FragmentNavigator.showGallery(MainActivity.this, getGalleryContainerId(), true);
    }

    /**
     * The photo is written to a fixed file instead of being returned in the result.
     * onActivityResult for code 54 rebuilds the same path, so the name and location must match in
     * both places. From Android N the file comes from AppUtils.getOutputFile, and the URI flag
     * grants read access.
     */
    public void openCamera(int requestCode) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                f = AppUtils.getOutputFile("tmppic209.jpg", this, "", "");
            } else {
                f = new File(Environment.getExternalStorageDirectory(), "tmppic209.jpg");
            }
            Uri uri = ActivityUtils.getShareUri(this, f, false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // Only a missing camera app is caught here, and the toast reports it.
            Toast.makeText(getApplicationContext(), getString(R.string.photo_activity_no_camera), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The request code picks the handler: 123 for the editor flow, 1905 for instant share.
     */
    public void openPicker(int requestCode) {
        MainActivityPermissionsDispatcher.pickImageWithPermissionCheck(this, requestCode);
    }

    /**
     * Only read access is requested, so this method has its own rationale handler below.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void pickImage(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            // The chooser lists every app that can return an image through ACTION_GET_CONTENT.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MainActivity.this, getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overridable hook naming the container where the gallery and collage fragments are placed.
     */
    protected int getGalleryContainerId() {
        return R.id.fml_main_gallery_fragment_container;
    }

    /**
     * Rationale for the two storage permissions used by openCollage and openGallery.
     */
    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void showPermissionRationale(PermissionRequest request) {
        showPermissionDialog(request);
    }

    /**
     * Rationale for the read-only permission used by pickImage; both handlers show the same
     * dialog.
     */
    @OnShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void showPickerPermissionRationale(PermissionRequest request) {
        showPermissionDialog(request);
    }

    // -------------------- DB listeners / profile --------------------

    private ValueEventListener userListener;

    /**
     * Restarts notification tracking, which does nothing if a listener is already attached, and
     * reloads the feeds-side profile fragment.
     */
    public void refreshProfileFragment() {
        listenForNotifications();
        ProfileFragment fragment = FragmentNavigator.findProfileFragment(this);
        if (fragment != null) {
            fragment.refreshData();
        }
    }

    /**
     * Clears the field even when nothing was detached, so listenForNotifications can attach a
     * fresh listener afterward.
     */
    public void removeUserListener() {
        if (userListener != null && !TextUtils.isEmpty(AppSession.currentUser.userId)) {
            FirebaseHelper.removeListener(AppSession.currentUser.userId, userListener);
        }
        userListener = null;
    }

    /**
     * Follows the signed-in user's record, keeping their notifications current and showing the
     * snackbar when new ones arrive.
     */
    private void listenForNotifications() {
        // Only one listener exists at a time: the non-null check stops duplicates when onResume
        // calls this again. The listener captures the user at registration and ignores snapshots
        // once AppSession.currentUser is a different object. The stored list is replaced on every
        // update, but the badge and snackbar appear only when the count grows. With 3 known and 5
        // saved, both appear; with 3 known and 2 saved, the list shrinks silently.
        if (userListener != null || AppSession.currentUser == null) {
            return;
        }
        final User user = AppSession.currentUser;
        userListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User saved = dataSnapshot.getValue(User.class);
                if (saved == null || user != AppSession.currentUser) {
                    return;
                }
                int known = user.notificationsList.size();
                user.notificationsList = saved.notificationsList;
                if (saved.notificationsList.size() > known) {
                    feedBadge.setVisibility(View.VISIBLE);
                    if (snackbar != null) {
                        snackbar.show();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError dbError) {
            }
        };
        FirebaseHelper.addUserListener(user.userId, userListener);
    }

    public void updateFeedPost(String first, String second, boolean flag) {
        ProfileFragment fragment = FragmentNavigator.findProfileFragment(this);
        if (fragment != null) {
            fragment.updatePost(first, second, flag);
        }
    }

    /**
     * The pending item is cleared whether or not a profile fragment was found to take it, so it is
     * offered only once. When a fragment exists, the item is inserted at position 0.
     */
    public void showPendingItem() {
        if (AppSession.pendingItem != null) {
            ProfileFragment2 fragment = FragmentNavigator.findUserProfileFragment(this);
            if (fragment != null) {
                fragment.addPost(AppSession.pendingItem, 0);
            }
            AppSession.pendingItem = null;
        }
    }

    // -------------------- Leaderboard --------------------

    public void refreshLeaderBoard() {
        // Does nothing while the leader board has never been opened.
        LeaderBoardFragment leaderBoardFragment = FragmentNavigator.findLeaderBoardFragment(MainActivity.this);
        if (leaderBoardFragment == null) {
            return;
        }
        leaderBoardFragment.reload();
    }

    public void updateLeaderBoardItem(int previousPosition) {
        LeaderBoardFragment leaderBoardFragment = FragmentNavigator.findLeaderBoardFragment(MainActivity.this);
        if (leaderBoardFragment == null) {
            return;
        }
        leaderBoardFragment.updateItem(previousPosition);
    }

    /**
     * Defers the reload until the leader board tab is next opened, where the flag is consumed.
     */
    public void markLeaderBoardPending() {
        leaderBoardPending = true;
    }

    // -------------------- UI helpers --------------------

    public void showHomeTab() {
        // Used by the home button and after the register screen closes from onBackPressed.
        selectTab(0);
        feedsContainer.setVisibility(View.INVISIBLE);
        leaderBoardContainer.setVisibility(View.INVISIBLE);
        profileContainer.setVisibility(View.INVISIBLE);
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    public void showNavigationBar() {
        navigationBar.setVisibility(View.VISIBLE);
    }

    public void hideNavigationBar() {
        navigationBar.setVisibility(View.GONE);
    }

    /**
     * Hides both the home bar's dot and the fragment's own badge so the two stay in step.
     */
    public void hideFeedBadge() {
        feedBadge.setVisibility(View.GONE);
        ProfileFragment fragment = FragmentNavigator.findProfileFragment(this);
        if (fragment != null) {
            fragment.setBadgeVisibility(View.GONE);
        }
    }

    public void refreshFragmentData() {
        ProfileFragment fragment = FragmentNavigator.findProfileFragment(this);
        if (fragment != null) {
            fragment.refreshCounts();
        }
    }

    @Override
    public void onFrameSelected(StickerItem frameItem, int position) {
        resetPendingSelection();
        if (frameItem.getType() == 1) {
            return;
        }
        if (frameSelection) {
            selectedFrameType = 2;
            selectedFramePack = frameItem.getPath();
        } else {
            selectedSticker = frameItem.getPath();
        }
        openPicker(123);
    }


    // -------------------- Activity lifecycle --------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiConfig.setBaseUrl("https://content.example/ads/");
        initLayout();
        progressGate = new ProgressGate();
        socialShimmer = (ShimmerFrameLayout) findViewById(R.id.sfl_main_social_container);

        // With adMode 0, the lists and ads wait for DataCache.load to finish and broadcast. The
        // receiver is registered before the load starts so the broadcast is not missed. Otherwise
        // they are built straight away from whatever DataCache already holds.
        if (AppSettings.adMode == 0) {
            IntentFilter filter = new IntentFilter(DataCache.ACTION_PROCESS_RESPONSE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new ProcessReceiver();
            registerReceiver(responseReceiver, filter);
            DataCache.load(this);
        } else {
            loadStickerAndFrameLists();
            loadNativeAds();
            loadSponsoredAd();
        }

        initManagers();

        progressView = findViewById(R.id.rlt_dialog_progress);
        feedBadge = findViewById(R.id.vie_home_feed_badge);
        navigationBar = findViewById(R.id.fml_main_navigation_bar);
        rootView = findViewById(R.id.rlt_main_root);
        if (rootView != null) {
            // Snackbar.make takes a custom duration in milliseconds, here five seconds.
            snackbar = Snackbar.make(rootView, "You have new notifications", 5000);
            snackbar.setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notificationFragment = FragmentNavigator.showNotifications(MainActivity.this, R.id.fml_main_notification_fragment, R.id.fml_main_register_fragment, true);

                }
            });
            snackbar.setActionTextColor(Color.WHITE);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.color_main));
        }
        TextView txt_main_title = (TextView) findViewById(R.id.txt_main_title);
        AppUtils.applyTitleStyle(this, txt_main_title);
        // Runs once per creation of this activity; the Prefs counter decides whether the meme
        // screen appears.
        tryOpenMemeMaker();
        findViewById(R.id.imb_main_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openRatePage(MainActivity.this);
                Analytics.logEvent(MainActivity.this, "HomeButton", "RateBtn");
            }
        });

        findViewById(R.id.imb_main_shop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShopTab(false, true);
            }
        });

        View facebookButton = findViewById(R.id.imb_main_fb_page);
        if (facebookButton != null) {
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFacebookPage();
                    Analytics.logEvent(MainActivity.this, "HomeButton", "FbBtn");
                }
            });
        }

        findViewById(R.id.imb_main_buy_premium).setVisibility(View.GONE);

        View cameraButton = findViewById(R.id.rlt_main_camera_btn);
        if (cameraButton != null) {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 54 marks camera results in onActivityResult.
                    openCamera(54);
                }
            });
        }

        findViewById(R.id.rlt_main_collection_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dispatcher runs openGallery only after the storage permissions are granted.
                MainActivityPermissionsDispatcher.openGalleryWithPermissionCheck(MainActivity.this);
            }
        });

        View instantShareButton = findViewById(R.id.rlt_main_btn_share_intant);
        if (instantShareButton != null) {
            instantShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPicker(1905);
                }
            });
        }

        View editButton = findViewById(R.id.rlt_main_edit_btn);
        if (editButton != null) {
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetPendingSelection();
                    // -2 separates the edit button from the frame button's -3 in the editor
                    // extras.
                    selectedFrameType = -2;
                    pendingSource = "EditBtn";
                    openPicker(123);
                }
            });
        }

        final View collage = findViewById(R.id.rlt_main_collage_btn);
        collage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCollageOptions(false, false, false);
            }
        });

        final View frame = findViewById(R.id.rlt_main_frame_btn);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPendingSelection();
                selectedFrameType = -3;
                pendingSource = "FramesBtn";
                openPicker(123);
            }
        });

        final RecyclerView favoriteListView = findViewById(R.id.rcv_main_favorite_list);
        if (favoriteListView != null) {
            final int spacing = (int) getResources().getDimension(R.dimen.padding_main_frame_list);
            // The favorites row displays FavoriteFrames.list, while taps map its positions onto
            // FavoriteStickers.list when that list is present.
            ItemAdapter adapter = new ItemAdapter(FavoriteFrames.list, MainActivity.this, R.layout.item_frame_main);
            adapter.setClickable(true);
            adapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(StickerItem item, int position) {
                    resetPendingSelection();
                    pendingSource = "OurFavorite";
                    // There are three cases. If there are at least as many favorite stickers as
                    // frames, the tapped position picks the sticker at the same index. If there is
                    // exactly one favorite sticker, that sticker is used, and the position is
                    // passed only when usePosition is set. Otherwise the tap becomes default frame
                    // number position. Examples: with 4 frames and 4 stickers, tapping 2 uses
                    // sticker 2; with 4 frames and 1 sticker, it uses sticker 0; with 4 frames and
                    // no sticker list, it sets selectedFrameRes 2 with type 0.
                    if (FavoriteStickers.list != null && FavoriteStickers.list.size() >= FavoriteFrames.list.size()) {
                        selectedSticker = FavoriteStickers.list.get(position).getStickerPath();
                        selectedStickerPos = FavoriteStickers.list.get(position).getStickerPos();
                        openPicker(123);
                    } else if (FavoriteStickers.list != null && FavoriteStickers.list.size() == 1) {
                        selectedSticker = FavoriteStickers.list.get(0).getStickerPath();
                        if (FavoriteStickers.usePosition) {
                            selectedStickerPos = position;
                        }
                        openPicker(123);
                    } else {
                        selectedFrameRes = position;
                        selectedFrameType = 0;
                        selectedFramePack = "_default_frame";
                        openPicker(123);
                    }
                }
            });

            LinearLayoutManager layoutManager;
            layoutManager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
            favoriteListView.setLayoutManager(layoutManager);
            favoriteListView.addItemDecoration(new GridSpacingItemDecoration2(spacing, 1));
            favoriteListView.setAdapter(adapter);
        }

        // Offline, the sponsored slot is removed and a looping Lottie animation plus a message
        // take its place.
        if (!ActivityUtils.isNetworkAvailable(this)) {
            final View layout = findViewById(R.id.ll_main_sponsored);
            TextView textView = findViewById(R.id.txt_main_sponsored);
            textView.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
            final LottieAnimationView imageView = findViewById(R.id.lav_main_no_internet_connect);
            imageView.setVisibility(View.VISIBLE);
            imageView.setAnimation("no.json");
            imageView.loop(true);
            imageView.playAnimation();
            textView = findViewById(R.id.txt_main_no_internet_connect);
            textView.setVisibility(View.VISIBLE);
        }

        hideNavigationBar();

        final LinearLayout layout = (LinearLayout) findViewById(R.id.ll_main_bottom_panel);
        int marginBottom = (int) getResources().getDimension(R.dimen.disable_social_margin_bottom_main);
        // The cast holds only while the panel's parent is a LinearLayout, since layout params take
        // the parent's type.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, marginBottom);
        layout.setLayoutParams(layoutParams);
        setupNavigation();
        showTutorial();

        handleIntentExtras();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Creates the pickers if this instance has not run initManagers yet, so the handleResult
        // calls below have targets.
        if (imagePicker == null) {
            initManagers();
        }
        // The orientation is read from the returned URI for any successful result with data. The
        // camera (54) is excluded because its image is in the output file, which is read
        // separately below.
        if (resultCode == RESULT_OK && requestCode != 54 && data != null && data.getData() != null) {
            String path = UriHelper.getPath(this, data.getData());
            try {
                imageOrientation = AppUtils.getImageOrientation(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Looked up first because results whose codes are not handled below are forwarded to it.
        UserRepository userRepository = FragmentNavigator.findUserRepository(this);
        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                // The picker stores the path and calls its PickCallback, which leads to openEditor
                // and the pending choice recorded before openPicker.
                imagePicker.handleResult(data);
            }
        } else if (requestCode == 1905) {
            if (resultCode == RESULT_OK) {
                instantSharePicker.handleResult(data);
            }
        } else if (requestCode == 54) {
            if (resultCode == RESULT_OK) {
                // Set here because the camera button itself records no source before openCamera.
                pendingSource = "CameraBtn";
                File file;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    file = AppUtils.getOutputFile("tmppic209.jpg", this, "", "");
                } else {
                    file = new File(Environment.getExternalStorageDirectory(), "tmppic209.jpg");
                }
                Uri uri = ActivityUtils.getShareUri(this, file, true);
                try {
                    imageOrientation = AppUtils.getImageOrientation(file.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imagePicker.imagePath = uri.getPath();
                // The path comes from the share URI built for the same file openCamera used. The
                // editor opens only if BitmapLoader can decode that file at the editor size limit,
                // so an unreadable capture opens nothing.
                if (imagePicker.imagePath != null && BitmapLoader.loadFile(imagePicker.imagePath,
                        AppUtils.getMaxImageSize(this, 1, 1500.0F)) != null) {
                    openEditor();
                }
            }
        } else if (requestCode == 2911 && resultCode == RESULT_OK) {
            if (data != null) {
                // Both shops return their choice under "is_use_sticker"; the request code decides
                // whether it is treated as a sticker or a frame pack. Missing or empty values are
                // ignored.
                String stickerPack = data.getStringExtra("is_use_sticker");
                if (stickerPack != null && !stickerPack.equals("")) {
                    resetPendingSelection();
                    selectedSticker = stickerPack;
                    openPicker(123);
                }
            }
        } else if (requestCode == 3011 && resultCode == RESULT_OK) {
            if (data != null) {
                String framePack = data.getStringExtra("is_use_sticker");
                if (framePack != null && !framePack.equals("")) {
                    resetPendingSelection();
                    selectedFrameType = 2;
                    selectedFramePack = framePack;
                    openPicker(123);
                }
            }
        } else if (requestCode == 404) {
            // Returning from the editor shows an interstitial whatever the result code.
            AdHelper.showInterstitial(this, null);
        } else if (userRepository != null) {
            userRepository.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The lookups run on every press. Only the first visible overlay in the order below is
        // closed; the rest are left alone.
        GalleryFragment galleryFragment = FragmentNavigator.findGalleryFragment(this);
        ThumbFragment thumbFragment = FragmentNavigator.findThumbFragment(this);
        ProfileFragment2 userProfileFragment = FragmentNavigator.findUserProfileFragment(this);
        ProfileFragment profileFragment = FragmentNavigator.findProfileFragment(this);
        UserRepository userRepository = FragmentNavigator.findUserRepository(this);
        CollageFragment collageFragment = FragmentNavigator.findCollageFragment(this);
        LeaderBoardFragment leaderBoardFragment = FragmentNavigator.findLeaderBoardFragment(this);
        MakeMemeFragment makeMemeFragment = FragmentNavigator.findMakeMemeFragment(this);
        GalleryAlbumFragment albumFragment = FragmentNavigator.findGalleryAlbumFragment(this);
        GalleryPhotoFragment photoFragment = FragmentNavigator.findGalleryPhotoFragment(this);
        if (collageFragment != null && collageFragment.isVisible()) {
            collageFragment.closeCollage();
        } else if (galleryFragment != null && galleryFragment.isVisible()) {
            galleryFragment.closeGallery();
        } else if (thumbFragment != null && thumbFragment.isVisible()) {
            thumbFragment.closeThumbs();
        } else if (userProfileFragment != null && userProfileFragment.isVisible() && profileContainer.getVisibility() == View.VISIBLE) {
            userProfileFragment.onBackPressed();
        } else if (profileFragment != null && profileFragment.isVisible() && feedsContainer.getVisibility() == View.VISIBLE) {
            profileFragment.closeProfile();
        } else if (leaderBoardFragment != null && leaderBoardFragment.isVisible() && leaderBoardContainer.getVisibility() == View.VISIBLE) {
            leaderBoardFragment.closeLeaderBoard();
        } else if (userRepository != null && userRepository.isVisible()) {
            userRepository.closeRegister();
            // After the register screen closes, the home tab is selected again.
            showHomeTab();
        } else {
            Fragment fragment = notificationFragment;
            if (fragment != null && fragment.isVisible()) {
                notificationFragment.closeNotifications();
            } else if (makeMemeFragment != null && makeMemeFragment.isVisible()) {
                makeMemeFragment.closeMakeMeme();
            } else if (albumFragment != null && albumFragment.isVisible()) {
                albumFragment.closeAlbums();
            } else if (photoFragment != null && photoFragment.isVisible()) {
                photoFragment.closePhotos();
            } else if (backPressed) {
                finish();
            } else {
                backPressed = true;
                Toast.makeText(this, R.string.save_image_lib_press_back, Toast.LENGTH_SHORT).show();
                backPressHandler = new Handler();
                backPressHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressed = false;
                    }
                }, 2000L);
            }
        }
    }

    /**
     * Bridges imagePicker's callback to the editor launch.
     */
    class ManagerCallback implements ImagePicker.PickCallback {
        @Override
        public void onImagePicked() {
            openEditorAfterPick();
        }
    }

    public class ProcessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a status reads as -1 and only triggers the ad loads below.
            // Status 1 builds the lists and status 2 goes to onDownloadFailed.
            int downloadStatus = intent.getIntExtra("status", -1);
            if (downloadStatus == 1) {
                loadStickerAndFrameLists();
            } else if (downloadStatus == 2) {
                onDownloadFailed();
            }
            // Ads load after every broadcast, whatever its status.
            loadSponsoredAd();
            loadNativeAds();
        }
    }

    /**
     * Required by ItemSelectListener; this screen shows neither progress nor status messages.
     */
    @Override
    public void onProgressUpdate(int status) {
    }

    @Override
    public void onStatusMessage(String message) {
    }

    private void onDownloadFailed() {
    }


    @Override
    protected void onDestroy() {
        // Registered only when adMode was 0.
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
        }

        // Before teardown the listener is removed and expired notifications are pruned. The loop
        // runs from the end, so removing index i does not shift entries not yet visited. Entries
        // without a positive time are kept. Example: with an expiry of 500, an entry stamped 1000
        // ms ago is removed and one stamped 400 ms ago stays. Any removal triggers one save.
        if (AppSession.currentUser != null) {
            removeUserListener();
            boolean shouldSaveUser = false;
            for (int i = AppSession.currentUser.notificationsList.size() - 1; i >= 0; i--) {
                Notification notification = AppSession.currentUser.notificationsList.get(i);
                if (notification.getDateTime() > 0) {
                    long interval = System.currentTimeMillis() - notification.getDateTime();
                    if (notification != null && interval > AppSession.getNotificationExpiry()) {
                        AppSession.currentUser.notificationsList.remove(i);
                        shouldSaveUser = true;
                    }
                }
            }
            if (shouldSaveUser) {
                // The save's listener ignores both success and cancellation.
                FirebaseHelper.saveUser(AppSession.currentUser, new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError dbError) {
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                    }
                });
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        // The shimmer animates only while it is visible; once an ad has replaced it, pause and
        // resume leave it alone.
        if (socialShimmer != null && socialShimmer.getVisibility() == View.VISIBLE) {
            socialShimmer.stopShimmer();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // Forwarding the result is what lets the dispatcher run the @NeedsPermission methods after
        // the user answers.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, code, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-attaches the notification listener each time the screen returns; this does nothing
        // when one is already attached.
        listenForNotifications();
        if (socialShimmer != null && socialShimmer.getVisibility() == View.VISIBLE) {
            socialShimmer.startShimmer();
        }
    }
}
