/*
 * Drives MainActivity under Robolectric through its home-screen flows: the pack strips, the edit,
 * frame, share and camera buttons, the storage-permission path, the header buttons, overlay
 * fragments and back handling, the meme prompt, the ad and offline layouts, the camera tutorial
 * and cleanup on destroy. Each test builds the activity through start(), which waits for
 * DataCache.packData to be filled and lays out the views so list rows can be clicked. Launched
 * intents are read from the shadow activity's queue, and pick() feeds the picked photo back as a
 * result. Static state in DataCache, AppSession and AdSettings is reset around each test so it
 * cannot carry into the next.
 */
package com.fennolor.art.studio.activity;

import static com.fennolor.art.studio.TestUtil.layout;
import static com.fennolor.art.studio.TestUtil.photo;
import static com.fennolor.art.studio.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.facebook.ads.AdSettings;
import com.fennolor.art.studio.MainApplication;
import com.fennolor.art.studio.common.AppUtils;
import com.fennolor.art.studio.common.prefs.Prefs;
import com.fennolor.art.studio.community.data.FirebaseHelper;
import com.fennolor.art.studio.fragments.MakeMemeFragment;
import com.fennolor.art.studio.l.CollageFragment;
import com.fennolor.art.studio.m.FragmentNavigator;
import com.fennolor.art.studio.social.SocialDataTest;
import com.fennolor.art.studio.social.model.Notification;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.sticker.ThumbFragment;
import com.fennolor.art.studio.time.AppSession;
import com.fennolor.art.studio.util.DataCache;
import com.fennolor.art.studio.util.FileUtils;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private Application app;
    /**
     * Image made fresh for each test; its file Uri is the answer pick() gives, so extras are
     * checked against its path.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        photo = photo(app, "picked.png");
        // Cleared so that start() can treat a non-null value as this test's own pack load
        // finishing, not as data left over from an earlier test.
        DataCache.packData = null;
    }

    @After
    public void tearDown() {
        // Both fields are static: a signed-in user or a forced ad failure left here would change
        // the next test's home screen.
        AppSession.currentUser = null;
        AdSettings.failingLoads = 0;
    }

    /** Starts the home screen and waits for its pack load. */
    static MainActivity start(Intent intent) {
        // A null intent builds the plain launch; a test that passes its own intent gets its extras
        // into onCreate.
        ActivityController<MainActivity> controller = intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity main = controller.setup().get();
        // Polls until the pack load has stored its result, then runs UI work posted to the main
        // looper and lays out the views, because RecyclerView has view holders only after a layout
        // pass.
        waitUntil(() -> DataCache.packData != null);
        ShadowLooper.idleMainLooper();
        layout(main);
        return main;
    }

    private void install(String... packs) throws Exception {
        for (String pack : packs) {
            // Copies each pack from assets/packs/<name> to the app's pack path of the same name,
            // e.g. "s/Emoji" to "/s/Emoji", so the home screen finds it installed when it starts.
            FileUtils.copyAssets(app, "packs/" + pack, FileUtils.getPath(app, "/" + pack, "", false));
        }
    }

    private static View row(Activity activity, int listId, int position) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // this throws unless the caller ran layout() first.
        return ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Answers the picker the home screen started with the photo, and returns what it started next. */
    private Intent pick(MainActivity main) {
        // getNextStartedActivity removes the intent from the queue, so the chooser has to be the
        // very next launch or the assertion fails.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Null when the activity started nothing after the result, which some tests check for.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void packStripsOpenTheThumbnailsOrThePickerAndThenTheEditor() throws Exception {
        // Two sticker packs and one frame pack; the sticker strip then holds Emoji at position 0
        // and Hearts at 1, and position 2 is expected to open the shop.
        install("s/Emoji", "s/Hearts", "f/Classic");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = start(null);

        row(main, R.id.rcv_main_sticker_list, 0).performClick();
        ShadowLooper.idleMainLooper();
        layout(main);
        // Thumbnail position 1 leads, after the pick, to an editor intent whose sticker path ends
        // in 2.png, so position n maps to file n+1.
        ThumbFragment thumbs = FragmentNavigator.findThumbFragment(main);
        ((RecyclerView) thumbs.getView().findViewById(R.id.rcv_thumb_list)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent editor = pick(main);
        assertEquals(FrameEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getStringExtra("selectedSticker").endsWith("/s/Emoji/2.png"));
        assertEquals(photo.getPath(), editor.getStringExtra("selectedImagePath"));

        // Hearts goes to the picker with no thumbnail step, and its sticker extra is the pack
        // name, not a file path.
        row(main, R.id.rcv_main_sticker_list, 1).performClick();
        assertEquals("Hearts", pick(main).getStringExtra("selectedSticker"));
        // A frame row only opens the thumbnail fragment; no intent is started for it here.
        row(main, R.id.rcv_main_frame_list, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(FragmentNavigator.findThumbFragment(main));
        // The favourite at position 2 goes straight to the picker, and that position comes back as
        // the selectedFrameRes extra.
        row(main, R.id.rcv_main_favorite_list, 2).performClick();
        Intent favourite = pick(main);
        assertEquals(0, favourite.getIntExtra("selectedFrameType", -1));
        assertEquals(2, favourite.getIntExtra("selectedFrameRes", -1));
        assertEquals("_default_frame", favourite.getStringExtra("selectedPackFrame"));

        row(main, R.id.rcv_main_sticker_list, 2).performClick();
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        // The shop's result names the pack to use, and the activity goes on to the picker with
        // that pack as the sticker.
        shadowOf(main).receiveResult(shop, Activity.RESULT_OK, new Intent().putExtra("is_use_sticker", "Hearts"));
        assertEquals("Hearts", pick(main).getStringExtra("selectedSticker"));
    }

    @Test
    public void editFramesShareAndCameraOpenTheirScreensWithTheirExtras() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The openButton extra makes the activity open the picker on launch with no click, so the
        // first pick() answers that launch.
        MainActivity main = start(new Intent(app, MainActivity.class).putExtra("openButton", true));
        assertEquals(-3, pick(main).getIntExtra("selectedFrameType", 0));
        main.findViewById(R.id.rlt_main_edit_btn).performClick();
        // A pick with nothing readable behind it opens nothing.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/1")));
        assertNull(shadowOf(main).getNextStartedActivity());
        // The second try, with a readable photo, goes through; the frame types -2 and -3 tell the
        // editor which button started it.
        main.findViewById(R.id.rlt_main_edit_btn).performClick();
        Intent edit = pick(main);
        assertEquals(-2, edit.getIntExtra("selectedFrameType", 0));
        assertEquals(1500, edit.getIntExtra("MAX_SIZE", 0));
        main.findViewById(R.id.rlt_main_frame_btn).performClick();
        assertEquals(-3, pick(main).getIntExtra("selectedFrameType", 0));

        // Share sends the picked photo to SaveActivity rather than to the editor.
        main.findViewById(R.id.rlt_main_btn_share_intant).performClick();
        Intent share = pick(main);
        assertEquals(SaveActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(photo.getPath(), share.getStringExtra("imagePath"));
        assertTrue(share.getBooleanExtra("should_show_ads", false));

        main.findViewById(R.id.rlt_main_camera_btn).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture target is handed to the camera as a content Uri, not as a file Uri.
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // No camera runs here, so an image is placed at the capture path itself; the result
        // carries no data, which means the activity has to find the file by that path.
        photo(app, "x.png").renameTo(AppUtils.getOutputFile("tmppic209.jpg", main, "", ""));
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Intent captured = shadowOf(main).getNextStartedActivity();
        assertEquals(AppUtils.getOutputFile("tmppic209.jpg", main, "", "").getPath(), captured.getStringExtra("selectedImagePath"));
    }

    @Test
    public void thePickerAsksForTheStoragePermissionAndDoesNothingWhenDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = start(null);
        // With the rationale flag set, tapping edit shows the explanation dialog before any system
        // request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        main.findViewById(R.id.rlt_main_edit_btn).performClick();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The code is read back from the shadow so the result below matches whatever request code
        // the activity used.
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        // -1 is PackageManager.PERMISSION_DENIED.
        main.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        // The first queued launch is the permission request itself; the null after it shows that
        // no picker was started once access was denied.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void headerButtonsOpenTheShopTheStoreAndTheFacebookPage() {
        MainActivity main = start(null);
        main.findViewById(R.id.imb_main_shop).performClick();
        // A default of true makes a missing extra fail the check.
        assertFalse(shadowOf(main).getNextStartedActivity().getBooleanExtra("is_frame_shop", true));
        main.findViewById(R.id.imb_main_rate).performClick();
        assertEquals("market://details?id=cas.car.photo.frames", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.imb_main_fb_page).performClick();
        assertEquals("https://www.facebook.com/examplepage", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, main.findViewById(R.id.imb_main_buy_premium).getVisibility());

        // Clearing the cache after start makes the shop button refuse with a toast instead of
        // opening the shop.
        DataCache.packData = null;
        main.findViewById(R.id.imb_main_shop).performClick();
        assertEquals(main.getString(R.string.wait_for_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlaysOpenAndBackClosesThemInOrderThenExitsOnTheSecondPress() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = start(null);
        // One saved image in this directory under external storage gives the gallery a row 0 to
        // open.
        File saves = new File(android.os.Environment.getExternalStorageDirectory() + main.getString(R.string.directory));
        saves.mkdirs();
        photo(app, "saved.png").renameTo(new File(saves, "saved.png"));
        main.findViewById(R.id.rlt_main_collage_btn).performClick();
        ShadowLooper.idleMainLooper();
        CollageFragment collage = FragmentNavigator.findCollageFragment(main);
        assertNotNull(collage);
        // Back closes overlays one level at a time: first the collage, later the photo, then the
        // gallery.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(FragmentNavigator.findCollageFragment(main));
        main.findViewById(R.id.rlt_main_collection_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(FragmentNavigator.findGalleryFragment(main).isVisible());
        layout(main);
        row(main, R.id.rcv_gallery_list, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(FragmentNavigator.findGalleryPhotoFragment(main));
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(FragmentNavigator.findGalleryPhotoFragment(main));
        assertTrue(FragmentNavigator.findGalleryAlbumFragment(main).isVisible());
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(FragmentNavigator.findGalleryFragment(main));

        // With no overlay left, the first back only shows a toast and the second finishes the
        // activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.save_image_lib_press_back), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSignedInUserIsOfferedTheMemeMakerOnEveryOtherStart() {
        // The user is set on AppSession and on MainApplication with a token, so the start counts
        // as signed in.
        AppSession.currentUser = SocialDataTest.newUser("Kim");
        ((MainApplication) app).userSession = AppSession.currentUser;
        ((MainApplication) app).userToken = "token";
        MainActivity first = start(null);
        MakeMemeFragment prompt = FragmentNavigator.findMakeMemeFragment(first);
        assertNotNull(prompt);
        first.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(FragmentNavigator.findMakeMemeFragment(first));
        // A second start in the same test shows no prompt, matching the every-other-start rule,
        // and the stored meme counter is expected to read 3 after both.
        assertNull(FragmentNavigator.findMakeMemeFragment(start(null)));
        assertEquals(3, Prefs.getGeneratedMemeCount(app));
        ((MainApplication) app).userSession = null;
    }

    @Test
    public void theNativeAdFallsBackToABannerAndTheSponsoredCardShows() {
        // One forced load failure; the native slot is expected to end up holding an AdView banner,
        // so the test polls until it appears.
        AdSettings.failingLoads = 1;
        MainActivity main = start(null);
        ShadowLooper.idleMainLooper();
        ViewGroup top = main.findViewById(R.id.rlt_main_ads_native);
        waitUntil(() -> top.getChildCount() > 0 && top.getChildAt(0) instanceof com.facebook.ads.AdView);
        assertEquals(View.GONE, main.findViewById(R.id.imv_main_title).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sfl_main_social_container).getVisibility());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.ll_main_sponsored)).getChildCount());
    }

    @Test
    public void offlineTheSponsoredAreaGivesWayToTheNoConnectionAnimation() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity see no connection at start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = start(null);
        assertEquals(View.GONE, main.findViewById(R.id.ll_main_sponsored).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lav_main_no_internet_connect).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_main_no_internet_connect).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rcv_main_sticker_list).getVisibility());
    }

    @Test
    public void theCameraTutorialShowsOnFirstUse() {
        MainActivity main = start(null);
        assertFalse(Prefs.isCameraTutorialShown(app));
        // Advancing the looper clock 1100 ms runs delayed work; the flag being false before and
        // true after shows the tutorial is posted with a delay inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(Prefs.isCameraTutorialShown(app));
        assertEquals(main.getString(R.string.tutorial_select_camera_title),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void onDestroyExpiredNotificationsArePrunedAndTheUserSavedOnce() {
        User user = SocialDataTest.newUser("Lou");
        Notification old = new Notification();
        // Dated 1000 ms past the expiry window, so it must be pruned, while the notification dated
        // now must stay.
        old.dateTime = System.currentTimeMillis() - AppSession.getNotificationExpiry() - 1000;
        Notification fresh = new Notification();
        fresh.dateTime = System.currentTimeMillis();
        user.notificationsList.add(old);
        user.notificationsList.add(fresh);
        // Saved first so the test can check the stored list as well as the in-memory one.
        FirebaseHelper.updateProfile(user);
        AppSession.currentUser = user;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the lifecycle through onDestroy, where the pruning and the single save are
        // expected; both the user object and the stored node must then hold one notification.
        controller.pause().stop().destroy();
        assertEquals(1, user.notificationsList.size());
        assertEquals(1, SocialDataTest.read("users/" + user.userId + "/notificationsList", Notification[].class).length);
    }
}
