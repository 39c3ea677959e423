package com.brirolio.misclib;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

/**
 * Azimuth in degrees (0 = north, clockwise) from the rotation vector sensor, or from the
 * accelerometer and the magnetometer when the device lacks it. Corrected by the declination of
 * the last location. Events arrive on the UI thread, which registered the listener.
 */
public class Compass implements SensorEventListener {

    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    private CompassListener listener;
    private SensorManager sm;
    private float declinaison = 0;
    private float[] rotation = new float[9];
    private float[] orientation = new float[3];
    private float[] gravite;
    private float[] champ;

    public Compass(Context context) {
        sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setListener(CompassListener listener) {
        this.listener = listener;
    }

    public void setlocation(Location location) {
        declinaison = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), location.getTime()).getDeclination();
    }

    public void start() {
        sm.unregisterListener(this);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (s != null) {
            sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
            return;
        }
        s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
        s = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sm.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
        } else {
            if (type == Sensor.TYPE_ACCELEROMETER) gravite = event.values.clone();
            else if (type == Sensor.TYPE_MAGNETIC_FIELD) champ = event.values.clone();
            if (gravite == null || champ == null || !SensorManager.getRotationMatrix(rotation, null, gravite, champ)) return;
        }
        SensorManager.getOrientation(rotation, orientation);
        float azimuth = ((float) Math.toDegrees(orientation[0]) + declinaison + 360f) % 360f;
        if (listener != null) listener.onNewAzimuth(azimuth);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
