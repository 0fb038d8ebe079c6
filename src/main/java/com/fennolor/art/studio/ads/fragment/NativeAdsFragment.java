/*
 * Fragment that fills its layout with one ad: an AdMob banner or unified native ad obtained
 * through AdHelper, or an app promotion fetched through ApiClient. setCornerRadius and
 * enableNetworkAds store settings that onCreateView reads, so they must be called before the view
 * is created to have any effect. The AdMob path falls back to the network list when AdHelper
 * reports failure, and both native paths reuse the same views inside unifiedAdView. A network item
 * hides the media view, shows a cover image, and opens the Play Store or a URL when clickTarget is
 * tapped.
 */
package com.fennolor.art.studio.ads.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.ads.AdLoadCallback;
import com.fennolor.art.studio.model.AdItem;
import com.fennolor.art.studio.model.AdListResponse;
import com.fennolor.art.studio.network.ApiClient;
import com.fennolor.art.studio.util.ActivityUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

public class NativeAdsFragment extends BaseAdsFragment {
    /**
     * Captured in onCreate so the asynchronous list callback can read this app's package name.
     */
    private androidx.fragment.app.FragmentActivity hostActivity;
    /**
     * Shown for native or network ads, hidden when a banner is shown or the network list request
     * fails.
     */
    private View nativeAdsSection;
    /**
     * Visible only while an AdMob banner is shown.
     */
    private FrameLayout bannerContainer;
    private CardView cardView;

    /**
     * Holds the native ad views; bindUnifiedAd registers them with the SDK, while bindNetworkAd
     * finds the same child ids and fills them by hand.
     */
    private UnifiedNativeAdView unifiedAdView;
    private MediaView mediaView;
    private ImageView coverImage;
    private Button callToActionButton;
    /**
     * Only network ads get a click listener on this view; AdMob native ads take clicks through the
     * views registered with the SDK.
     */
    private View clickTarget;

    /**
     * In dp, converted to pixels in onCreateView; the default 0 gives square corners.
     */
    private int cornerRadius = 0;
    /**
     * Selects the first ad source in onCreateView; true skips AdMob entirely.
     */
    private boolean useNetworkAds = false;

    /**
     * The view fields are used inside these callbacks, so this must run only after onCreateView
     * has assigned them.
     */
    private void loadNetworkAds() {
        // call load list ads
        ApiClient.loadAdList(new Callback<AdListResponse>() {
            @Override
            public void onFailure(Call<AdListResponse> call, Throwable t) {
                // A failed request hides the native section but leaves the banner container as it
                // was.
                nativeAdsSection.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Call<AdListResponse> call, Response<AdListResponse> response) {
                // A null body or null ad list leaves the views as they are; nothing is hidden.
                AdListResponse adListResponse = response.body();
                if (adListResponse != null) {
                    ArrayList<AdItem> adItems = adListResponse.getAds();
                    if (adItems == null) {
                        return;
                    }

                    String packageName = hostActivity.getApplicationContext().getPackageName();
                    // One item is shown as it is, even if it promotes this app; with two items,
                    // [this app, other] shows index 1 and any other pair shows index 0; zero or
                    // three or more items show nothing.
                    if (adItems.size() == 1) {
                        bindNetworkAd(adItems.get(0));

                    } else if (adItems.size() == 2) {
                        // skip the ad that promotes this app itself
                        if (packageName.equalsIgnoreCase(adItems.get(0).getPackageName())) {
                            bindNetworkAd(adItems.get(1));
                        } else {
                            bindNetworkAd(adItems.get(0));
                        }
                    }
                }
            }
        });
    }

