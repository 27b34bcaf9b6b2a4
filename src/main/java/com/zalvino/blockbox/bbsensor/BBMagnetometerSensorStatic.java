/*
 * Global single holder for a magnetometer sensor. An init overload constructs the sensor and
 * publishes it through a volatile static field. Each remaining method first waits in checkInstance
 * for that field, then forwards to the instance or, when it is still null, logs an error and
 * returns a fixed default. Calling an init early keeps callers from blocking.
 */
package com.zalvino.blockbox.bbsensor;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;

public class BBMagnetometerSensorStatic {

    protected static final String TAG = BBMagnetometerSensorStatic.class.getSimpleName();
    /**
     * Volatile, so a sensor published on one thread is observed by others waiting in
     * checkInstance.
     */
    protected static volatile BBMagnetometerSensor instance;

    /**
     * Does no waiting and may return null before any init.
     */
    public static BBMagnetometerSensor getInstance() {
        return instance;
    }

    /**
     * Polls up to 100 times at 100 ms, blocking about 10 seconds when init is never called.
     * An interrupt ends polling early and the interrupt flag is restored.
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

    public static BBMagnetometerSensor initMagnetometerSensor(Context context) {
        // Replaces the current instance without stopping the old one, and listeners registered
        // earlier remain on it.
        instance = BBMagnetometerSensor.initMagnetometerSensor(context);
        return instance;
    }

    public static BBMagnetometerSensor initMagnetometerSensor(Context context, int sensorSpeed) {
        instance = BBMagnetometerSensor.initMagnetometerSensor(context, sensorSpeed);
        return instance;
    }

    public static BBMagnetometerSensor initMagnetometerSensor(Context context, float lowPassFilter) {
        instance = BBMagnetometerSensor.initMagnetometerSensor(context, lowPassFilter);
        return instance;
    }

    public static BBMagnetometerSensor initMagnetometerSensor(Context context, int sensorSpeed, float lowPassFilter) {
        instance = BBMagnetometerSensor.initMagnetometerSensor(context, sensorSpeed, lowPassFilter);
        return instance;
    }

    /**
     * Returns -1 when the wait ends without an instance.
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
     * The fallback is -1.0f.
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
     * Hands back a new array of three zeros when there is no instance.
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
     * Readings are separated by semicolons, for example "12.5;-3.0;40.1", and the fallback is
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
     * Returns false both when the sensor is stopped and when there is no instance.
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
     * Returns -1 if there is no instance.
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
     * Without an instance the call just logs, so the caller cannot tell that the sensor did not
     * start.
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
     * A listener passed while there is no instance is lost after logging and is not attached by a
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
