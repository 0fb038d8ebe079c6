package com.fennolor.art.studio.ads;

/**
 * Receives a loaded ad object (a Facebook NativeAd, an AdMob AdView or UnifiedNativeAd), or the
 * failure.
 */
public interface AdLoadCallback {
    void onAdLoaded(Object item);

    /**
     * Only called when neither the native ad nor the banner loaded.
     */
    void onAdFailed();
}
