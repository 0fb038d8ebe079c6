/*
 * Stand-in for the Facebook Audience Network SDK 5.x, which can't be had here. A load answers on the
 * main looper with a filled test ad, or fails while AdSettings.failingLoads is above zero.
 */
package com.facebook.ads;

public interface Ad {
    void loadAd();
}
