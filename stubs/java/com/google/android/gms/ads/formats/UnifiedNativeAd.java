/*
 * Stand-in for Google Mobile Ads 19.x (play-services-ads), which can't be had here. A load answers
 * on the main looper with a filled test ad, or fails while MobileAds.failingLoads is above zero.
 */
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.VideoController;

public abstract class UnifiedNativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract String getPrice();

    public abstract String getStore();

    public abstract Double getStarRating();

    public abstract String getAdvertiser();

    public abstract VideoController getVideoController();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    /** The filled test ad a load delivers. */
    public static class TestAd extends UnifiedNativeAd {
        private final VideoController videoController = new VideoController();

        public String getHeadline() {
            return "Test ad";
        }

        public String getBody() {
            return "Test ad body";
        }

        public String getCallToAction() {
            return "Install";
        }

        /**
         * Each call gives a new image of one plain colour in this stub, where the real ad gives
         * its downloaded icon or null.
         */
        public NativeAd.Image getIcon() {
            return new NativeAd.Image() {
                @Override
                public Drawable getDrawable() {
                    return new ColorDrawable(Color.rgb(0x34, 0xA8, 0x53));
                }
            };
        }

        public String getPrice() {
            return "Free";
        }

        public String getStore() {
            return "Test store";
        }

        /**
         * Fixed at 4.5 in this stub, while the real ad reports the advertiser's own rating, which
         * may be null.
         */
        public Double getStarRating() {
            return 4.5;
        }

        public String getAdvertiser() {
            return "Test advertiser";
        }

        public VideoController getVideoController() {
            return videoController;
        }
    }
}
