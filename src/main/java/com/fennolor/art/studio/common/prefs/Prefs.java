package com.fennolor.art.studio.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings: the ad-free flag, tutorial flags and usage counters.
 */
public class Prefs {
    private static final String NAME = "prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Nothing in the app buys the ad-free upgrade, so this stays false. */
    public static boolean isAdFree(Context context) {
        return prefs(context).getBoolean("ad_free", false);
    }
}
