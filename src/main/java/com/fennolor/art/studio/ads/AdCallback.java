package com.fennolor.art.studio.ads;

/**
 * Told when an interstitial has closed, or was not shown at all.
 */
public interface AdCallback {
    /**
     * Runs on every path, so the caller can always continue after it.
     */
    void onAdClosed();
}
