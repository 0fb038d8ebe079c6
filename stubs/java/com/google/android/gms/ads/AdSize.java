/*
 * Stand-in for Google Mobile Ads 19.x (play-services-ads), which can't be had here. A load answers
 * on the main looper with a filled test ad, or fails while MobileAds.failingLoads is above zero.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Sizes in dp; the smart banner is a full-width banner 50 dp high here. */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    /**
     * Always 50 dp here; the SDK's smart banner height depends on the screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getHeightInPixels(Context context) {
        return (int) (height * context.getResources().getDisplayMetrics().density);
    }
}
