/*
 * Stand-in for the Facebook Audience Network SDK 5.x, which can't be had here. A load answers on the
 * main looper with a filled test ad, or fails while AdSettings.failingLoads is above zero.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Once loaded, show() reports it displayed and then dismissed on the main looper. */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        loaded = false;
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

    /**
     * Always false here; in the SDK a loaded ad turns invalidated once it expires.
     */
    public boolean isAdInvalidated() {
        return false;
    }

    /** Drops the ad and its listener. */
    public void destroy() {
        loaded = false;
        listener = null;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        final InterstitialAdListener shownListener = listener;
        if (shownListener != null) {
            shownListener.onInterstitialDisplayed(this);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    shownListener.onInterstitialDismissed(InterstitialAd.this);
                }
            });
        }
        return true;
    }
}