    /**
     * A null result or one that is neither an AdView nor a UnifiedNativeAd is ignored, leaving
     * both containers unchanged.
     */
    private void loadAdmobAds() {
        AdHelper.loadAd(getContext(), new AdLoadCallback() {
            @Override
            public void onAdLoaded(Object item) {
                if (item != null) {
                    if (item instanceof AdView) {
                        AdView bannerView = (AdView) item;
                        // A View can have only one parent, so the banner is detached first; adding
                        // it while still attached elsewhere throws IllegalStateException.
                        if (bannerView.getParent() != null) {
                            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                        }
                        bannerContainer.addView(bannerView);
                        // The banner's request is started here with a fresh AdRequest, after it is
                        // attached to the container.
                        AdRequest adRequest = new AdRequest.Builder().build();
                        bannerView.loadAd(adRequest);
                        bannerContainer.setVisibility(View.VISIBLE);
                        nativeAdsSection.setVisibility(View.GONE);

                    } else if (item instanceof UnifiedNativeAd) {
                        UnifiedNativeAd nativeAd = (UnifiedNativeAd) item;
                        bindUnifiedAd(nativeAd, unifiedAdView);
                        bannerContainer.setVisibility(View.GONE);
                        nativeAdsSection.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onAdFailed() {
                // AdMob failure falls through to the network list regardless of useNetworkAds.
                loadNetworkAds();
            }
        });
    }

    /**
     * The market scheme opens a store app when one is installed; without one, the same listing is
     * opened as a web URL.
     */
    private void openMarket(String packageName) {
        final Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            startActivity(marketIntent);

        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }

    private void openUrl(String url) {
        // An item without a URL, or with one that no app can open, opens nothing.
        if (url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Registers every asset view with adView before setNativeAd so the SDK can fill the media view
     * and track clicks on each of them.
     */
    private void bindUnifiedAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        VideoController vc = nativeAd.getVideoController();

        // The video end callback only calls through to the superclass; no playback event reaches
        // the rest of the fragment.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Set the media view. Media content will be automatically populated in the media view once
        // adView.setNativeAd() is called.
        adView.setMediaView(mediaView);
        // When the SDK adds an ImageView child for a still image, it is switched to CENTER_CROP so
        // the picture fills the media area.
        mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ImageView) {
                    ImageView mediaView = ((ImageView) child);
                    mediaView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mediaView.requestLayout();
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        // Hides the cover that a network ad, bound earlier, may have made visible.
        coverImage.setVisibility(View.GONE);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        // Set the headline, body and call to action texts.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        // The call-to-action button is the field found in onCreateView rather than looked up
        // through adView.
        callToActionButton.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(callToActionButton);

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);

        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                nativeAd.getIcon()
                    .getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // A missing icon uses GONE and collapses its space, while missing price, store, rating and
        // advertiser use INVISIBLE and keep theirs.
        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);

        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);

        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);

        } else {
            ((RatingBar) adView.getStarRatingView())
                .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);

        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, before the view exists, and kept for the network callback.
        hostActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.ads_fragment, container, false);

        nativeAdsSection = rootView.findViewById(R.id.fmlNativeAds);
        bannerContainer = (FrameLayout) rootView.findViewById(R.id.bannerAds);

        cardView = (CardView) rootView.findViewById(R.id.rootView);
        unifiedAdView = (UnifiedNativeAdView) rootView.findViewById(R.id.tnaRoot);
        mediaView = (MediaView) rootView.findViewById(R.id.ad_media);
        coverImage = (ImageView) rootView.findViewById(R.id.imvCover);
        callToActionButton = (Button) rootView.findViewById(R.id.ad_call_to_action);

        clickTarget = rootView.findViewById(R.id.onClickItem);

        // cornerRadius is converted from dp to pixels; changing it after this point does not
        // update the card.
        cardView.setRadius(ActivityUtils.dpToPx(cornerRadius, rootView.getContext()));

        // The source is chosen only once per view creation; enableNetworkAds called later has no
        // effect on this view.
        if (useNetworkAds) {
            loadNetworkAds();
        } else {
            loadAdmobAds();
        }
        return rootView;
    }

    @Override
    public void setCornerRadius(int radius) {
        this.cornerRadius = radius;
    }

    @Override
    public void enableNetworkAds() {
        this.useNetworkAds = true;
    }

    /**
     * Shows the native section even if a banner is currently visible; the banner container is not
     * hidden here.
     */
    protected void bindNetworkAd(final AdItem item) {
        nativeAdsSection.setVisibility(View.VISIBLE);

        RoundedImageView appIcon = (RoundedImageView) unifiedAdView.findViewById(R.id.ad_app_icon);
        TextView appTitle = (TextView) unifiedAdView.findViewById(R.id.ad_headline);
        TextView appDescription = (TextView) unifiedAdView.findViewById(R.id.ad_body);
        // The button is made non-clickable; this method handles taps only through the listener set
        // on clickTarget below.
        callToActionButton.setClickable(false);
        TextView appSponsor = (TextView) unifiedAdView.findViewById(R.id.ad_sponsor);

        LinearLayout advertiserLayout = (LinearLayout) unifiedAdView.findViewById(R.id.advertiserView);

        // Network items have no SDK media, so the media view is hidden and the cover image takes
        // its place.
        mediaView.setVisibility(View.GONE);

        // Picasso loads both images asynchronously, so the icon and cover may appear after the
        // text.
        Picasso.with(getContext()).load(item.getIconUrl()).into(appIcon);

        Picasso.with(getContext()).load(item.getCoverUrl()).into(coverImage);

        appTitle.setText(item.getTitle());
        appDescription.setText(item.getDescription());
        callToActionButton.setText(item.getCallToAction());

        coverImage.setVisibility(View.VISIBLE);
        appSponsor.setVisibility(View.VISIBLE);
        // The sponsor label stands in for the advertiser row, which is hidden for network items.
        advertiserLayout.setVisibility(View.GONE);

        clickTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty package name opens the store listing; otherwise the item's URL is
                // used, and a null URL opens nothing.
                if (item.getPackageName() == null || item.getPackageName().isEmpty()) {
                    openUrl(item.getUrl());

                } else {
                    openMarket(item.getPackageName());
                }
            }
        });
    }
}
