/*
 * Holds a static logEvent hook that the Facebook interstitial code calls with an event name.
 */
package com.fennolor.art.studio.ads.facebook;

import android.content.Context;

public class AdEventLogger {
    public static void logEvent(Context context, String event) {
    }
}
