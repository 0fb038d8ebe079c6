/*
 * One Robolectric test of TimeUtils.formatRelativeTime: a time earlier today shows only as the
 * 24-hour clock time, and a time 40 days back shows as date text followed by " at HH:mm".
 */
package com.fennolor.art.studio.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Test
    public void todayShowsTheClockTimeAndOtherDaysTheDateAtTheTime() {
        Context context = RuntimeEnvironment.getApplication();
        // DateUtils reads Robolectric's clock, TimeUtils the real one: both start at now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 5);
        // 00:05 today must come out as the clock time alone, "00:05".
        assertEquals("00:05", TimeUtils.formatRelativeTime(context, today.getTimeInMillis()));

        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.DAY_OF_YEAR, -40);
        earlier.set(Calendar.HOUR_OF_DAY, 13);
        earlier.set(Calendar.MINUTE, 7);
        String text = TimeUtils.formatRelativeTime(context, earlier.getTimeInMillis());
        assertTrue(text, text.endsWith(" at 13:07"));
        // This check only requires some text before " at 13:07", so the date's own format is left
        // free.
        assertTrue(text, text.length() > " at 13:07".length());
    }
}
