package com.fennolor.art.studio.common.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.fennolor.art.studio.ads.AdHelper;

/**
 * Records what the user does; here the events go to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(Context context, String category, String action) {
        // Category and action are joined by a slash, for example "home/open".
        Log.i(TAG, category + "/" + action);
    }

    public static void logSaveEvent(Activity activity, boolean quit, boolean meme, boolean share) {
        Log.i(TAG, "Save quit=" + quit + " meme=" + meme + " share=" + share);
    }

    /** Shows an interstitial after a shared meme; the flags say where it comes from. */
    public static void showInterstitial(Activity activity, boolean quit, boolean meme, boolean share) {
        // Logged first, so the save is recorded even when no ad shows.
        logSaveEvent(activity, quit, meme, share);
        // No callback, as nothing here waits for the ad to close.
        AdHelper.showInterstitial(activity, null);
    }
}
