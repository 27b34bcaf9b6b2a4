/*
 * Shared single-instance access to a gyroscope sensor. An init overload creates the sensor and
 * stores it in a volatile static field. The accessors first wait in checkInstance for that field,
 * then delegate to the instance or, when it is still null, log an error and return a fixed
 * fallback value. Running an init first avoids the polling delay.
 */
package com.zalvino.blockbox.bbsensor;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;

public class BBGyroscopeSensorStatic {

    protected static final String TAG = BBGyroscopeSensorStatic.class.getSimpleName();
    /**
     * Volatile, so the assignment made by an init call is visible to other threads polling in
     * checkInstance.
     */
    protected static volatile BBGyroscopeSensor instance;

    /**
     * Never waits; it returns null if no init has happened.
     */
    public static BBGyroscopeSensor getInstance() {
        return instance;
    }

    /**
     * Polls at most 100 times at 100 ms each, about 10 seconds when init never happens. An interrupt
     * ends polling early and the interrupt flag is restored.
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

    public static BBGyroscopeSensor initGyroscopeSensor(Context context) {
        // Overwrites any earlier instance without stopping it, and listeners added earlier stay on
        // the old sensor.
        instance = BBGyroscopeSensor.initGyroscopeSensor(context);
        return instance;
    }

    public static BBGyroscopeSensor initGyroscopeSensor(Context context, int sensorSpeed) {
        instance = BBGyroscopeSensor.initGyroscopeSensor(context, sensorSpeed);
        return instance;
    }

    public static BBGyroscopeSensor initGyroscopeSensor(Context context, float lowPassFilter) {
        instance = BBGyroscopeSensor.initGyroscopeSensor(context, lowPassFilter);
        return instance;
    }

    public static BBGyroscopeSensor initGyroscopeSensor(Context context, int sensorSpeed, float lowPassFilter) {
        instance = BBGyroscopeSensor.initGyroscopeSensor(context, sensorSpeed, lowPassFilter);
        return instance;
    }

    /**
     * Returns -1 when no instance appears within the wait.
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
     * Without an instance, returns a new array of three zeros.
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
     * Readings are joined with semicolons, for example "0.01;-0.2;0.05", and the fallback is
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
     * Returns false for both a stopped sensor and a missing one.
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
     * Returns -1 when there is no instance to ask.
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
     * A missing instance is only logged, so the caller gets no signal that nothing started.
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
     * When no instance exists the listener is discarded after logging, and a later init does not
     * pick it up.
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
