/*
 * Wraps one private SharedPreferences file named by NAME: each getter reads one key with its own
 * default, and each setter writes one key through put. The flags default to false, except the
 * scroll hint, which starts true; the meme count defaults to 1 and the usage count to 0.
 */
package com.fennolor.art.studio.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings: the ad-free flag, tutorial flags and usage counters.
 */
public class Prefs {
    private static final String NAME = "prefs";

    /**
     * Looked up on every call; the platform hands back the same object for the same name, so
     * nothing is cached here.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter right after sees the new value but no result of the write comes back.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /** Nothing in the app buys the ad-free upgrade, so this stays false. */
    public static boolean isAdFree(Context context) {
        return prefs(context).getBoolean("ad_free", false);
    }

    /** Starts at 1, so the first start may offer the meme maker. */
    public static int getGeneratedMemeCount(Context context) {
        return prefs(context).getInt("meme_count", 1);
    }

    public static void setGeneratedMemeCount(Context context, int count) {
        put(context, "meme_count", count);
    }

    /** How many photos the user has framed. */
    public static int getUsageCount(Context context) {
        // 0 until setUsageCount first writes it; the value is whatever the caller last stored,
        // never incremented here.
        return prefs(context).getInt("usage_count", 0);
    }

    public static void setUsageCount(Context context, int count) {
        put(context, "usage_count", count);
    }

    public static boolean isCameraTutorialShown(Context context) {
        return prefs(context).getBoolean("tutorial_camera", false);
    }

    public static void setCameraTutorialShown(Context context, boolean shown) {
        put(context, "tutorial_camera", shown);
    }

    public static void setSecondTutorialShown(Context context, boolean shown) {
        put(context, "tutorial_second", shown);
    }

    public static void setThirdTutorialShown(Context context, boolean shown) {
        put(context, "tutorial_third", shown);
    }

    public static boolean isStickerTutorialShown(Context context) {
        return prefs(context).getBoolean("tutorial_sticker", false);
    }

    public static void setStickerTutorialShown(Context context, boolean shown) {
        put(context, "tutorial_sticker", shown);
    }

    public static boolean isTabTutorialShown(Context context) {
        return prefs(context).getBoolean("tutorial_tab", false);
    }

    public static void setTabTutorialShown(Context context, boolean shown) {
        put(context, "tutorial_tab", shown);
    }

    /** Whether the editor's footer shows that it scrolls. */
    public static boolean isScrollHintEnabled(Context context) {
        // Defaults to true when scroll_hint has never been written.
        return prefs(context).getBoolean("scroll_hint", true);
    }
}
