/*
 * Creates the app's notification channels and re-arms all of its broadcast alarms from values kept
 * in one SharedPreferences file. For each alarm, rescheduleAll first cancels any earlier one
 * through a PendingIntent with the same request code and action. It then works out the next fire
 * time from stored settings: a JSON "sched" list of [time, index] pairs, a bitmask, minute-of-day
 * values and a stored timestamp. It sets that time through set(), which falls back to an inexact
 * alarm when exact ones are not allowed. Every alarm targets AlarmReceiver, and all but the
 * salawat alarm carry an "at" extra. setQadr stores a new time and then runs the whole
 * rescheduling again.
 */
package com.obritra.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;

public final class Scheduler {

    /**
     * Name of the preferences file that the scheduler and the widget both read.
     */
    static final String PREFS = "ram_prefs";

    /**
     * Each alarm has its own request code, so cancelling one alarm in rescheduleAll never touches
     * another, and the cancel on a later run matches the alarm set on an earlier one.
     */
    static final int RC_PRAYER = 1;
    static final int RC_SALAWAT = 2;
    static final int RC_WIRD = 3;
    static final int RC_WIRD2 = 4;
    static final int RC_WIRD_DAY = 5;
    static final int RC_QADR = 6;
    static final int RC_PRE = 7;
    static final int RC_KAHF = 8;
    static final int RC_POST = 9;

