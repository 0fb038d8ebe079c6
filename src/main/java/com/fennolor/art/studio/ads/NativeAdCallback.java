package com.fennolor.art.studio.ads;

/**
 * Result of loading and showing a native ad in a container.
 */
public interface NativeAdCallback {
    /**
     * The failure outcome; onNativeShown is the success one.
     */
    void onNativeError(String message);

    void onNativeShown();
}
