/*
 * Loads Facebook native ads in two ways: loadNative passes the loaded NativeAd to the caller to
 * lay out, while showNative loads an ad and binds it into a given parent through bindNativeAd.
 * Each call creates its own NativeAd, and no state is kept between calls. bindNativeAd inflates
 * facebook_native_layout, fills it from the ad's metadata, and registers the title, icon and
 * call-to-action button for clicks. Callers get results only through their callbacks; with a null
 * or empty id the callback hears of the failure at once and nothing is loaded.
 */
package com.fennolor.art.studio.ads.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.ads.AdLoadCallback;
import com.fennolor.art.studio.ads.NativeAdCallback;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

public class FacebookNativeAds {
    /**
     * Either onAdFailed or onAdLoaded with the NativeAd is reported through loadCallback, when it
     * is non-null.
     */
    public static void loadNative(final Context context, String adsId, final AdLoadCallback loadCallback) {
        if (adsId == null || adsId.equals("")) {
            if (loadCallback != null) {
                loadCallback.onAdFailed();
            }
            return;
        }

        // Declared final so the anonymous listener can refer to it and hand this exact object back
        // to the caller.
        final NativeAd nativeAd = new NativeAd(context, adsId);
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                if (loadCallback != null) {
                    loadCallback.onAdFailed();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Clearing any view registration before the ad is handed out lets the caller
                // register it with its own views.
                NativeAdBase loadedAd = nativeAd;
                if (loadedAd != null) {
                    loadedAd.unregisterView();
                }
                if (loadCallback != null) {
                    // The outer nativeAd is passed on, not the listener's Ad argument, so the
                    // caller receives the typed NativeAd.
                    loadCallback.onAdLoaded(nativeAd);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    /** The AdChoices icon goes into the newly inflated layout. */
    private static void bindNativeAd(NativeAd nativeAd, Activity context, ViewGroup parent) {
        // Unregister last ad
        nativeAd.unregisterView();

        // The layout is inflated without attaching to the parent and then added explicitly, so
        // each call adds one more layout and never removes earlier ones.
        LayoutInflater inflater = LayoutInflater.from(context);
        // The cast requires facebook_native_layout's root to be a RelativeLayout; any other root
        // throws ClassCastException here.
        RelativeLayout nativeAdLayout = (RelativeLayout) inflater.inflate(R.layout.facebook_native_layout, parent, false);
        parent.addView(nativeAdLayout);

        // Add the Ad choices icon
        LinearLayout adChoicesContainer = (LinearLayout) nativeAdLayout.findViewById(R.id.ad_choices_container);
        // Inserting at index 0 puts the AdChoices icon ahead of anything already in the container.
        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
        adChoicesContainer.addView(adChoicesView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = (AdIconView) nativeAdLayout.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) nativeAdLayout.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) nativeAdLayout.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) nativeAdLayout.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView) nativeAdLayout.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView) nativeAdLayout.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) nativeAdLayout.findViewById(R.id.native_ad_call_to_action);

        // Setting the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout; its text is still set
        // below either way.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only these three views respond to clicks; the body, social context and sponsored label
        // are not registered.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdIcon);
        clickableViews.add(nativeAdCallToAction);

        // Register the title, icon and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(
            nativeAdLayout,
            nativeAdMedia,
            nativeAdIcon,
            clickableViews);
    }

    /**
     * The callback hears onNativeShown after the ad is bound into parent, or onNativeError with
     * "adsId = null", the SDK's error message, or "nativeAd = null".
     */
    public static void showNative(final Activity context, final ViewGroup parent, String adsId, final NativeAdCallback callback) {
        if (adsId == null || adsId.equals("")) {
            if (callback != null) {
                callback.onNativeError("adsId = null");
            }
            return;
        }

        // A fresh NativeAd per call, so repeated calls each load and bind their own ad into
        // parent.
        final NativeAd nativeAd = new NativeAd(context, adsId);
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.v("Unity", "FB Native error: " + adError.getErrorMessage());
                if (callback != null) {
                    callback.onNativeError(adError.getErrorMessage());
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The identity check makes sure the event belongs to this call's ad before it is
                // bound; any other Ad is reported as an error.
                if (nativeAd != null && nativeAd == ad) {
                    // bindNativeAd calls parent.addView, so parent must be non-null here or a
                    // NullPointerException follows.
                    bindNativeAd(nativeAd, context, parent);
                    if (callback != null) {
                        callback.onNativeShown();
                    }

                } else {
                    if (callback != null) {
                        callback.onNativeError("nativeAd = null");
                    }
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }
}