    /**
     * Prayer indices 0 to 5 index this array, and the same indices are stored in "sched". Index 1
     * is sunrise, which gets no adhan channel and no post-prayer reminder.
     */
    public static final String[] NAMES = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};
    /**
     * These IDs are the keys the system keeps channels under. A changed ID creates a fresh channel
     * instead of altering the old one.
     */
    public static final String CH_PRAYER = "prayer3";
    public static final String CH_SALAWAT = "salawat4";
    public static final String CH_WIRD = "wird";
    public static final String CH_QADR = "qadr";
    public static final String CH_PRE = "pre";

    private Scheduler() {}

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /* ---------- قنوات الإشعارات (معرّفات ثابتة) ---------- */

    public static void ensureChannels(Context c) {
        // Notification channels exist only from API 26, so older devices get no channels and
        // return here.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // نظّف قنوات الإصدارات السابقة ثم أنشئ القنوات الحالية
        // An app cannot change a channel's sound after the channel is created, so a new sound
        // needs a new channel ID. Deleting the superseded IDs removes them from the system
        // settings screen.
        for (String old : new String[]{"prayer", "prayer2", "salawat3"}) {
            // Deleting an ID that was never created is harmless; any exception is dropped so
            // cleanup cannot stop channel creation.
            try { nm.deleteNotificationChannel(old); } catch (Exception ig) {}
        }
        // One set of attributes is shared by every channel that gets a custom sound below.
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // قناة الشروق: بلا صوت مخصّص
        NotificationChannel sunrise = new NotificationChannel(CH_PRAYER, NAMES[1], NotificationManager.IMPORTANCE_HIGH);
        sunrise.setDescription("تنبيه وقت الشروق");
        nm.createNotificationChannel(sunrise);

        // أذان لكل صلاة بصوته الخاص
        int[] adhanIdx = {0, 2, 3, 4, 5};
        // Builds one channel per prayer except sunrise (index 1): IDs adhan3_0, adhan3_2 through
        // adhan3_5, each with its own raw sound.
        for (int i = 0; i < adhanIdx.length; i++) {
            int idx = adhanIdx[i];
            NotificationChannel ch = new NotificationChannel(prayerChannel(idx), "أذان " + NAMES[idx],
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("حان الآن موعد صلاة " + NAMES[idx] + " (بصوت الإشعارات)");
            ch.setSound(rawUri(c, adhanRes(idx)), aa);
            nm.createNotificationChannel(ch);
        }

        // الصلاة على النبي
        NotificationChannel sal = new NotificationChannel(CH_SALAWAT, "الصلاة على النبي",
                NotificationManager.IMPORTANCE_DEFAULT);
        sal.setDescription("تذكير دوري بالصلاة على النبي ﷺ (بصوت الإشعارات)");
        sal.setSound(rawUri(c, R.raw.salawat_sound), aa);
        nm.createNotificationChannel(sal);

        NotificationChannel wird = new NotificationChannel(CH_WIRD, "الأذكار والورد",
                NotificationManager.IMPORTANCE_DEFAULT);
        wird.setDescription("تذكير الأذكار والورد اليومي");
        nm.createNotificationChannel(wird);

        NotificationChannel qadr = new NotificationChannel(CH_QADR, "العشر الأواخر",
                NotificationManager.IMPORTANCE_HIGH);
        qadr.setDescription("تنبيه مساء الليالي الوترية لتحرّي ليلة القدر");
        nm.createNotificationChannel(qadr);

        NotificationChannel pre = new NotificationChannel(CH_PRE, "تنبيهات إضافية",
                NotificationManager.IMPORTANCE_DEFAULT);
        pre.setDescription("تنبيه قبل الصلاة بعشر دقائق وتذكير سورة الكهف يوم الجمعة");
        nm.createNotificationChannel(pre);
    }

    /**
     * Maps a prayer index to its channel ID. Sunrise (1) maps to CH_PRAYER and every other index
     * maps to "adhan3_" plus the index; for example, 4 gives "adhan3_4", matching the channel
     * ensureChannels created.
     */
    public static String prayerChannel(int idx) {
        return idx == 1 ? CH_PRAYER : "adhan3_" + idx;
    }

    /**
     * Index 5 and any index without its own case fall to the default, the isha sound.
     */
    public static int adhanRes(int idx) {
        switch (idx) {
            case 0: return R.raw.adhan_fajr;
            case 2: return R.raw.adhan_dhuhr;
            case 3: return R.raw.adhan_asr;
            case 4: return R.raw.adhan_maghrib;
            default: return R.raw.adhan_isha;
        }
    }

    public static Uri rawUri(Context c, int res) {
        return Uri.parse("android.resource://" + c.getPackageName() + "/" + res);
    }

    public static Uri soundUri(Context c) {
        return rawUri(c, R.raw.salawat_sound);
    }

    /* ---------- نوايا معلّقة + منبّهات ---------- */

    private static PendingIntent pi(Context c, int rc, Intent intent, int flags) {
        // FLAG_IMMUTABLE is always added; API 31 and later require every PendingIntent to state
        // its mutability.
        return PendingIntent.getBroadcast(c, rc, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Exact alarms need no special permission before API 31, so older devices report true.
     */
    public static boolean canExact(Context c) {
        if (Build.VERSION.SDK_INT < 31) return true;
        return ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    /**
     * Uses an exact alarm that may fire in Doze only when the caller asks for one and the app is
     * allowed; otherwise it uses an inexact alarm that may also fire in Doze. If the exact call
     * throws SecurityException, the inexact form is used instead, so an alarm is still set.
     */
    private static void set(Context c, long at, PendingIntent p, boolean exact) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        try {
            if (exact && canExact(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
            }
        } catch (SecurityException se) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
        }
    }

    /* ---------- إعادة جدولة الكل ---------- */

    public static void rescheduleAll(Context c) {
        // Channels are ensured first, so an alarm that fires soon after always finds its channel.
        ensureChannels(c);
        SharedPreferences p = prefs(c);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // One timestamp is taken and shared by every section, so all comparisons use the same
        // instant.
        long now = System.currentTimeMillis();

        // 1) موعد الصلاة/الأذان التالي
        Intent inP = new Intent(c, AlarmReceiver.class).setAction("com.obritra.app.PRAYER");
        // Flags 0 are enough to look up the existing PendingIntent for cancelling; the matching
        // uses the request code and intent, not the flags.
        am.cancel(pi(c, RC_PRAYER, inP, 0));
        // The labelled block lets the inner catch jump past the rest of the try, so an incomplete
        // schedule sets no prayer alarm.
        prayer:
        try {
            // Each element is a two-item array: epoch milliseconds at index 0 and a prayer index
            // at index 1.
            JSONArray sched = new JSONArray(p.getString("sched", "[]"));
            long[] times = new long[sched.length()];
            int[] idxs = new int[sched.length()];
            for (int i = 0; i < times.length; i++) {
                JSONArray pr = sched.getJSONArray(i);
                times[i] = pr.getLong(0);
                try {
                    idxs[i] = pr.getInt(1);
                } catch (Exception e) {
                    break prayer; // جدول ناقص: لا يُضبط تنبيه الصلاة
                }
            }
            // The default 0b111101 has bits 0 and 2 to 5 set and bit 1 clear. It is passed to
            // Plan.nextPrayer together with the arrays.
            int mask = p.getInt("mask", 0b111101);
            int ni = Plan.nextPrayer(now, times, idxs, mask);
            // A negative result means there is no upcoming entry, and then no prayer alarm is set.
            if (ni >= 0) {
                inP.putExtra("idx", idxs[ni]).putExtra("at", times[ni]);
                set(c, times[ni], pi(c, RC_PRAYER, inP, PendingIntent.FLAG_UPDATE_CURRENT), true);
            }
        } catch (Exception ignored) {}

        // 2) الصلاة على النبي (تكرار دوري)
        Intent inS = new Intent(c, AlarmReceiver.class).setAction("com.obritra.app.SALAWAT");
        am.cancel(pi(c, RC_SALAWAT, inS, 0));
        // qs and qe are minutes since midnight; their defaults 23*60 = 1380 and 5*60 = 300 are
        // 23:00 and 05:00. This alarm is inexact (false), so it may fire later than salAt.
        long salAt = Plan.nextSalawat(now, p.getInt("interval", 0),
                p.getBoolean("quietOn", false), p.getInt("qs", 23 * 60),
                p.getInt("qe", 5 * 60), TimeZone.getDefault());
        // Only a positive result is scheduled. After the cancel above, any other result leaves no
        // salawat alarm.
        if (salAt > 0) {
            set(c, salAt, pi(c, RC_SALAWAT, inS, PendingIntent.FLAG_UPDATE_CURRENT), false);
        }

        // 3) تذكير الأذكار/الورد
        Intent inW = new Intent(c, AlarmReceiver.class).setAction("com.obritra.app.WIRD");
        am.cancel(pi(c, RC_WIRD, inW, 0));
        // A minute of the day, with -1 meaning off; for example, 1290 gives hour 21 and minute 30,
        // so 21:30 today.
        int wm = p.getInt("wirdMin", -1);
        if (wm >= 0) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, wm / 60);
            cal.set(Calendar.MINUTE, wm % 60);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long wAt = cal.getTimeInMillis();
            // A time already reached today, or equal to now, moves one day (86,400,000 ms) ahead.
            if (wAt <= now) wAt += 86_400_000L;
            inW.putExtra("at", wAt);
            set(c, wAt, pi(c, RC_WIRD, inW, PendingIntent.FLAG_UPDATE_CURRENT), true);
        }

        // 3-ب) التذكير الثاني
        Intent inW2 = new Intent(c, AlarmReceiver.class).setAction("com.obritra.app.WIRD2");
        am.cancel(pi(c, RC_WIRD2, inW2, 0));
        // The second reminder follows the same minute-of-day rule, using its own key and request
        // code.
        int wm2 = p.getInt("wirdMin2", -1);
        if (wm2 >= 0) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, wm2 / 60);
            cal.set(Calendar.MINUTE, wm2 % 60);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long wAt = cal.getTimeInMillis();
            if (wAt <= now) wAt += 86_400_000L;
            inW2.putExtra("at", wAt);
            set(c, wAt, pi(c, RC_WIRD2, inW2, PendingIntent.FLAG_UPDATE_CURRENT), true);
        }

        // 3-ج) التذكير اليومي
        Intent inD = new Intent(c, AlarmReceiver.class).setAction("com.obritra.app.WIRD_DAY");
        am.cancel(pi(c, RC_WIRD_DAY, inD, 0));
        // The daily reminder again uses the same rule under the "wirdDaily" key.
        int dm = p.getInt("wirdDaily", -1);
        if (dm >= 0) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, dm / 60);
            cal.set(Calendar.MINUTE, dm % 60);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long wAt = cal.getTimeInMillis();
            if (wAt <= now) wAt += 86_400_000L;
            inD.putExtra("at", wAt);
            set(c, wAt, pi(c, RC_WIRD_DAY, inD, PendingIntent.FLAG_UPDATE_CURRENT), true);
        }

        // 4) تنبيه قبل الصلاة بعشر دقائق
        Intent inPre = new Intent(c, AlarmReceiver.class).setAction("com.obritra.app.PRE");
        am.cancel(pi(c, RC_PRE, inPre, 0));
        try {
            if (p.getBoolean("preOn", true)) {
                JSONArray sched = new JSONArray(p.getString("sched", "[]"));
                long[] times = new long[sched.length()];
                int[] idxs = new int[sched.length()];
                for (int i = 0; i < times.length; i++) {
                    JSONArray pr = sched.getJSONArray(i);
                    times[i] = pr.getLong(0);
                    // Unlike the prayer section, a missing index here throws to the catch below,
                    // which skips only this reminder.
                    idxs[i] = pr.getInt(1);
                }
                int mask = p.getInt("mask", 0b111101);
                int ni = Plan.nextPrayer(now, times, idxs, mask);
                if (ni >= 0) {
                    // Ten minutes before the next prayer; for example, a prayer at 12:30 gives
                    // 12:20. If that moment has passed, no reminder is set on this run.
                    long preAt = times[ni] - 10 * 60_000L;
                    if (preAt > now) {
                        inPre.putExtra("idx", idxs[ni]).putExtra("at", preAt);
                        set(c, preAt, pi(c, RC_PRE, inPre, PendingIntent.FLAG_UPDATE_CURRENT), true);
                    }
                }
            }
        } catch (Exception ignored) {}

        // 5) تنبيه بعد نصف ساعة من الصلاة
        Intent inPost = new Intent(c, AlarmReceiver.class).setAction("com.obritra.app.POST");
        am.cancel(pi(c, RC_POST, inPost, 0));
        try {
            if (p.getBoolean("postOn", true)) {
                JSONArray sched = new JSONArray(p.getString("sched", "[]"));
                long[] times = new long[sched.length()];
                int[] idxs = new int[sched.length()];
                for (int i = 0; i < times.length; i++) {
                    JSONArray pr = sched.getJSONArray(i);
                    times[i] = pr.getLong(0);
                    idxs[i] = pr.getInt(1);
                }
                int mask = p.getInt("mask", 0b111101);
                // The prayer whose 30 minutes have not yet passed, so its own PRAYER alarm firing
                // first leaves this reminder in place.
                int ni = Plan.nextPrayer(now - 30 * 60_000L, times, idxs, mask);
                // When the chosen entry is sunrise, no post reminder is set on this run.
                if (ni >= 0 && idxs[ni] != 1) { // ليس بعد الشروق
                    // Thirty minutes after the chosen prayer; for example, 12:30 gives 13:00.
                    long postAt = times[ni] + 30 * 60_000L;
                    if (postAt > now) {
                        inPost.putExtra("idx", idxs[ni]).putExtra("at", postAt);
                        set(c, postAt, pi(c, RC_POST, inPost, PendingIntent.FLAG_UPDATE_CURRENT), true);
                    }
                }
            }
        } catch (Exception ignored) {}

        // 6) سورة الكهف — تذكير ضحى كل جمعة
        Intent inKahf = new Intent(c, AlarmReceiver.class).setAction("com.obritra.app.KAHF");
        am.cancel(pi(c, RC_KAHF, inKahf, 0));
        if (p.getBoolean("kahfOn", true)) {
            Calendar cal = Calendar.getInstance();
            // Setting the weekday moves the calendar to Friday 09:00 within the current calendar
            // week, which can be earlier than now.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            cal.set(Calendar.HOUR_OF_DAY, 9);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long kAt = cal.getTimeInMillis();
            // If that Friday moment has already passed, one week (7 × 86,400,000 ms) is added. For
            // example, on a Saturday it moves to the next Friday.
            if (kAt <= now) kAt += 7 * 86_400_000L;
            inKahf.putExtra("at", kAt);
            set(c, kAt, pi(c, RC_KAHF, inKahf, PendingIntent.FLAG_UPDATE_CURRENT), true);
        }

        // 7) تنبيه ليلة القدر
        Intent inQ = new Intent(c, AlarmReceiver.class).setAction("com.obritra.app.QADR");
        am.cancel(pi(c, RC_QADR, inQ, 0));
        // An absolute epoch time; the default -1, or any time already past, leaves no Qadr alarm.
        long qAt = p.getLong("qadrAt", -1);
        if (qAt > now) {
            inQ.putExtra("at", qAt);
            set(c, qAt, pi(c, RC_QADR, inQ, PendingIntent.FLAG_UPDATE_CURRENT), true);
        }
    }

    /**
     * SharedPreferences.apply updates the in-memory values at once, so the rescheduleAll call that
     * follows reads the new time.
     */
    public static void setQadr(Context c, long when) {
        prefs(c).edit().putLong("qadrAt", when).apply();
        rescheduleAll(c);
    }
}
