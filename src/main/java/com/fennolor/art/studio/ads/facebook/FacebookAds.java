/*
 * Loads and shows Facebook Audience Network interstitials, and loads banner ads into a caller's
 * container. A single static interstitial is shared between loadInterstitial and showInterstitial,
 * so showInterstitial can only show something after loadInterstitial has been called with a usable
 * unit id. showInterstitial swaps in its own listener, so load results reach the caller only
 * through that listener and the ad's loaded state. Banners are not kept; each loadBanner call
 * builds a new AdView, attaches it to the parent and starts its request.
 */
package com.fennolor.art.studio.ads.facebook;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.fennolor.art.studio.ads.BannerAdListener;
import com.fennolor.art.studio.ads.InterstitialCallback;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class FacebookAds {
	/**
	 * Null until the first loadInterstitial with a non-empty id, then replaced by every later such
	 * call and reused by showInterstitial.
	 */
	private static InterstitialAd interstitialAd;

    public static void loadInterstitial(Context context, String unitId) {
        // A null or empty id returns without any callback, unlike loadBanner, which reports the
        // failure.
        if (unitId == null || unitId.equals("")) {
            return;
        }

        // A null or empty unit id returns before this point, so the previous interstitial, if any,
        // stays in place; otherwise it is destroyed before it is replaced.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new InterstitialAd(context, unitId);
        // While loading, this listener passes nothing on, so callers find out whether the load
        // worked only when showInterstitial checks isAdLoaded.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }
        });
        // Loading runs in the background; showInterstitial called before it finishes takes the
        // not-shown branch.
        interstitialAd.loadAd();
    }

    public static void loadBanner(Context context, ViewGroup parent, int type, String bannerId, final BannerAdListener listener) {
        // With no banner id, the listener is told of the failure at once and no view is created.
        if (bannerId == null || bannerId.equals("")) {
            if (listener != null) {
                listener.onBannerFailed();
            }
            return;
        }

        AdSize adSize = AdSize.BANNER_HEIGHT_50;
        // Only type 2 picks the 250-high rectangle; any other value, such as 0 or 1, gets the
        // 50-high banner.
        if (type == 2) {
            adSize = AdSize.RECTANGLE_HEIGHT_250;
        }
        AdView adView = new AdView(context,
            bannerId,
            adSize);

        //Add the banner to your container
        if (parent != null) {
            // With a null parent the banner still loads but is never attached to any view.
            parent.addView(adView);
        }

        // With no listener, no AdListener is set and the outcome of the load is not reported.
        if (listener != null) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.v("Unity", "FB banner error: " + adError.getErrorMessage());
                    if (listener != null) {
                        listener.onBannerFailed();
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    if (listener != null) {
                        listener.onBannerLoaded();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
        }

        // Request an ad
        adView.loadAd();
    }

    /**
     * Ends in one of three ways: the ad is shown and the callback hears onInterstitialClosed on
     * dismissal, or onInterstitialNotShown is reported because no ad exists, it is invalidated, or
     * it has not finished loading.
     */
    public static void showInterstitial(Context context, final InterstitialCallback callback) {
        if (interstitialAd != null) {

            // Replacing the listener on each call means only the most recent callback receives
            // events for this interstitial.
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    if (callback != null) {
                        callback.onInterstitialClosed();
                    }
                    // The same interstitial object is reloaded after dismissal, so a later
                    // showInterstitial can show it without a new loadInterstitial.
                    interstitialAd.loadAd();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // This listener stays set during the reload started on dismissal, so a failed
                    // reload also reaches the callback as onInterstitialNotShown.
                    Log.v("Unity", "FB Interstitial error: " + adError.getErrorMessage());
                    if (callback != null) {
                        callback.onInterstitialNotShown();
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }
            });

            // Invalidation is checked before the loaded state, so an invalidated ad is never shown
            // even if it finished loading.
            if (interstitialAd.isAdInvalidated()) {
                if (callback != null) {
                    callback.onInterstitialNotShown();
                }
                AdEventLogger.logEvent(context, "InterstitialInvalidated");

            } else if (interstitialAd.isAdLoaded()) {
                // No callback is made here; the caller hears back only when the ad is dismissed or
                // fails.
                interstitialAd.show();
            } else {
                // The ad still exists but has not loaded yet, either because loading is still
                // running or because it failed.
                if (callback != null) {
                    callback.onInterstitialNotShown();
                }
            }
        } else {
            // loadInterstitial has never been called with a usable id, so there is nothing to
            // show.
            if (callback != null) {
                callback.onInterstitialNotShown();
            }
        }
    }
}
