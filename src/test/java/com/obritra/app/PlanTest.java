package com.obritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;

/** The rules behind the prayer and salawat alarms. */
public class PlanTest {
    private static final long MIN = 60_000L;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** AlarmsTest covers the mask and the earliest time; a prayer due right now is not next. */
    @Test public void nextPrayerIsStrictlyAfterNow() {
        assertEquals(-1, Plan.nextPrayer(300, new long[]{300, 100}, new int[]{2, 0}, 0b111111));
    }

    @Test public void salawatInsideAQuietWindowAcrossMidnightMovesToItsEnd() {
        long day = 20_000L * 24 * 60 * MIN;
        // 22:50 + 30 min is 23:20, inside 23:00-05:00: due at 05:00 the next day.
        assertEquals(day + 29 * 60 * MIN, Plan.nextSalawat(day + (22 * 60 + 50) * MIN, 30, true, 23 * 60, 5 * 60, UTC));
        // 03:00 + 30 min: due at 05:00 the same day.
        assertEquals(day + 5 * 60 * MIN, Plan.nextSalawat(day + 3 * 60 * MIN, 30, true, 23 * 60, 5 * 60, UTC));
        // Outside the window, or with quiet hours off: interval minutes later.
        assertEquals(day + 12 * 60 * MIN, Plan.nextSalawat(day + (11 * 60 + 30) * MIN, 30, true, 23 * 60, 5 * 60, UTC));
        assertEquals(day + (23 * 60 + 20) * MIN, Plan.nextSalawat(day + (22 * 60 + 50) * MIN, 30, false, 23 * 60, 5 * 60, UTC));
    }

    @Test public void intervalZeroIsOff() {
        assertTrue(Plan.nextSalawat(1_000_000L, 0, false, 23 * 60, 5 * 60, UTC) <= 0);
    }
}
