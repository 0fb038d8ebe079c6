/*
 * Outcome of one interstitial: closed after showing, or never shown.
 */
package com.fennolor.art.studio.ads;

public interface InterstitialCallback {
    void onInterstitialClosed();

    void onInterstitialNotShown();
}
