/*
 * Magnetometer flavour of BBSensor. The constructor refuses a null context, creates a
 * three-element reading array, records the nullable speed and low-pass settings, and selects the
 * default magnetic field sensor from the system SensorManager. The factory overloads pass null for
 * any setting not given, and getSensorType returns the magnetometer constant.
 */
package com.zalvino.blockbox.bbsensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;

public class BBMagnetometerSensor extends BBSensor {

    protected BBMagnetometerSensor(Context context, Integer sensorSpeed, Float lowPassFilter) {
        // Throws before any state is assigned.
        if (context == null) throw new BBContextNotProvidedException();
        mContext = context;
        mValues = new float[3];
        mSensorSpeed = sensorSpeed;
        mLowPassFilter = lowPassFilter;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor yields null when the device lacks a magnetic field sensor, and this is
        // stored unchecked.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * Neither speed nor low-pass filter is set.
     */
    public static BBMagnetometerSensor initMagnetometerSensor(Context context) {
        return new BBMagnetometerSensor(context, null, null);
    }

    public static BBMagnetometerSensor initMagnetometerSensor(Context context, int sensorSpeed) {
        return new BBMagnetometerSensor(context, sensorSpeed, null);
    }

    public static BBMagnetometerSensor initMagnetometerSensor(Context context, float lowPassFilter) {
        return new BBMagnetometerSensor(context, null, lowPassFilter);
    }

    public static BBMagnetometerSensor initMagnetometerSensor(Context context, int sensorSpeed, float lowPassFilter) {
        return new BBMagnetometerSensor(context, sensorSpeed, lowPassFilter);
    }

    @Override
    public int getSensorType() {
        return BB_SENSOR_TYPE.MAGNETOMETER;
    }
}
