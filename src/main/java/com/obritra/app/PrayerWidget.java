/*
 * Home-screen widget that shows the next prayer's name and time and a live countdown to it.
 * refresh reads a JSON snapshot stored under "widget" in Scheduler's preferences and trusts it
 * only if its "today" field equals the current local date. It scans entries 0, 2, 3, 4 and 5 of
 * the "t" time list for the first time later than the current minute, otherwise falling back to
 * "tomFajr" for tomorrow. It then pushes one identical view to every placed instance. refresh
 * looks up the widget ids itself, so a Context is all it needs.
 */
package com.obritra.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrayerWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        refresh(ctx);
    }

    public static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, PrayerWidget.class));
        // With no placed instances there is nothing to draw, so the stored snapshot is never
        // parsed.
        if (ids.length == 0) return;
        SharedPreferences p = Scheduler.prefs(ctx);
        // These defaults remain when the snapshot is stale, missing or malformed: a dash, an empty
        // time, and a triggerAt of -1, which hides the countdown.
        String prayerName = "—", time = ""; long triggerAt = -1;
        try {
            JSONObject j = new JSONObject(p.getString("widget", "{}"));
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // A snapshot written on an earlier day fails this check and is ignored.
            if (j.optString("today").equals(today)) {
                JSONArray t = j.getJSONArray("t");
                Calendar now = Calendar.getInstance();
                // Minutes since midnight, for example 13:05 gives 785.
                int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                // Index 1 is skipped, and each chosen index selects the matching entry in both t
                // and Scheduler.NAMES.
                int[] idx = {0, 2, 3, 4, 5};
                for (int i : idx) {
                    String[] hm = t.getString(i).split(":");
                    int m = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
                    // The comparison is strict, so a prayer at the current minute counts as
                    // passed: "12:30" gives 750, which is not greater than 750 at 12:30.
                    if (m > nowMin) {
                        prayerName = Scheduler.NAMES[i]; time = t.getString(i);
                        Calendar c = (Calendar) now.clone();
                        c.set(Calendar.HOUR_OF_DAY, m / 60); c.set(Calendar.MINUTE, m % 60);
                        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
                        triggerAt = c.getTimeInMillis(); break;
                    }
                }
                // An empty time means no listed prayer remains today.
                if (time.isEmpty()) { // after Isha → next Fajr (tomorrow)
                    prayerName = Scheduler.NAMES[0];
                    time = j.optString("tomFajr", "");
                    if (!time.isEmpty()) {
                        String[] hm = time.split(":");
                        // Adding a day to a clone lets Calendar carry over month and year ends.
                        Calendar c = (Calendar) now.clone(); c.add(Calendar.DAY_OF_YEAR, 1);
                        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
                        triggerAt = c.getTimeInMillis();
                    }
                }
            }
        } catch (Exception ignored) {}

        for (int id : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_prayer);
            v.setTextViewText(R.id.w_prayer, prayerName);
            v.setTextViewText(R.id.w_time, time);
            if (triggerAt > System.currentTimeMillis()) {
                // The chronometer counts on the elapsedRealtime clock, so the wall-clock gap is
                // moved onto it: a trigger 90000 ms ahead gives a base 90000 ms past
                // elapsedRealtime.
                long base = SystemClock.elapsedRealtime()
                        + (triggerAt - System.currentTimeMillis());
                v.setChronometerCountDown(R.id.w_cd, true);
                v.setChronometer(R.id.w_cd, base, "متبقي %s", true);
                v.setViewVisibility(R.id.w_cd, android.view.View.VISIBLE);
            } else {
                // Stops any countdown left running from an earlier update.
                v.setChronometer(R.id.w_cd, 0, null, false);
                v.setViewVisibility(R.id.w_cd, android.view.View.GONE);
            }
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT gives every instance the same PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Whole widget is clickable: any element opens the app
            v.setOnClickPendingIntent(R.id.w_prayer, pi);
            v.setOnClickPendingIntent(R.id.w_time, pi);
            v.setOnClickPendingIntent(R.id.w_title, pi);
            v.setOnClickPendingIntent(R.id.w_cd, pi);
            mgr.updateAppWidget(id, v);
        }
    }
}
