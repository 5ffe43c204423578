/*
 * Turns scheduled alarm broadcasts into notifications and holds the notification and audio helpers
 * behind them. onReceive dispatches on the intent action, and each branch checks freshness,
 * preferences and the prayer index before calling post, which uses the channel Scheduler names
 * and, before API 26, sets priority and sound itself. Whatever the action, including unrecognised
 * ones and skipped branches, the receiver then reschedules every alarm and refreshes the three
 * widgets.
 */
package com.obritra.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        String a = intent.getAction();
        long now = System.currentTimeMillis();
        if ("com.obritra.app.PRAYER".equals(a)) {
            int idx = intent.getIntExtra("idx", 0);
            // A missing "at" extra defaults to now, so the age check passes. Otherwise an alarm
            // delivered 10 minutes or more late is dropped: at=12:00:00 and now=12:10:30 gives
            // 630000 ms, which is not below 600000.
            long at = intent.getLongExtra("at", now);
            // Bit idx of the mask enables that entry. The default 61 is binary 111101, so only
            // index 1 starts off.
            int mask = Scheduler.prefs(ctx).getInt("mask", 61);
            if (now - at < 10 * 60 * 1000L && ((mask >> idx) & 1) == 1 && idx >= 0 && idx < Scheduler.NAMES.length) {
                String nm = Scheduler.NAMES[idx];
                String city = Scheduler.prefs(ctx).getString("city", "شبين الكوم");
                String title = (idx == 1) ? "الشروق" : ("حان الآن موعد صلاة " + nm);
                String msg = (idx == 1) ? "طلعت الشمس بتوقيت " + city : ("حيّ على الصلاة، المواقيت ل" + city);
                // Each kind of reminder has its own id range (100, 500 or 700 plus the index, or a
                // fixed id), so different kinds never replace each other, while a repeat of the
                // same kind replaces the earlier one.
                post(ctx, Scheduler.prayerChannel(idx), 100 + idx, title, msg, true);
            }
        } else if ("com.obritra.app.PRE".equals(a)) {
            int idx = intent.getIntExtra("idx", 0);
            long at = intent.getLongExtra("at", now);
            int mask = Scheduler.prefs(ctx).getInt("mask", 61);
            // Pre-prayer reminders also need their own switch, and none is ever sent for index 1.
            if (Scheduler.prefs(ctx).getBoolean("preOn", true) && now - at < 10 * 60 * 1000L && ((mask >> idx) & 1) == 1 && idx >= 0 && idx < Scheduler.NAMES.length && idx != 1) {
                post(ctx, Scheduler.CH_PRE, 500 + idx, "تنبيه قبل الصلاة", "متبقي ١٠ دقائق على صلاة " + Scheduler.NAMES[idx], true);
            }
        } else if ("com.obritra.app.POST".equals(a)) {
            int idx = intent.getIntExtra("idx", 0);
            long at = intent.getLongExtra("at", now);
            int mask = Scheduler.prefs(ctx).getInt("mask", 61);
            if (Scheduler.prefs(ctx).getBoolean("postOn", true) && now - at < 10 * 60 * 1000L && ((mask >> idx) & 1) == 1 && idx >= 0 && idx < Scheduler.NAMES.length && idx != 1) {
                post(ctx, Scheduler.CH_PRE, 700 + idx, "ذكر بعد الصلاة", "صليت ؟ متنساش ذكر بعد الصلاة.", true);
            }
        } else if ("com.obritra.app.KAHF".equals(a)) {
            long at = intent.getLongExtra("at", now);
            if (Scheduler.prefs(ctx).getBoolean("kahfOn", true) && now - at < 10 * 60 * 1000L) {
                post(ctx, Scheduler.CH_PRE, 600, "تذكير سورة الكهف", "اليوم الجمعة، لا تنسَ قراءة سورة الكهف.", true);
            }
        } else if ("com.obritra.app.SALAWAT".equals(a)) {
            int interval = Scheduler.prefs(ctx).getInt("interval", 0);
            if (interval > 0) {
                // The text advances once per interval. The minute count is divided by the interval
                // and taken modulo the array length: interval 30 at minute 1000 gives 33, and with
                // 5 texts that picks index 3. Math.max keeps the divisor at least 1.
                post(ctx, Scheduler.CH_SALAWAT, 200, "صلِّ على النبي ﷺ", Salawat.TEXTS[(int) ((now / 60000L / Math.max(1, interval)) % Salawat.TEXTS.length)], false);
            }
        } else if ("com.obritra.app.WIRD2".equals(a)) {
            post(ctx, Scheduler.CH_WIRD, 301, "أذكار المساء", "حان وقت أذكار المساء، خطوة بسيطة تكفي.", false);
        } else if ("com.obritra.app.WIRD".equals(a)) {
            post(ctx, Scheduler.CH_WIRD, 300, "أذكار الصباح", "حان وقت أذكار الصباح، خطوة بسيطة تكفي.", false);
        } else if ("com.obritra.app.WIRD_DAY".equals(a)) {
            // Locale.US keeps the digits ASCII whatever the device language, and the date follows
            // the default time zone.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
            // The reminder is posted only when the stored completion day is not today.
            if (!today.equals(Scheduler.prefs(ctx).getString("wirdDoneDay", "")))
                post(ctx, Scheduler.CH_WIRD, 303, "وردك اليومي", "لسه وردك النهارده، خطوة بسيطة تكفي.", false);
        } else if ("com.obritra.app.QADR".equals(a)) {
            if (now - intent.getLongExtra("at", now) < 10 * 60 * 1000L)
                post(ctx, Scheduler.CH_QADR, 400, "الليلة ليلة وترية", "تحرَّ ليلة القدر الليلة، وأكثِر من الدعاء: «اللَّهُمَّ إِنَّكَ عَفُوٌّ كَرِيمٌ تُحِبُّ الْعَفْوَ فَاعْفُ عَنِّي» (رواه الترمذي ٣٥١٣).", true);
        }
        // أعِد جدولة التنبيهات وحدّث الودجات دائماً
        Scheduler.rescheduleAll(ctx);
        PrayerWidget.refresh(ctx);
        WirdWidget.refresh(ctx);
        AyaWidget.refresh(ctx);
    }

    /** يشغّل صوت الصلاة على النبي كوسائط. */
    static void playSalawat(Context ctx) {
        // Any failure to create or start the player is swallowed, so a broken sound never reaches
        // the caller.
        try {
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.salawat_sound);
            if (mp == null) return;
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // No reference to the player is kept, so it releases itself on completion or error.
            // Returning true from the error listener stops the completion listener from also
            // running.
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.setOnErrorListener((p, w, e) -> { p.release(); return true; });
            mp.start();
        } catch (Exception ignored) { }
    }

    private void speak(Context ctx, String text) { speak(ctx, text, AudioAttributes.USAGE_ALARM); }
    /** ينطق التنبيه بالعربية باستخدام خدمة النطق المثبّتة على الجهاز (Text-to-Speech). */
    private void speak(Context ctx, String text, int usage) {
        // goAsync keeps the broadcast alive after onReceive returns. Every path below, whether
        // success, failed initialisation or an exception, must end in exactly one finish.
        final PendingResult pr = goAsync();
        try {
            // The one-element array lets the init callback reach the engine that is still being
            // constructed, which a plain local variable could not.
            final TextToSpeech[] ttsHolder = new TextToSpeech[1];
            ttsHolder[0] = new TextToSpeech(ctx.getApplicationContext(), status -> {
                if (status != TextToSpeech.SUCCESS) { pr.finish(); return; }
                try {
                    ttsHolder[0].setLanguage(new Locale("ar"));
                    ttsHolder[0].setAudioAttributes(new AudioAttributes.Builder().setUsage(usage).build());
                    ttsHolder[0].setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) {}
                        @Override public void onDone(String id) { try { ttsHolder[0].shutdown(); } catch (Exception ignore) {} pr.finish(); }
                        @Override public void onError(String id) { try { ttsHolder[0].shutdown(); } catch (Exception ignore) {} pr.finish(); }
                    });
                    HashMap<String, String> params = new HashMap<>();
                    // The utterance id is what makes onDone and onError fire, and those callbacks
                    // shut the engine down and finish the broadcast.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "athan");
                    ttsHolder[0].speak(text, TextToSpeech.QUEUE_FLUSH, params);
                } catch (Exception e) { pr.finish(); }
            });
        } catch (Exception e) { pr.finish(); }
    }

    static void post(Context ctx, String ch, int id, String title, String text, boolean highPri) {
        // On API 26 and above, a channel must exist before anything is posted to it.
        Scheduler.ensureChannels(ctx);
        // The notification id doubles as the request code, so each reminder keeps its own
        // PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, ch) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(pi).setAutoCancel(true)
            .setCategory(highPri ? Notification.CATEGORY_REMINDER : Notification.CATEGORY_RECOMMENDATION);
        // Before API 26 channels carry no priority or sound, so both are chosen here from the
        // channel name.
        if (Build.VERSION.SDK_INT < 26) {
            b.setPriority(highPri ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
            if (ch.startsWith("adhan3_")) {
                // The text after the 7-character prefix is the index; "adhan3_4" gives
                // adhanRes(4).
                b.setSound(Scheduler.rawUri(ctx, Scheduler.adhanRes(Integer.parseInt(ch.substring(7)))), AudioManager.STREAM_NOTIFICATION);
            } else if (Scheduler.CH_SALAWAT.equals(ch)) {
                b.setSound(Scheduler.rawUri(ctx, R.raw.salawat_sound), AudioManager.STREAM_NOTIFICATION);
            } else {
                b.setDefaults(highPri ? Notification.DEFAULT_ALL : Notification.DEFAULT_SOUND);
            }
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A failed notify is ignored, so onReceive still goes on to reschedule.
        try { nm.notify(id, b.build()); } catch (Exception ignored) { }
    }
}
