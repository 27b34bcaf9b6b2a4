/*
 * Accelerometer flavour of BBSensor. The constructor rejects a null context, allocates a
 * three-value reading buffer, stores the nullable speed and low-pass settings, and picks the
 * device's default accelerometer from the system SensorManager. The factory overloads pass null
 * for any setting not given, and getSensorType reports the accelerometer type constant.
 */
package com.zalvino.blockbox.bbsensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;

public class BBAccelerometerSensor extends BBSensor {

    protected BBAccelerometerSensor(Context context, Integer sensorSpeed, Float lowPassFilter) {
        // Fails before any field is set, so no partially built sensor escapes.
        if (context == null) throw new BBContextNotProvidedException();
        mContext = context;
        mValues = new float[3];
        mSensorSpeed = sensorSpeed;
        mLowPassFilter = lowPassFilter;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Android returns null here when the device has no accelerometer, and the constructor does
        // not check for it.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Both speed and low-pass filter are left null.
     */
    public static BBAccelerometerSensor initAccelerometerSensor(Context context) {
        return new BBAccelerometerSensor(context, null, null);
    }

    public static BBAccelerometerSensor initAccelerometerSensor(Context context, int sensorSpeed) {
        return new BBAccelerometerSensor(context, sensorSpeed, null);
    }

    public static BBAccelerometerSensor initAccelerometerSensor(Context context, float lowPassFilter) {
        return new BBAccelerometerSensor(context, null, lowPassFilter);
    }

    public static BBAccelerometerSensor initAccelerometerSensor(Context context, int sensorSpeed, float lowPassFilter) {
        return new BBAccelerometerSensor(context, sensorSpeed, lowPassFilter);
    }

    @Override
    public int getSensorType() {
        return BB_SENSOR_TYPE.ACCELEROMETER;
    }
}
