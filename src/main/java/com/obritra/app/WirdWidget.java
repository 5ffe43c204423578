/*
 * Shows today's wird and sunnan progress on every placed home-screen widget instance. refresh
 * reads two JSON objects from the scheduler's preferences file, each with day, done and total. It
 * uses them only when day equals today's date, and otherwise keeps the "not started" text. It then
 * pushes the same two lines to each instance, where a tap opens MainActivity.
 */
package com.obritra.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * ودجة شاشة رئيسية تعرض تقدّم الورد والسنن لليوم.
 */
public class WirdWidget extends AppWidgetProvider {

    /**
     * The ids given are ignored; refresh looks up and redraws every instance itself.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        refresh(context);
    }

    /**
     * Replaces each decimal digit with the Arabic-Indic digit at the same position; for example,
     * 12 becomes "١٢".
     */
    static String arNum(int n) {
        String s = String.valueOf(n);
        String out = "";
        for (int i = 0; i < s.length(); i++) out += "٠١٢٣٤٥٦٧٨٩".charAt(s.charAt(i) - '0');
        return out;
    }

    public static void refresh(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, WirdWidget.class));
        if (ids.length == 0) return; // لا ودجة مثبتة

        SharedPreferences p = Scheduler.prefs(c);
        String wordWird = "وردك: لم يبدأ بعد";
        String wordSunn = "السنن: لم تبدأ بعد";
        // Locale.US keeps ASCII digits whatever the device language, so the string can match the
        // stored day value.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        try { // الورد — اليوم فقط
            JSONObject w = new JSONObject(p.getString("wirdW", "{}"));
            if (today.equals(w.optString("day"))) {
                // done defaults to 0 and total defaults to 6. For example, done 3 and total 6
                // gives "أنجزت ٣ من ٦", done 6 shows the completed text, and done 0 keeps the
                // default.
                int done = w.optInt("done"), total = w.optInt("total", 6);
                if (total > 0 && done >= total) wordWird = "وردك: تم بالكامل، تقبل الله";
                else if (done > 0) wordWird = "وردك: أنجزت " + arNum(done) + " من " + arNum(total);
            }
        } catch (Exception ignored) {}

        try { // السنن — اليوم فقط
            JSONObject s = new JSONObject(p.getString("sunnanW", "{}"));
            if (today.equals(s.optString("day"))) {
                // Same rule as the wird line, applied to the sunnan object.
                int done = s.optInt("done"), total = s.optInt("total", 6);
                if (total > 0 && done >= total) wordSunn = "السنن: تمت بالكامل، تقبل الله";
                else if (done > 0) wordSunn = "السنن: أنجزت " + arNum(done) + " من " + arNum(total);
            }
        } catch (Exception ignored) {}

        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_wird);
            v.setTextViewText(R.id.ww_text, wordWird);
            v.setTextViewText(R.id.ww_sub, wordSunn);
            Intent open = new Intent(c, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Every instance uses request code 1 and the same intent, so all of them share one
            // PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(c, 1, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The title and both text lines all open the app when tapped.
            v.setOnClickPendingIntent(R.id.ww_title, pi);
            v.setOnClickPendingIntent(R.id.ww_text, pi);
            v.setOnClickPendingIntent(R.id.ww_sub, pi);
            mgr.updateAppWidget(id, v);
        }
    }
}
