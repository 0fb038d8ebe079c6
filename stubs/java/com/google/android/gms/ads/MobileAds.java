/*
 * Stand-in for Google Mobile Ads 19.x (play-services-ads), which can't be had here. A load answers
 * on the main looper with a filled test ad, or fails while MobileAds.failingLoads is above zero.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    /** How many of the next loads fail with no fill; a test sets it to try the fallbacks. */
    public static int failingLoads = 0;

    /** Runs onLoaded, or onFailed while loads are set to fail, on the main looper. */
    public static void answer(final Runnable onLoaded, final Runnable onFailed) {
        final boolean fail = failingLoads > 0;
        if (fail) {
            failingLoads--;
        }
        new Handler(Looper.getMainLooper()).post(fail ? onFailed : onLoaded);
    }
}
