/*
 * Gyroscope flavour of BBSensor. The constructor requires a context, allocates three reading
 * slots, keeps the nullable speed and low-pass settings, and takes the default gyroscope from the
 * system SensorManager. The factory overloads fill settings not given with null, and getSensorType
 * returns the gyroscope constant.
 */
package com.zalvino.blockbox.bbsensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;

public class BBGyroscopeSensor extends BBSensor {

    protected BBGyroscopeSensor(Context context, Integer sensorSpeed, Float lowPassFilter) {
        // Throws before any field is assigned when the context is missing.
        if (context == null) throw new BBContextNotProvidedException();
        mContext = context;
        mValues = new float[3];
        mSensorSpeed = sensorSpeed;
        mLowPassFilter = lowPassFilter;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null on a device without a gyroscope, since getDefaultSensor returns null when none
        // exists.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    /**
     * Leaves both optional settings null.
     */
    public static BBGyroscopeSensor initGyroscopeSensor(Context context) {
        return new BBGyroscopeSensor(context, null, null);
    }

    public static BBGyroscopeSensor initGyroscopeSensor(Context context, int sensorSpeed) {
        return new BBGyroscopeSensor(context, sensorSpeed, null);
    }

    public static BBGyroscopeSensor initGyroscopeSensor(Context context, float lowPassFilter) {
        return new BBGyroscopeSensor(context, null, lowPassFilter);
    }

    public static BBGyroscopeSensor initGyroscopeSensor(Context context, int sensorSpeed, float lowPassFilter) {
        return new BBGyroscopeSensor(context, sensorSpeed, lowPassFilter);
    }

    @Override
    public int getSensorType() {
        return BB_SENSOR_TYPE.GYROSCOPE;
    }
}
