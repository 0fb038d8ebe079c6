/*
 * Stand-in for the Facebook Audience Network SDK 5.x, which can't be had here. A load answers on the
 * main looper with a filled test ad, or fails while AdSettings.failingLoads is above zero.
 */
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(250);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
