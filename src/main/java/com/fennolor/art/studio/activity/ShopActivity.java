/*
 * Runs a two-tab shop over the sticker or frame pack list from DataCache. Both tabs are fragments
 * in one container, and switching tabs hides one and shows the other. Taps come back through
 * OnStickerActionListener: a pack with status 2 ends the activity with its name, and other packs
 * are downloaded, possibly behind a rewarded video. Any download or removal sets a flag that is
 * returned to the caller as is_download_completed.
 */
package com.fennolor.art.studio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.ads.VideoAdManager;
import com.fennolor.art.studio.model.OnStickerActionListener;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.sticker.StickerFrameFragment;
import com.fennolor.art.studio.util.DataCache;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The sticker or frame shop ("is_frame_shop"): all packs, and the downloaded ones. A downloaded
 * pack is used: the shop returns its name as "is_use_sticker". Another is downloaded first, after
 * a rewarded video when it is premium and a video is ready.
 */
public class ShopActivity extends AppCompatActivity implements OnStickerActionListener {
    private boolean isFrame;
    private StickerFrameFragment allTab;
    private StickerFrameFragment mineTab;
    /**
     * Becomes true once any download or removal succeeds during this visit, and is never reset to
     * false.
     */
    private boolean changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        isFrame = getIntent().getBooleanExtra("is_frame_shop", false);
        ((TextView) findViewById(R.id.txt_shop_title)).setText(isFrame ? R.string.frame_shop : R.string.sticker_shop);
        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Both tabs get the same pack list, and each fragment's type argument decides what it
        // shows from it.
        ArrayList<StickerItem> packs = isFrame ? DataCache.packData.getFramePacks() : DataCache.packData.getStickerPacks();
        allTab = tab(0, packs);
        mineTab = tab(1, packs);
        // commitNow applies the adds immediately instead of queuing them. The Mine tab starts
        // hidden to match the first tab being selected.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fml_shop_pager, allTab)
                .add(R.id.fml_shop_pager, mineTab)
                .hide(mineTab)
                .commitNow();

        TabLayout tabs = findViewById(R.id.tbl_shop);
        tabs.addTab(tabs.newTab().setText(R.string.all));
        tabs.addTab(tabs.newTab().setText(R.string.mine));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 1 is the Mine tab, the second tab added above.
                boolean mine = tab.getPosition() == 1;
                getSupportFragmentManager().beginTransaction()
                        .hide(mine ? allTab : mineTab)
                        .show(mine ? mineTab : allTab)
                        .commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // A ready video turns a premium pack's "Download" into "Watch a video".
        VideoAdManager.getInstance().loadVideoAds(this, new Runnable() {
            @Override
            public void run() {
                allTab.refreshAll();
            }
        });
    }

    /**
     * Type 0 builds the All tab and type 1 the Mine tab. The list goes under frame_list or
     * sticker_list, depending on isFrame.
     */
    private StickerFrameFragment tab(int type, ArrayList<StickerItem> packs) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putBoolean("is_frame", isFrame);
        args.putParcelableArrayList(isFrame ? "frame_list" : "sticker_list", packs);
        StickerFrameFragment fragment = new StickerFrameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onItemClick(final StickerItem item, final int pos) {
        // Status 2 means the pack can be used right away. The result carries its name and whether
        // anything changed, and the shop closes.
        if (item.getStatus() == 2) {
            Intent result = new Intent();
            result.putExtra("is_use_sticker", item.getName());
            result.putExtra("is_download_completed", changed);
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        VideoAdManager videoAds = VideoAdManager.getInstance();
        // A premium pack is downloaded directly when no video is ready from either source, instead
        // of being blocked.
        if (item.isPremium() && (videoAds.isVideoAdReady() || videoAds.isFallbackVideoAdReady())) {
            videoAds.showVideoAd(this, new VideoAdManager.VideoAdCallback() {
                @Override
                public void onVideoAdClosed(boolean rewarded) {
                    // Closing the video without earning the reward downloads nothing.
                    if (rewarded) {
                        download(item, pos);
                    }
                }
            });
        } else {
            download(item, pos);
        }
    }

    private void download(StickerItem item, int pos) {
        try {
            DataCache.download(this, item, isFrame);
            // Set only when DataCache.download returns without an IOException, so a failed attempt
            // leaves the result unchanged.
            changed = true;
            allTab.refreshItem(pos);
            // The All tab updates only the tapped row, while the Mine tab is asked to refresh its
            // used items.
            mineTab.refreshUsedItems();
        } catch (IOException e) {
            Toast.makeText(this, R.string.download_failure, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemRemoved(String name) {
        changed = true;
        allTab.refreshAll();
    }

    @Override
    public void onBackPressed() {
        // When nothing changed, no result is set, so the caller gets the default canceled result.
        if (changed) {
            setResult(RESULT_OK, new Intent().putExtra("is_download_completed", true));
        }
        super.onBackPressed();
    }
}
