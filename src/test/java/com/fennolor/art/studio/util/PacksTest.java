/*
 * Robolectric tests for loading the pack list through DataCache and for the shop screen built from
 * it. DataCache.load answers by broadcasting ACTION_PROCESS_RESPONSE with a "status" extra; the
 * receiver from setUp copies it into status, and loadPacks waits until it leaves 0. The shop tests
 * open ShopActivity on the loaded data and find rows by tab and position inside its pager. They
 * check button labels, pack status, folders on disk and the activity result. tearDown restores the
 * pack file name that one test changes.
 */
package com.fennolor.art.studio.util;

import static com.fennolor.art.studio.TestUtil.layout;
import static com.fennolor.art.studio.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.facebook.ads.AdSettings;
import com.fennolor.art.studio.activity.ShopActivity;
import com.fennolor.art.studio.ads.VideoAdManager;
import com.fennolor.art.studio.model.StickerItem;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PacksTest {
    private Application app;
    /**
     * A one-element array so the anonymous receiver can write it: 0 means no answer yet, and -1
     * means a broadcast without the extra.
     */
    private final int[] status = {0};

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status[0] = intent.getIntExtra("status", -1);
            }
        }, new IntentFilter(DataCache.ACTION_PROCESS_RESPONSE));
    }

    @After
    public void tearDown() {
        // packsFile is static, so without this reset the "missing.json" of the unreadable-file
        // test would reach later tests.
        DataCache.packsFile = "packs.json";
    }

    private void loadPacks() {
        DataCache.load(app);
        // JUnit makes a new instance for each test, so status starts at 0 in every test; this wait
        // only holds for a test's first load.
        waitUntil(() -> status[0] != 0);
    }

    @Test
    public void packsLoadInTheBackgroundAndReportStatus1() {
        loadPacks();
        assertEquals(1, status[0]);
        assertEquals("Emoji", DataCache.packData.getStickerPacks().get(0).getName());
        assertEquals(7, DataCache.packData.getStickerPacks().get(0).getFiles().size());
        assertEquals(2, DataCache.packData.getFramePacks().size());
        // Status 1 is a pack not yet downloaded and 2 a downloaded one, as the shop tests below
        // show.
        assertEquals(1, DataCache.packData.getFramePacks().get(1).getStatus());
    }

    @Test
    public void anUnreadablePackFileReportsStatus2() {
        DataCache.packsFile = "missing.json";
        loadPacks();
        assertEquals(2, status[0]);
    }

    private ShopActivity openShop(boolean frames) {
        loadPacks();
        Intent intent = new Intent(app, ShopActivity.class).putExtra("is_frame_shop", frames);
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class, intent).setup();
        waitUntil(() -> true);
        layout(controller.get());
        return controller.get();
    }

    private static View row(Activity shop, int tab, int position) {
        // The pager's children are the tab pages in order: 0 is the shop list and 1 the list of
        // the user's own packs.
        RecyclerView list = (RecyclerView) ((android.view.ViewGroup) shop.findViewById(R.id.fml_shop_pager)).getChildAt(tab)
                .findViewById(R.id.rcv_fragment_sticker_frame_pager);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String label(Activity shop, int tab, int position) {
        return ((Button) row(shop, tab, position).findViewById(R.id.btn_item_sticker_shop_action)).getText().toString();
    }

    @Test
    public void downloadThenUseReturnsThePackName() {
        ShopActivity shop = openShop(false);
        assertEquals("Download", label(shop, 0, 0));
        assertEquals("Emoji", ((TextView) row(shop, 0, 0).findViewById(R.id.txt_item_sticker_shop_name)).getText().toString());

        // The assertions right after the click show the download has finished by the time
        // performClick returns: status 2 and all seven files in the pack's folder.
        row(shop, 0, 0).findViewById(R.id.btn_item_sticker_shop_action).performClick();
        StickerItem emoji = DataCache.packData.getStickerPacks().get(0);
        assertEquals(2, emoji.getStatus());
        assertEquals(7, new File(emoji.getFolder(app, false)).list().length);
        layout(shop);
        assertEquals("Use", label(shop, 0, 0));

        // A row click on a downloaded pack finishes the shop with RESULT_OK, the pack name in
        // "is_use_sticker" and "is_download_completed" set.
        row(shop, 0, 0).performClick();
        assertTrue(shop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        Intent result = shadowOf(shop).getResultIntent();
        assertEquals("Emoji", result.getStringExtra("is_use_sticker"));
        assertTrue(result.getBooleanExtra("is_download_completed", false));
    }

    @Test
    public void aPremiumPackSaysWatchAVideoOnceOneIsReadyAndDownloadsAfterIt() {
        // VideoAdManager is a single shared instance, so videos loaded in earlier tests may still
        // be ready. Showing each ready one while every load fails leaves none ready; failingLoads
        // is then reset so later loads succeed.
        VideoAdManager videos = VideoAdManager.getInstance();
        MobileAds.failingLoads = AdSettings.failingLoads = Integer.MAX_VALUE;
        while (videos.isVideoAdReady() || videos.isFallbackVideoAdReady()) {
            videos.showVideoAd(Robolectric.setupActivity(Activity.class), watched -> { });
            waitUntil(() -> true);
        }
        MobileAds.failingLoads = AdSettings.failingLoads = 0;
        loadPacks();
        // The rows bind before the videos' answers run.
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class, new Intent(app, ShopActivity.class).putExtra("is_frame_shop", true)).create().start();
        ShopActivity shop = controller.get();
        View root = shop.getWindow().getDecorView();
        // Measuring and laying out by hand before resume binds the rows while no video has loaded,
        // so row 1 must still read "Download".
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        assertEquals("Download", label(shop, 0, 1));
        controller.resume().visible();
        layout(shop);
        // After resume the video load has answered, and the rebound row offers the video instead.
        assertEquals("Watch a video", label(shop, 0, 1));
        row(shop, 0, 1).performClick();
        StickerItem floral = DataCache.packData.getFramePacks().get(1);
        // Status stays at 1 right after the click; the pack only becomes 2, with its 2.png in the
        // frame folder, once the video is done and the download ends.
        assertEquals(1, floral.getStatus());
        waitUntil(() -> floral.getStatus() == 2);
        assertTrue(new File(floral.getFolder(app, true), "2.png").isFile());
    }

    @Test
    public void deleteInTheMineTabMovesThePackBack() {
        ShopActivity shop = openShop(false);
        View mineEmpty = ((android.view.ViewGroup) shop.findViewById(R.id.fml_shop_pager)).getChildAt(1).findViewById(R.id.rlt_fragment_sticker_no_data);
        // With nothing downloaded, the second tab shows its no-data view.
        assertEquals(View.VISIBLE, mineEmpty.getVisibility());
        // Clicking the not-yet-downloaded Emoji row must put it in the second tab, whose no-data
        // view then hides.
        row(shop, 0, 0).performClick();
        ((TabLayout) shop.findViewById(R.id.tbl_shop)).getTabAt(1).select();
        waitUntil(() -> true);
        layout(shop);
        assertEquals(View.GONE, mineEmpty.getVisibility());

        // Deleting from the second tab sets the pack back to status 1, removes its folder and
        // brings back the no-data view; after relayout the first tab offers "Download" again.
        row(shop, 1, 0).findViewById(R.id.imb_item_sticker_shop_delete).performClick();
        StickerItem emoji = DataCache.packData.getStickerPacks().get(0);
        assertEquals(1, emoji.getStatus());
        assertFalse(new File(emoji.getFolder(app, false)).exists());
        assertEquals(View.VISIBLE, mineEmpty.getVisibility());
        ((TabLayout) shop.findViewById(R.id.tbl_shop)).getTabAt(0).select();
        waitUntil(() -> true);
        layout(shop);
        assertEquals("Download", label(shop, 0, 0));
    }
}
