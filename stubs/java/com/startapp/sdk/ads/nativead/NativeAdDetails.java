/*
 * Stand-in for the StartApp SDK, which can't be had here: a loaded native ad's assets.
 */
package com.startapp.sdk.ads.nativead;

import android.view.View;

public interface NativeAdDetails {
    String getTitle();

    String getDescription();

    String getImageUrl();

    String getSecondaryImageUrl();

    boolean isApp();

    void registerViewForInteraction(View view);
}
