package com.obritra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start example (mvn -B test -Dtest=Launch): Robolectric plays the Android host. It stores the
 * settings that the app's settings screens would write, launches MainActivity as the launcher
 * does, and prints its screen and the alarms it set. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        Application ctx = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis(), h = 3_600_000L;
        Scheduler.prefs(ctx).edit()
                .putString("sched", "[[" + (now + 2 * h) + ",2],[" + (now + 5 * h) + ",3],[" + (now + 8 * h) + ",4]]")
                .putInt("interval", 60).putInt("wirdMin", 6 * 60).putInt("wirdMin2", 17 * 60)
                .putString("city", "شبين الكوم").commit();

        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("Screen of " + launcher.getComponent().getClassName() + ":");
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            System.out.println("  [" + ((TextView) root.getChildAt(i)).getText() + "]");
        }
        System.out.println("Alarms set:");
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm s : new TreeSet<>(shadowOf(am).getScheduledAlarms())) {
            System.out.println("  " + new Date(s.triggerAtTime) + "  "
                    + shadowOf(s.operation).getSavedIntent().getAction());
        }
    }
}
