package com.fennolor.art.studio.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import cas.car.photo.frames.R;

/**
 * Screen, file and network helpers shared by the activities and fragments.
 */
public class ActivityUtils {

    public static float dpToPx(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Tints the bar and the thumb in the app's colour. */
    public static void styleSeekBar(Context context, SeekBar seekBar) {
        int color = ContextCompat.getColor(context, R.color.red_main);
        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
