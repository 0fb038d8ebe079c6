/*
 * Keeps one AdMob rewarded ad and one Facebook rewarded video, and loads each one that is not
 * already loaded. showVideoAd plays the AdMob ad first. Either path ends in one
 * onVideoAdClosed(rewarded) call. The AdMob path keeps its reward flag in the show callback. The
 * Facebook path keeps it in the shared fields fallbackCallback and fallbackRewarded, which
 * FallbackListener reads when the video closes. loadVideoAds must have run before showVideoAd,
 * otherwise showVideoAd reports false at once.
 */
package com.fennolor.art.studio.ads;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Rewarded videos: AdMob first, a Facebook video as the fallback.
 */
public class VideoAdManager {
    private static final String ADMOB_VIDEO_ID = "admob_rewarded";
    private static final String FACEBOOK_VIDEO_ID = "fb_rewarded";

    private static VideoAdManager instance;
    private RewardedAd videoAd;
    private RewardedVideoAd fallbackVideoAd;
    /**
     * Set only while a Facebook video is on screen and cleared on close, so one show yields one
     * report.
     */
    private VideoAdCallback fallbackCallback;
    private boolean fallbackRewarded;

    public interface VideoAdCallback {
        void onVideoAdClosed(boolean rewarded);
    }

    /**
     * Synchronized so two threads cannot each build their own instance; all state lives in that
     * one object.
     */
    public static synchronized VideoAdManager getInstance() {
        if (instance == null) {
            instance = new VideoAdManager();
        }
        return instance;
    }

    /** Requests both videos unless they are already loaded; onReady, when given, runs as one loads. */
    public void loadVideoAds(Context context, final Runnable onReady) {
        // A new RewardedAd object is made for every request; an already loaded one is kept.
        if (!isVideoAdReady()) {
            videoAd = new RewardedAd(context.getApplicationContext(), ADMOB_VIDEO_ID);
            videoAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    if (onReady != null) {
                        onReady.run();
                    }
                }
            });
        }
        if (!isFallbackVideoAdReady()) {
            fallbackVideoAd = new RewardedVideoAd(context.getApplicationContext(), FACEBOOK_VIDEO_ID);
            // The listener keeps onReady, and the reload after a close reuses this listener, so
            // onReady runs again on that load.
            fallbackVideoAd.setAdListener(new FallbackListener(onReady));
            fallbackVideoAd.loadAd();
        }
    }

    public boolean isVideoAdReady() {
        return videoAd != null && videoAd.isLoaded();
    }

    public boolean isFallbackVideoAdReady() {
        return fallbackVideoAd != null && fallbackVideoAd.isAdLoaded();
    }

    /**
     * Shows whichever video is ready and reports, once it closes, whether it was watched to the
     * reward; with none ready it reports false at once. The shown video is requested again.
     */
    public void showVideoAd(final Activity activity, final VideoAdCallback callback) {
        if (isVideoAdReady()) {
            videoAd.show(activity, new RewardedAdCallback() {
                // Stays false unless onUserEarnedReward ran before the close.
                private boolean rewarded;

                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    rewarded = true;
                }

                @Override
                public void onRewardedAdClosed() {
                    callback.onVideoAdClosed(rewarded);
                    // Requests again whichever ad is not loaded, with no onReady to run.
                    loadVideoAds(activity, null);
                }
            });
        } else if (isFallbackVideoAdReady()) {
            fallbackCallback = callback;
            // Cleared here because the flag is shared; onRewardedVideoCompleted sets it while this
            // video plays.
            fallbackRewarded = false;
            fallbackVideoAd.show();
        } else {
            // With nothing loaded the caller still gets its one report, as not rewarded.
            callback.onVideoAdClosed(false);
        }
    }

    private class FallbackListener implements RewardedVideoAdListener {
        private final Runnable onReady;

        FallbackListener(Runnable onReady) {
            this.onReady = onReady;
        }

        @Override
        public void onRewardedVideoCompleted() {
            fallbackRewarded = true;
        }

        @Override
        public void onRewardedVideoClosed() {
            // Read and cleared before calling, so a second close event cannot report twice.
            VideoAdCallback callback = fallbackCallback;
            fallbackCallback = null;
            if (callback != null) {
                callback.onVideoAdClosed(fallbackRewarded);
            }
            // Loads the next Facebook video into the same object, with this listener still
            // attached.
            fallbackVideoAd.loadAd();
        }

        @Override
        public void onError(Ad ad, AdError adError) {
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (onReady != null) {
                onReady.run();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }
}
