package com.obritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Each reminder as the user meets it: settings stored, the alarm Scheduler sets, and its firing. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private static final long MIN = 60_000L;
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    private final long now = System.currentTimeMillis();

    private SharedPreferences.Editor prefs() { return Scheduler.prefs(ctx).edit(); }

    private ScheduledAlarm alarm(String kind) {
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (("com.obritra.app." + kind).equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    /** Delivers the alarm's broadcast as AlarmManager would, and returns the notification it posts. */
    private Notification fire(ScheduledAlarm a, int id) {
        shadowOf(am).fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getNotification(id);
    }

    private static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }
    private static String text(Notification n) { return n.extras.getString(Notification.EXTRA_TEXT); }

    @Test public void adhanAtTheNextEnabledPrayerOnItsChannel() {
        prefs().putString("sched", "[[" + (now + 120 * MIN) + ",2],[" + (now + 60 * MIN) + ",1]]").commit();
        Scheduler.rescheduleAll(ctx);
        ScheduledAlarm a = alarm("PRAYER");
        assertEquals(now + 120 * MIN, a.triggerAtTime);
        Notification n = fire(a, 102);
        assertEquals("حان الآن موعد صلاة الظهر", title(n));
        assertEquals("adhan3_2", n.getChannelId());

        prefs().putInt("mask", 0b111111).commit();
        Scheduler.rescheduleAll(ctx);
        n = fire(alarm("PRAYER"), 101);
        assertEquals("الشروق", title(n));
        assertEquals(Scheduler.CH_PRAYER, n.getChannelId());
    }

    @Test public void tenMinutesBeforeAPrayer() {
        prefs().putString("sched", "[[" + (now + 60 * MIN) + ",3]]").commit();
        Scheduler.rescheduleAll(ctx);
        ScheduledAlarm a = alarm("PRE");
        assertEquals(now + 50 * MIN, a.triggerAtTime);
        Notification n = fire(a, 503);
        assertEquals("متبقي ١٠ دقائق على صلاة العصر", text(n));
        assertEquals(Scheduler.CH_PRE, n.getChannelId());
    }

    @Test public void afterPrayerReminderSurvivesThePrayerAlarm() throws Exception {
        long t = System.currentTimeMillis() + 3000;
        prefs().putString("sched", "[[" + t + ",4],[" + (t + 90 * MIN) + ",5]]").commit();
        Scheduler.rescheduleAll(ctx);
        ScheduledAlarm prayer = alarm("PRAYER");
        Thread.sleep(Math.max(0, t + 100 - System.currentTimeMillis()));
        assertEquals("حان الآن موعد صلاة المغرب", title(fire(prayer, 104)));

        ScheduledAlarm post = alarm("POST");
        assertEquals(t + 30 * MIN, post.triggerAtTime);
        assertEquals("ذكر بعد الصلاة", title(fire(post, 704)));
    }

    @Test public void salawatEveryIntervalWithARotatingText() {
        prefs().putInt("interval", 30).commit();
        Scheduler.rescheduleAll(ctx);
        ScheduledAlarm a = alarm("SALAWAT");
        assertTrue(Math.abs(a.triggerAtTime - (now + 30 * MIN)) < MIN);
        Notification n = fire(a, 200);
        assertEquals(Scheduler.CH_SALAWAT, n.getChannelId());
        assertTrue(java.util.Arrays.asList(Salawat.TEXTS).contains(text(n)));
    }

    @Test public void morningAndEveningAdhkar() {
        prefs().putInt("wirdMin", 6 * 60).putInt("wirdMin2", 18 * 60).commit();
        Scheduler.rescheduleAll(ctx);
        assertEquals(6, hourOf(alarm("WIRD").triggerAtTime));
        assertEquals(18, hourOf(alarm("WIRD2").triggerAtTime));
        assertEquals("أذكار الصباح", title(fire(alarm("WIRD"), 300)));
        assertEquals("أذكار المساء", title(fire(alarm("WIRD2"), 301)));
    }

    @Test public void dailyWirdUnlessDoneToday() {
        prefs().putInt("wirdDaily", 20 * 60).commit();
        Scheduler.rescheduleAll(ctx);
        assertEquals("وردك اليومي", title(fire(alarm("WIRD_DAY"), 303)));

        nm.cancelAll();
        prefs().putString("wirdDoneDay", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())).commit();
        assertNull(fire(alarm("WIRD_DAY"), 303));
    }

    @Test public void kahfOnFridayMorning() {
        Scheduler.rescheduleAll(ctx);
        ScheduledAlarm a = alarm("KAHF");
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(a.triggerAtTime);
        assertEquals(Calendar.FRIDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(a.triggerAtTime > now && a.triggerAtTime <= now + 7 * 24 * 60 * MIN);
        assertEquals("تذكير سورة الكهف", title(fire(a, 600)));
    }

    @Test public void laylatAlQadrReminderSetBySetQadr() {
        Scheduler.setQadr(ctx, now + 24 * 60 * MIN);
        ScheduledAlarm a = alarm("QADR");
        assertEquals(now + 24 * 60 * MIN, a.triggerAtTime);
        assertEquals(Scheduler.CH_QADR, fire(a, 400).getChannelId());
    }

    @Test public void eachPrayerChannelPlaysItsOwnAdhan() {
        Scheduler.ensureChannels(ctx);
        String[] sounds = {"adhan_fajr", null, "adhan_dhuhr", "adhan_asr", "adhan_maghrib", "adhan_isha"};
        for (int i : new int[]{0, 2, 3, 4, 5}) {
            NotificationChannel ch = nm.getNotificationChannel(Scheduler.prayerChannel(i));
            int res = Integer.parseInt(ch.getSound().getLastPathSegment());
            assertEquals(sounds[i], ctx.getResources().getResourceEntryName(res));
        }
        assertEquals("salawat_sound", ctx.getResources().getResourceEntryName(
                Integer.parseInt(nm.getNotificationChannel(Scheduler.CH_SALAWAT).getSound().getLastPathSegment())));
    }

    @Test public void prayerAlarmRules() {
        // Ten minutes late: nothing is posted.
        Intent late = new Intent(ctx, AlarmReceiver.class).setAction("com.obritra.app.PRAYER")
                .putExtra("idx", 0).putExtra("at", now - 10 * MIN);
        new AlarmReceiver().onReceive(ctx, late);
        assertNull(shadowOf(nm).getNotification(100));

        // A prayer disabled after its alarm was set is not announced, and gets no new alarm.
        prefs().putString("sched", "[[" + (now + 60 * MIN) + ",2]]").commit();
        Scheduler.rescheduleAll(ctx);
        ScheduledAlarm a = alarm("PRAYER");
        prefs().putInt("mask", 0b111001).commit();
        assertNull(fire(a, 102));
        assertNull(alarm("PRAYER"));

        // An entry without its prayer index sets no prayer alarm.
        prefs().putInt("mask", 0b111111).putString("sched", "[[" + (now + 60 * MIN) + "]]").commit();
        Scheduler.rescheduleAll(ctx);
        assertNull(alarm("PRAYER"));
    }

    private static int hourOf(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return c.get(Calendar.HOUR_OF_DAY);
    }
}
