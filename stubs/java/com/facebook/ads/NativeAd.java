/*
 * Stand-in for the Facebook Audience Network SDK 5.x, which can't be had here. A load answers on the
 * main looper with a filled test ad, or fails while AdSettings.failingLoads is above zero.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/** A native ad whose assets, once loaded, are test texts. */
public class NativeAd extends NativeAdBase {
    private NativeAdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        AdSettings.answer(this, listener, new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdvertiserName() {
        return loaded ? "Test ad" : null;
    }

    public String getAdBodyText() {
        return loaded ? "Test ad body" : null;
    }

    public String getAdSocialContext() {
        return loaded ? "Test advertiser" : null;
    }

    public boolean hasCallToAction() {
        return loaded;
    }

    public String getAdCallToAction() {
        return loaded ? "Install" : null;
    }

    /**
     * Fixed English text here; the SDK localizes it.
     */
    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    /** Fills the icon and media with plain colours and makes the clickable views report clicks. */
    public void registerViewForInteraction(View view, MediaView mediaView, ImageView iconView, List<View> clickableViews) {
        if (iconView != null) {
            iconView.setImageDrawable(new android.graphics.drawable.ColorDrawable(Color.rgb(0x42, 0x67, 0xB2)));
        }
        if (mediaView != null) {
            mediaView.setBackgroundColor(Color.rgb(0x8B, 0x9D, 0xC3));
        }
        if (clickableViews != null) {
            for (View clickable : clickableViews) {
                clickable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAdClicked(NativeAd.this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing here; the SDK's unregisterView detaches the views registered for interaction.
     */
    @Override
    public void unregisterView() {
    }
}
