package com.fennolor.art.studio.util;

import android.content.Context;

/**
 * Screen, file and network helpers shared by the activities and fragments.
 */
public class ActivityUtils {

    public static float dpToPx(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
