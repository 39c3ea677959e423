package com.brirolio.misclib;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Step counter (Sensor.TYPE_STEP_COUNTER, steps since boot). start() takes the first value it
 * reports as readinit(); read() is the number of steps since then. Both are 0 until it reports.
 */
public class Pedometer implements SensorEventListener {
    private SensorManager sm;
    private long init = -1;
    private long courant;

    public Pedometer(Activity activity) {
        sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        sm.unregisterListener(this);
        init = -1;
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        sm.unregisterListener(this);
    }

    public long read() {
        return init < 0 ? 0 : courant - init;
    }

    public long readinit() {
        return init < 0 ? 0 : init;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        courant = (long) event.values[0];
        if (init < 0) init = courant;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
