/*
 * Checks TimeFunc's date parts and date-time text for a fixed Unix time in a set zone, and that
 * getTimestamp returns the current time in seconds.
 */
package com.norritec.myutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.TimeZone;

public class TimeFuncTest {

    @Test
    public void datesAreReadFromUnixSecondsInTheDeviceZone() {
        // The default zone is swapped for the test and restored in finally, so later tests see the
        // original zone.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
        try {
            int ts = 1709795100; // 2024-03-07 07:05 UTC = 14:05 in Jakarta
            assertEquals("07", TimeFunc.getDay(ts));
            assertEquals("03", TimeFunc.getMonth(ts));
            assertEquals("2024", TimeFunc.getYear(ts));
            assertEquals("07-03-2024 14:05", TimeFunc.getDateTime(ts));
        } finally {
            TimeZone.setDefault(saved);
        }
        long now = System.currentTimeMillis() / 1000L;
        // Allows one second for the clock ticking between the two reads.
        assertTrue(Math.abs(TimeFunc.getTimestamp() - now) <= 1);
    }
}
