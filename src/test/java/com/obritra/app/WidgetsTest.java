package com.obritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The three home-screen widgets, placed as a launcher would, and the boot that redraws them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    private final TimeZone zone = TimeZone.getDefault();
    private String today;

    /** A zone where it is now about noon, so that the stored "H:mm" times fall on one day. */
    @Before public void noon() {
        long utcMin = System.currentTimeMillis() / 60_000L % 1440;
        long offset = (720 - utcMin + 1440 + 720) % 1440 - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    @After public void restore() { TimeZone.setDefault(zone); }

    private String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    private static final String TIMES = "[\"4:30\",\"6:00\",\"11:00\",\"15:00\",\"18:00\",\"19:30\"]";

    @Test public void prayerWidgetShowsTheNextPrayerAndItsCountdown() {
        Scheduler.prefs(ctx).edit().putString("widget", "{\"today\":\"" + today + "\",\"t\":" + TIMES + "}").commit();
        View v = widgets.getViewFor(widgets.createWidget(PrayerWidget.class, R.layout.widget_prayer));
        assertEquals("العصر", text(v, R.id.w_prayer));
        assertEquals("15:00", text(v, R.id.w_time));
        Chronometer cd = v.findViewById(R.id.w_cd);
        assertEquals(View.VISIBLE, cd.getVisibility());
        long left = cd.getBase() - SystemClock.elapsedRealtime();
        assertTrue(left > 2 * 3_600_000L && left <= 3 * 3_600_000L);
    }

    @Test public void bootSetsTheAlarmsAgainAndRedrawsThePrayerWidget() {
        int id = widgets.createWidget(PrayerWidget.class, R.layout.widget_prayer);
        Scheduler.prefs(ctx).edit().putString("widget", "{\"today\":\"" + today + "\",\"t\":" + TIMES + "}")
                .putInt("interval", 60).commit();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("العصر", text(widgets.getViewFor(id), R.id.w_prayer));
        assertNotNull(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test public void wirdWidgetShowsTodaysProgressInArabicDigits() {
        Scheduler.prefs(ctx).edit()
                .putString("wirdW", "{\"day\":\"" + today + "\",\"done\":2,\"total\":6}")
                .putString("sunnanW", "{\"day\":\"" + today + "\",\"done\":12,\"total\":12}").commit();
        View v = widgets.getViewFor(widgets.createWidget(WirdWidget.class, R.layout.widget_wird));
        assertEquals("وردك: أنجزت ٢ من ٦", text(v, R.id.ww_text));
        assertEquals("السنن: تمت بالكامل، تقبل الله", text(v, R.id.ww_sub));
    }

    @Test public void ayaWidgetShowsTheVerseAndATapOpensTheAppOnIt() {
        Scheduler.prefs(ctx).edit().putString("ayaW", "{\"day\":\"" + today
                + "\",\"text\":\"إِنَّ مَعَ الْعُسْرِ يُسْرًا\",\"ref\":\"الشرح ٦\",\"s\":94,\"a\":6}").commit();
        View v = widgets.getViewFor(widgets.createWidget(AyaWidget.class, R.layout.widget_aya));
        assertEquals("إِنَّ مَعَ الْعُسْرِ يُسْرًا", text(v, R.id.wa_text));
        assertEquals("الشرح ٦", text(v, R.id.wa_ref));
        v.findViewById(R.id.wa_text).performClick();
        Intent open = shadowOf(ctx).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(94, open.getIntExtra("openS", 0));
        assertEquals(6, open.getIntExtra("openA", 0));
    }

    @Test public void aWidgetWhoseStoredDayIsNotTodayShowsItsPlaceholder() {
        String old = "\"2000-01-01\"";
        Scheduler.prefs(ctx).edit().putString("widget", "{\"today\":" + old + ",\"t\":" + TIMES + "}")
                .putString("wirdW", "{\"day\":" + old + ",\"done\":2,\"total\":6}")
                .putString("ayaW", "{\"day\":" + old + ",\"text\":\"x\",\"ref\":\"y\",\"s\":1,\"a\":1}").commit();
        View p = widgets.getViewFor(widgets.createWidget(PrayerWidget.class, R.layout.widget_prayer));
        View w = widgets.getViewFor(widgets.createWidget(WirdWidget.class, R.layout.widget_wird));
        View a = widgets.getViewFor(widgets.createWidget(AyaWidget.class, R.layout.widget_aya));
        assertEquals("—", text(p, R.id.w_prayer));
        assertEquals(View.GONE, p.findViewById(R.id.w_cd).getVisibility());
        assertEquals("وردك: لم يبدأ بعد", text(w, R.id.ww_text));
        assertEquals("افتح التطبيق لعرض آية اليوم", text(a, R.id.wa_text));
    }
}
