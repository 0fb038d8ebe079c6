package com.fennolor.art.studio.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.fennolor.art.studio.ads.facebook.FacebookAds;
import com.fennolor.art.studio.ads.facebook.FacebookNativeAds;
import com.fennolor.art.studio.common.prefs.Prefs;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * The app's one entry to the ad networks: Facebook for banners, native ads and interstitials,
 * AdMob for the sponsored card.
 */
public class AdHelper {
    private static final String FACEBOOK_NATIVE_ID = "fb_native_home";
    private static final String FACEBOOK_BANNER_ID = "fb_banner";
    private static final String FACEBOOK_INTERSTITIAL_ID = "fb_interstitial";
    private static final String ADMOB_NATIVE_ID = "admob_native_card";
    private static final String ADMOB_BANNER_ID = "admob_rectangle_card";

    /**
     * Never reset, so only the first request per process starts a load; later loads come from
     * onInterstitialNotShown.
     */
    private static boolean interstitialRequested;

    public static void loadNativeAd(Activity activity, ViewGroup container, NativeAdCallback callback) {
        // Each native ad or banner request is also a chance to fetch the first interstitial.
        requestInterstitial(activity);
        FacebookNativeAds.showNative(activity, container, FACEBOOK_NATIVE_ID, callback);
    }

    /**
     * Type 2 is a 250 dp rectangle, any other a 50 dp banner. The listener may be null.
     */
    public static void loadBannerAd(Activity activity, ViewGroup container, int type, BannerAdListener listener) {
        requestInterstitial(activity);
        FacebookAds.loadBanner(activity, container, type, FACEBOOK_BANNER_ID, listener);
    }

    /**
     * Shows the loaded interstitial and always ends in onAdClosed: after the ad is dismissed, or at
     * once when there is no ad to show or the user is ad free. The callback may be null.
     */
    public static void showInterstitial(final Activity activity, final AdCallback callback) {
        if (Prefs.isAdFree(activity)) {
            close(callback);
            return;
        }
        requestInterstitial(activity);
        FacebookAds.showInterstitial(activity, new InterstitialCallback() {
            // The first outcome ends the call: a later error of the reloaded ad is not another.
            private boolean ended;

            @Override
            public void onInterstitialClosed() {
                end();
            }

            @Override
            public void onInterstitialNotShown() {
                // Nothing was ready, so a fresh one is requested for the next call.
                FacebookAds.loadInterstitial(activity.getApplicationContext(), FACEBOOK_INTERSTITIAL_ID);
                end();
            }

            private void end() {
                if (!ended) {
                    ended = true;
                    close(callback);
                }
            }
        });
    }

    /**
     * Loads an AdMob item for the sponsored card: a native ad, else a rectangle banner (handed over
     * loaded, to be loaded again where it is placed), else onAdFailed.
     */
    public static void loadAd(final Context context, final AdLoadCallback callback) {
        // callback must not be null; the native ad, else the banner, gives it one result.
        AdLoader loader = new AdLoader.Builder(context, ADMOB_NATIVE_ID)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        // From now on the feed's empty slots are filled by AdMob.
                        RewardManager.getInstance().setAdmobNativeReady(true);
                        callback.onAdLoaded(ad);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // The feed falls back to Facebook before the banner is tried.
                        RewardManager.getInstance().setAdmobNativeReady(false);
                        // The banner's own result is what reaches the callback, including
                        // onAdFailed.
                        loadBannerItem(context, callback);
                    }
                })
                .build();
        loader.loadAd(new AdRequest.Builder().build());
    }

    private static void loadBannerItem(Context context, final AdLoadCallback callback) {
        final AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(ADMOB_BANNER_ID);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Only the first answer is reported; the receiver loads the view again.
                adView.setAdListener(null);
                callback.onAdLoaded(adView);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Cleared as on success, so only the first answer reaches the callback.
                adView.setAdListener(null);
                callback.onAdFailed();
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The application context is used so the load holds no activity.
     */
    private static void requestInterstitial(Context context) {
        if (!interstitialRequested) {
            interstitialRequested = true;
            FacebookAds.loadInterstitial(context.getApplicationContext(), FACEBOOK_INTERSTITIAL_ID);
        }
    }

    /**
     * A null callback is allowed, as Analytics.showInterstitial passes one.
     */
    private static void close(AdCallback callback) {
        if (callback != null) {
            callback.onAdClosed();
        }
    }
}
