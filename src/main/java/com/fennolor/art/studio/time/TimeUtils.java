/*
 * Formats timestamps as 24-hour clock times and as day-level relative labels, using the default
 * calendar and time zone.
 */
package com.fennolor.art.studio.time;

import android.content.Context;
import android.text.format.DateUtils;

import cas.car.photo.frames.R;

import java.util.Calendar;

public class TimeUtils {

    public static String formatTime(long timeMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        // Zero-pads both fields, so 9:05 in the evening becomes "21:05".
        return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
    }

    public static String formatRelativeTime(Context context, long timeMillis) {
        long currentTimeMillis = System.currentTimeMillis();
        long days = timeMillis / (1000 * 60 * 60 * 24);
        // Today's times show only the clock; other days get a relative label at day resolution
        // followed by the localized "at" word and the clock time.
        if (DateUtils.isToday(timeMillis)){
            return formatTime(timeMillis);
        } else {
            return DateUtils.getRelativeTimeSpanString(timeMillis, currentTimeMillis, 1000 * 60 * 60 * 24, 65560).toString()
                    + " " + context.getString(R.string.at) + " " + formatTime(timeMillis);
        }
    }
}
