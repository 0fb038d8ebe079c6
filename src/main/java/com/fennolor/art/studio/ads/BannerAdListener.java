/*
 * Told once a banner request has loaded or failed.
 */
package com.fennolor.art.studio.ads;

public interface BannerAdListener {
    void onBannerLoaded();

    void onBannerFailed();
}
