package com.pelvera.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTimeTest {
    @Test
    public void twelveOClockHoursAndLocalToUtc() {
        assertEquals(12, Utils.getTimePartFromDateString("12:30 p. m.", 0));
        assertEquals(0, Utils.getTimePartFromDateString("12:30 a. m.", 0));
        assertEquals(13, Utils.getTimePartFromDateString("1:30 p. m.", 0));

        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            Date date = new Date(10L * 3600000L);
            Utils.fromLocalToUtcDate(date);
            assertEquals(8L * 3600000L, date.getTime());
            Utils.fromUtcToLocalDate(date);
            assertEquals(10L * 3600000L, date.getTime());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
