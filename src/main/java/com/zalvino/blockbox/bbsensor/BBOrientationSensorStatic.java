/*
 * Keeps one BBOrientationSensor in a static field that the init overloads set and every other
 * method forwards to. Each forwarding method except getInstance first calls checkInstance, so a
 * call made before init has run on another thread waits up to about 10 seconds for the field to be
 * set. If it is still null, the method logs an error and returns a fallback (-1, false, zeros) or
 * does nothing. The init overloads and the forwarding methods are not synchronized with each
 * other, so the volatile field is the only shared state between them.
 */
package com.zalvino.blockbox.bbsensor;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;

public class BBOrientationSensorStatic {

    protected final static String TAG = BBOrientationSensorStatic.class.getSimpleName();

    /**
     * Volatile so that a value written by init on one thread is seen by the polling loop in
     * checkInstance on another thread; without it the loop could keep reading a stale null.
     */
    protected static volatile BBOrientationSensor instance = null;

    /**
     * Returns the field as it is, without waiting, so it is null until one of the init overloads
     * has run.
     */
    public static BBOrientationSensor getInstance( ) {
        return instance;
    }

    /**
     * Polls every 100 ms, up to 100 times, so a caller can block for about 10 seconds while
     * another thread runs init. It returns at once when the instance is already set. An
     * interrupt ends polling early and the interrupt flag is restored.
     */
    private static void checkInstance() {
        int count = 0;
        // can't wait forever, at some point we have to stop
        final int SLEEP_MILLIS = 100;
        final int MAX_COUNT = 100; // sleep for a max of 10 seconds
        while(instance == null && count < MAX_COUNT){
            count = count + 1;
            try {
                Thread.sleep(SLEEP_MILLIS);
            } catch (InterruptedException e) {
                // After this early return the field may still be null, and the calling method then
                // takes its logged fallback branch.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Each init overload replaces the held object with the result of the matching
     * BBOrientationSensor factory method, which also releases any caller blocked in checkInstance
     * once that result is non-null.
     */
    public static BBOrientationSensor initOrientationSensor( Context context ) {
        instance = BBOrientationSensor.initOrientationSensor( context );
        return instance;
    }

    public static BBOrientationSensor initOrientationSensor( Context context,
                                                     int sensorSpeed ) {
        instance = BBOrientationSensor.initOrientationSensor(context, sensorSpeed);
        return instance;
    }

    public static BBOrientationSensor initOrientationSensor( Context context,
                                                     float lowPassFilter ) {
        instance = BBOrientationSensor.initOrientationSensor(context, lowPassFilter);
        return instance;
    }


    public static BBOrientationSensor initOrientationSensor( Context context,
                                                     int sensorSpeed,
                                                     float lowPassFilter ) {
        instance = BBOrientationSensor.initOrientationSensor( context, sensorSpeed, lowPassFilter );
        return instance;
    }

    /**
     * The fallback -1 lies outside the BB_SENSOR_SPEED codes 0 to 3, so a caller can tell it from
     * a real speed.
     */
    public static int getSensorSpeed() {
        checkInstance();
        int result = -1;
        // The early return means result is only reached on the null branch, where it is the
        // fallback.
        if( instance != null ) {                                      return instance.getSensorSpeed();
        } else                                                        BBLog.error( TAG, "instance is null" );
        return result;
    }

    public static void setSensorSpeed( int sensorSpeed ) {
        checkInstance();
        if( instance != null ) {                                      instance.setSensorSpeed(sensorSpeed);
        } else                                                        BBLog.error( TAG, "instance is null" );
    }

    public static float getLowPassFilter() {
        checkInstance();
        // -1 marks the missing instance; a real filter factor defaults to 1.0 in BBSensor.
        float result = -1;
        if( instance != null ) {                                      return instance.getLowPassFilter();
        } else                                                        BBLog.error( TAG, "instance is null" );
        return result;
    }

    public static void setLowPassFilter( float lowPassFilter ) {
        checkInstance();
        if( instance != null ) {                                      instance.setLowPassFilter(lowPassFilter);
        } else                                                        BBLog.error( TAG, "instance is null" );
    }

    public static float[] getValues() {
        checkInstance();
        // A fresh zero array is built on each call, so a caller that writes into the fallback
        // changes no shared state.
        float[] result = new float[]{0, 0, 0};
        if( instance != null ) {                                      return instance.getValues();
        } else                                                        BBLog.error( TAG, "instance is null" );
        return result;
    }

    public static String getValuesString() {
        checkInstance();
        // The fallback uses the same three-part format as a real result.
        String result = "0.0;0.0;0.0";
        if( instance != null ) {                                      float[] resultArray = instance.getValues();
                                                             // Starting with String.valueOf makes the whole +
                                                             // chain string concatenation, so the floats are
                                                             // joined as text, not summed; for {1.5, -2.0, 9.8}
                                                             // the result is "1.5;-2.0;9.8". Indices 0 to 2 are
                                                             // read, so the array must have at least three
                                                             // entries.
                                                             result = String.valueOf( resultArray[0] ) +
                                                                        ";" +
                                                                        resultArray[1] +
                                                                        ";" +
                                                                        resultArray[2];
        } else                                                        BBLog.error( TAG, "instance is null" );
        return result;
    }

    public static boolean isStarted() {
        checkInstance();
        boolean result = false;
        if( instance != null ) {                                      return instance.isStarted();
        } else                                                        BBLog.error( TAG, "instance is null" );
        return result;
    }

    public static int getSensorType() {
        checkInstance();
        // -1 is outside the BB_SENSOR_TYPE codes 0 to 3.
        int result = -1;
        if( instance != null ) {                                      return instance.getSensorType();
        } else                                                        BBLog.error( TAG, "instance is null" );
        return result;
    }

    public static void start() {
        checkInstance();
        // With no instance the call only logs, so the sensor stays stopped and a later isStarted
        // returns false.
        if( instance != null ) {                                      instance.start();
        } else                                                        BBLog.error(TAG, "instance is null");
    }

    public static void stop() {
        checkInstance();
        if( instance != null ) {                                      instance.stop();
        } else                                                        BBLog.error( TAG, "instance is null" );
    }

    public static void addSensorListener( IBBSensorListener sensorListener ) {
        checkInstance();
        // A listener passed while no instance exists is not kept anywhere, so it must be added
        // again after init.
        if( instance != null ) {                                      instance.addSensorListener( sensorListener );
        } else                                                        BBLog.error( TAG, "instance is null" );
    }

    public static void removeSensorListener( IBBSensorListener sensorListener ) {
        checkInstance();
        if( instance != null ) {                                      instance.removeSensorListener( sensorListener );
        } else                                                        BBLog.error( TAG, "instance is null" );
    }

    /**
     * This getter and its setter forward to methods of BBOrientationSensor itself, since BBSensor
     * defines neither; false is the fallback.
     */
    public static boolean isAdjustForDisplayRotation() {
        checkInstance();
        boolean result = false;
        if( instance != null ) {                                      return instance.isAdjustForDisplayRotation();
        } else                                                        BBLog.error( TAG, "instance is null" );
        return result;
    }

    public static void setAdjustForDisplayRotation( boolean adjustForDisplayRotation ) {
        checkInstance();
        if( instance != null ) {                                      instance.setAdjustForDisplayRotation( adjustForDisplayRotation );
        } else                                                        BBLog.error( TAG, "instance is null" );
    }

}
