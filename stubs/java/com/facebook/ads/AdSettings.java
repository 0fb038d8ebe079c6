/*
 * Stand-in for the Facebook Audience Network SDK 5.x, which can't be had here. A load answers on the
 * main looper with a filled test ad, or fails while AdSettings.failingLoads is above zero.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class AdSettings {
    /** How many of the next loads fail with "No fill"; a test sets it to try the fallbacks. */
    public static int failingLoads = 0;

    /** Answers a load on the main looper: onAdLoaded, or onError while loads are set to fail. */
    static void answer(final Ad ad, final AdListener listener, final Runnable onLoaded) {
        final boolean fail = failingLoads > 0;
        if (fail) {
            failingLoads--;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!fail) {
                    onLoaded.run();
                }
                if (listener == null) {
                    return;
                }
                if (fail) {
                    listener.onError(ad, new AdError(1001, "No fill"));
                } else {
                    listener.onAdLoaded(ad);
                }
            }
        });
    }
}
