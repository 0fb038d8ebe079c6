/*
 * Stand-in for Google Mobile Ads 19.x (play-services-ads), which can't be had here. A load answers
 * on the main looper with a filled test ad, or fails while MobileAds.failingLoads is above zero.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
