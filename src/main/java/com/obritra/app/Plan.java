package com.obritra.app;

import java.util.Calendar;
import java.util.TimeZone;

/** When the next prayer and salawat alarms are due; Scheduler sets them. */
public final class Plan {

    private Plan() {}

    /**
     * The position in times of the earliest time strictly after now whose prayer index has its bit
     * set in mask, or -1 when there is none. The times need not be sorted.
     */
    public static int nextPrayer(long now, long[] times, int[] idxs, int mask) {
        int best = -1;
        for (int i = 0; i < times.length; i++) {
            if (times[i] > now && ((mask >> idxs[i]) & 1) == 1 && (best < 0 || times[i] < times[best])) best = i;
        }
        return best;
    }

    /**
     * interval minutes after now, or 0 when interval is 0 or less. With quiet hours on, a time
     * whose local minute of the day lies in the window from qs to qe (which may wrap midnight)
     * moves to the window's end.
     */
    public static long nextSalawat(long now, int interval, boolean quietOn, int qs, int qe, TimeZone tz) {
        if (interval <= 0) return 0;
        long at = now + interval * 60_000L;
        if (!quietOn) return at;
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(at);
        int m = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        boolean quiet = qs <= qe ? (m >= qs && m < qe) : (m >= qs || m < qe);
        if (!quiet) return at;
        // Before midnight in a wrapping window, its end is on the next day.
        if (qs > qe && m >= qs) cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, qe / 60);
        cal.set(Calendar.MINUTE, qe % 60);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
