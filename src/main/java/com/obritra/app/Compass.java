/*
 * Produces a smoothed heading relative to true north and hands it to the Out callback. It prefers
 * the rotation-vector sensor and falls back to filtered accelerometer and magnetometer readings.
 * Each reading becomes a rotation matrix; the heading is taken from the most horizontal device
 * axis, shifted by the location's declination, smoothed and emitted at most every 40 ms. pause
 * leaves active set, so resume re-registers; stop clears it.
 */
package com.obritra.app;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * بوصلة: تُخرج الاتجاه بالنسبة للشمال الحقيقي،
 * مُصحَّحاً بالانحراف المغناطيسي للموقع (الشمال الحقيقي بدل المغناطيسي).
 * تستخدم مستشعر متجه الدوران، ويرجع لمقياس التسارع+المغناطيسية عند غيابه.
 */
class Compass implements SensorEventListener {
    interface Out { void heading(float deg, int accuracy); }
    private final SensorManager sm;
    private final Out out;
    private final float[] rot = new float[9];
    private final float[] gravity = new float[3];
    private final float[] mag = new float[3];
    private float decl = 0f;
    private boolean registered, usingRv, active, haveG, haveM;
    private int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;

    /**
     * These hold the smoothed sine and cosine of the heading. haveS is cleared on every
     * registration, so a new session starts from its first reading.
     */
    private double sx, sy; private boolean haveS;

    Compass(Context ctx, Out out) {
        this.sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        this.out = out;
    }

    boolean available() {
        if (sm == null) return false;
        return sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
                || (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                    && sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
    }

    void start(double lat, double lon) {
        // Declination in degrees, east positive, is computed once per start, at sea level and the
        // current time. If that fails it stays 0 and the heading is magnetic.
        try { decl = new GeomagneticField((float) lat, (float) lon, 0f, System.currentTimeMillis()).getDeclination(); }
        catch (Exception e) { decl = 0f; }
        active = true;
        register();
    }

    void stop() { active = false; unregister(); }
    void pause() { unregister(); }
    void resume() { if (active) register(); }

    private void register() {
        if (registered || sm == null) return;
        haveS = false; haveG = false; haveM = false;
        Sensor rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rv != null) {
            usingRv = true;
            registered = sm.registerListener(this, rv, SensorManager.SENSOR_DELAY_GAME);
        }
        if (!registered) {
            usingRv = false;
            Sensor ga = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor gm = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (ga != null && gm != null) {
                boolean a = sm.registerListener(this, ga, SensorManager.SENSOR_DELAY_GAME);
                boolean b = sm.registerListener(this, gm, SensorManager.SENSOR_DELAY_GAME);
                registered = a && b;
            }
        }
    }

    private void unregister() {
        if (registered && sm != null) {
            try { sm.unregisterListener(this); } catch (Exception ignored) { }
        }
        registered = false;
    }

    @Override public void onAccuracyChanged(Sensor s, int acc) { accuracy = acc; }

    private long lastOut;
    @Override public void onSensorChanged(SensorEvent e) {
        boolean ok = false;
        if (e.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rot, e.values);
            ok = true;
        } else if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // A low-pass filter with weight 0.3: starting from 0, two samples of 10 give 3 and
            // then 5.1.
            for (int i = 0; i < 3; i++) gravity[i] += 0.3f * (e.values[i] - gravity[i]);
            haveG = true;
        } else if (e.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            for (int i = 0; i < 3; i++) mag[i] += 0.3f * (e.values[i] - mag[i]);
            haveM = true;
            // The fallback needs a reading from both sensors, and getRotationMatrix returns false
            // when they cannot define an orientation.
            if (haveG && SensorManager.getRotationMatrix(rot, null, gravity, mag)) ok = true;
        }
        if (!ok) return;

        // محور الجهاز المستخدم: الطولي أو العمودي على الشاشة، أيهما أكبر إسقاطاً أفقياً
        double bx = rot[1], by = rot[4];
        // Columns of rot give the device axes in east and north terms. (rot[1], rot[4]) is the
        // long axis and the negated third column points out of the back, so the heading works
        // whether the device is held flat or upright.
        double cx = -rot[2], cy = -rot[5];
        if (bx * bx + by * by < cx * cx + cy * cy) { bx = cx; by = cy; }
        // A horizontal length below 0.01 means the axis points nearly straight up or down.
        if (bx * bx + by * by < 1e-4) return; // المحور شبه عمودي، لا اتجاه أفقي واضح
        // atan2(east, north) measures clockwise from north.
        double magHeading = Math.atan2(bx, by);                   // الشمال المغناطيسي
        double trueHeading = magHeading + Math.toRadians(decl);   // الشمال الحقيقي
        // تنعيم زاوي عبر المتجه (يعمل بشكل صحيح عند الانتقال فوق 0/360)
        double sin = Math.sin(trueHeading), cos = Math.cos(trueHeading);
        // Each new reading moves the average by 0.18 of the difference.
        if (!haveS) { sx = sin; sy = cos; haveS = true; }
        else { sx += 0.18 * (sin - sx); sy += 0.18 * (cos - sy); }
        long now = System.currentTimeMillis();
        // This caps callbacks at about 25 per second.
        if (now - lastOut < 40) return;
        lastOut = now;
        // Adding 360 and taking the remainder maps the -180..180 range of atan2 onto 0..360, so
        // -90 becomes 270.
        float h = (float) ((Math.toDegrees(Math.atan2(sx, sy)) + 360) % 360);
        out.heading(h, accuracy);
    }
}
