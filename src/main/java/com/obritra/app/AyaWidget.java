/*
 * Fills every placed verse widget from a JSON snapshot stored in preferences under "ayaW". Its
 * text and reference appear only when its "day" equals today; otherwise a placeholder shows. A tap
 * opens MainActivity and passes the verse position as extras when both numbers are known.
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

/** ودجة "آية اليوم" — تعرض آية اليوم مع مرجعها، والضغط يفتح التطبيق على الآية. */
public class AyaWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) { refresh(ctx); }

    public static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, AyaWidget.class));
        // With no widgets placed there is nothing to update, so preferences are never read.
        if (ids.length == 0) return;
        SharedPreferences sp = Scheduler.prefs(ctx);
        String text = "افتح التطبيق لعرض آية اليوم", ref = ""; int s = 0, a = 0;
        try {
            // Missing or malformed JSON is caught below and leaves the placeholder, an empty
            // reference and zero positions.
            JSONObject o = new JSONObject(sp.getString("ayaW", "{}"));
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            if (o.optString("day").equals(day)) {
                text = o.optString("text", "افتح التطبيق لعرض آية اليوم");
                ref = o.optString("ref", "");
                s = o.optInt("s", 0); a = o.optInt("a", 0);
            }
        } catch (Exception ignored) { }
        for (int id : ids) {
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_aya);
            rv.setTextViewText(R.id.wa_text, text);
            rv.setTextViewText(R.id.wa_ref, ref);
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Extras are added only when both s and a are positive, so an old or partial entry
            // just opens the app.
            if (s > 0 && a > 0) { open.putExtra("openS", s); open.putExtra("openA", a); }
            // The fixed request code 2 makes all instances share one PendingIntent, and
            // FLAG_UPDATE_CURRENT overwrites it with these extras.
            PendingIntent pi = PendingIntent.getActivity(ctx, 2, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The same intent goes on the root and on each child, so a tap anywhere on the widget
            // opens the app.
            rv.setOnClickPendingIntent(R.id.wa_root, pi);
            rv.setOnClickPendingIntent(R.id.wa_title, pi);
            rv.setOnClickPendingIntent(R.id.wa_text, pi);
            rv.setOnClickPendingIntent(R.id.wa_ref, pi);
            mgr.updateAppWidget(id, rv);
        }
    }
}
