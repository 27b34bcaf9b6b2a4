/*
 * Process-wide holder for one accelerometer sensor. An init overload builds a sensor and publishes
 * it in a shared volatile field. Every other method first waits for that field through
 * checkInstance, then forwards to the instance or, if it is still null, logs an error and returns
 * a fixed fallback. Calling an init method before the other methods avoids the wait.
 */
package com.zalvino.blockbox.bbsensor;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;

public class BBAccelerometerSensorStatic {

    protected static final String TAG = BBAccelerometerSensorStatic.class.getSimpleName();
    /**
     * Volatile, so a sensor published by an init call on one thread is seen by threads polling in
     * checkInstance.
     */
    protected static volatile BBAccelerometerSensor instance;

    /**
     * Returns immediately without waiting, so the result is null until an init has run.
     */
    public static BBAccelerometerSensor getInstance() {
        return instance;
    }

    /**
     * Polls at most 100 times at 100 ms, so a caller can block about 10 seconds when init never
     * runs. An interrupt ends polling early and the interrupt flag is restored.
     */
    private static void checkInstance() {
        int count = 0;
        while (instance == null && count < 100) {
            count++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static BBAccelerometerSensor initAccelerometerSensor(Context context) {
        // Each init replaces the current instance; the previous sensor is not stopped here, and
        // any listeners added through this class stay on it.
        instance = BBAccelerometerSensor.initAccelerometerSensor(context);
        return instance;
    }

    public static BBAccelerometerSensor initAccelerometerSensor(Context context, int sensorSpeed) {
        instance = BBAccelerometerSensor.initAccelerometerSensor(context, sensorSpeed);
        return instance;
    }

    public static BBAccelerometerSensor initAccelerometerSensor(Context context, float lowPassFilter) {
        instance = BBAccelerometerSensor.initAccelerometerSensor(context, lowPassFilter);
        return instance;
    }

    public static BBAccelerometerSensor initAccelerometerSensor(Context context, int sensorSpeed, float lowPassFilter) {
        instance = BBAccelerometerSensor.initAccelerometerSensor(context, sensorSpeed, lowPassFilter);
        return instance;
    }

    /**
     * Returns -1 when no instance appeared during the wait.
     */
    public static int getSensorSpeed() {
        checkInstance();
        if (instance != null) {
            return instance.getSensorSpeed();
        } else {
            BBLog.error(TAG, "instance is null");
            return -1;
        }
    }

    public static void setSensorSpeed(int sensorSpeed) {
        checkInstance();
        if (instance != null) {
            instance.setSensorSpeed(sensorSpeed);
            return;
        }
        BBLog.error(TAG, "instance is null");
    }

    /**
     * Returns -1.0f as the no-instance fallback.
     */
    public static float getLowPassFilter() {
        checkInstance();
        if (instance != null) {
            return instance.getLowPassFilter();
        } else {
            BBLog.error(TAG, "instance is null");
            return -1.0f;
        }
    }

    public static void setLowPassFilter(float lowPassFilter) {
        checkInstance();
        if (instance != null) {
            instance.setLowPassFilter(lowPassFilter);
            return;
        }
        BBLog.error(TAG, "instance is null");
    }

    /**
     * The fallback is a fresh array of three zeros, so writing to it affects nothing.
     */
    public static float[] getValues() {
        checkInstance();
        if (instance != null) {
            return instance.getValues();
        } else {
            BBLog.error(TAG, "instance is null");
            return new float[]{0.0f, 0.0f, 0.0f};
        }
    }

    /**
     * Joins the three readings with semicolons, for example "0.1;9.8;0.3"; the fallback is
     * "0.0;0.0;0.0".
     */
    public static String getValuesString() {
        checkInstance();
        if (instance != null) {
            float[] values = instance.getValues();
            return values[0] + ";" + values[1] + ";" + values[2];
        } else {
            BBLog.error(TAG, "instance is null");
            return "0.0;0.0;0.0";
        }
    }

    /**
     * Reports false both for a stopped sensor and for a missing instance.
     */
    public static boolean isStarted() {
        checkInstance();
        if (instance != null) {
            return instance.isStarted();
        } else {
            BBLog.error(TAG, "instance is null");
            return false;
        }
    }

    /**
     * Returns -1 when there is no instance, which never matches the accelerometer constant.
     */
    public static int getSensorType() {
        checkInstance();
        if (instance != null) {
            return instance.getSensorType();
        } else {
            BBLog.error(TAG, "instance is null");
            return -1;
        }
    }

    /**
     * Without an instance the call only logs, so a caller cannot tell from the return that nothing
     * started.
     */
    public static void start() {
        checkInstance();
        if (instance != null) {
            instance.start();
            return;
        }
        BBLog.error(TAG, "instance is null");
    }

    public static void stop() {
        checkInstance();
        if (instance != null) {
            instance.stop();
            return;
        }
        BBLog.error(TAG, "instance is null");
    }

    /**
     * With no instance the listener is dropped after logging, and it is not registered on any
     * later init.
     */
    public static void addSensorListener(IBBSensorListener listener) {
        checkInstance();
        if (instance != null) {
            instance.addSensorListener(listener);
            return;
        }
        BBLog.error(TAG, "instance is null");
    }

    public static void removeSensorListener(IBBSensorListener listener) {
        checkInstance();
        if (instance != null) {
            instance.removeSensorListener(listener);
            return;
        }
        BBLog.error(TAG, "instance is null");
    }
}
