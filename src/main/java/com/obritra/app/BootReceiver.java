package com.obritra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Only PrayerWidget is refreshed here; WirdWidget and AyaWidget wait for AlarmReceiver.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // أعد جدولة المنبهات وتحديث الودجة بعد إعادة تشغيل الجهاز
        PrayerWidget.refresh(ctx);
        Scheduler.rescheduleAll(ctx);
    }
}
