package com.obritra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** The launcher screen, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    private MainActivity launch(Intent in) {
        return Robolectric.buildActivity(MainActivity.class, in).setup().get();
    }

    private Intent launcher() { return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()); }

    private static ViewGroup root(MainActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> texts(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < root(a).getChildCount(); i++) out.add(((TextView) root(a).getChildAt(i)).getText().toString());
        return out;
    }

    @Test public void launchingSetsTheAlarmsFromStoredSettings() {
        long at = System.currentTimeMillis() + 3_600_000L;
        Scheduler.prefs(ctx).edit().putString("sched", "[[" + at + ",0]]").commit();
        MainActivity a = launch(launcher());
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(s -> s.triggerAtTime == at));
        assertEquals("لا توجد بوصلة في هذا الجهاز", texts(a).get(0));
    }

    @Test public void aRotationVectorShowsTheHeadingFromTrueNorth() {
        Sensor rv = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(rv);
        Scheduler.prefs(ctx).edit().putFloat("lat", 21.42f).putFloat("lon", 39.83f).commit();
        MainActivity a = launch(launcher());
        // The device turned 90 degrees clockwise about the vertical: it points to magnetic east.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rv).setValues(new float[]{0f, 0f, (float) -Math.sqrt(0.5)}).build());
        float decl = new GeomagneticField(21.42f, 39.83f, 0f, System.currentTimeMillis()).getDeclination();
        assertEquals("الاتجاه: " + Math.round(90 + decl) + "° من الشمال الحقيقي", texts(a).get(0));
    }

    @Test public void openedFromTheVerseWidgetItShowsThatVerse() {
        Scheduler.prefs(ctx).edit().putString("ayaW",
                "{\"day\":\"2026-01-01\",\"text\":\"وَاصْبِرْ\",\"ref\":\"النحل ١٢٧\",\"s\":16,\"a\":127}").commit();
        MainActivity a = launch(new Intent(ctx, MainActivity.class).putExtra("openS", 16).putExtra("openA", 127));
        assertEquals("وَاصْبِرْ\nالنحل ١٢٧", texts(a).get(1));
    }

    @Test public void theButtonPlaysTheSalawatSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Scheduler.rawUri(ctx, R.raw.salawat_sound)),
                new ShadowMediaPlayer.MediaInfo(600, 0));
        MediaPlayer[] made = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = player);
        MainActivity a = launch(launcher());
        ((Button) root(a).getChildAt(2)).performClick();
        assertNotNull(made[0]);
        assertTrue(made[0].isPlaying());
    }
}
