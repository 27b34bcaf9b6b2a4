/*
 * Builds a BBSensor for a BB_SENSOR_TYPE code by calling the init method of the matching subclass,
 * then applies any given speed and filter through the sensor's setters. An unknown type yields
 * null, and the overloads then skip the setters and return null.
 */
package com.zalvino.blockbox.bbsensor;

import android.content.Context;

public class BBSensorFactory {

    public static BBSensor createSensor( Context context,
                                        int sensorType ) {
        return createSensorForType(context, sensorType);
    }

    public static BBSensor createSensor( Context context,
                                        int sensorType,
                                        int sensorSpeed ) {
        BBSensor result = createSensorForType(context, sensorType);
        // setSensorSpeed restarts the sensor only if it is already started and the speed differs.
        if( result != null ) result.setSensorSpeed(sensorSpeed);
        return result;
    }

    public static BBSensor createSensor( Context context,
                                        int sensorType,
                                        float lowPassFilter ) {
        BBSensor result = createSensorForType(context, sensorType);
        if( result != null ) result.setLowPassFilter(lowPassFilter);
        return result;
    }

    public static BBSensor createSensor( Context context,
                                        int sensorType,
                                        int sensorSpeed,
                                        float lowPassFilter ) {
        BBSensor result = createSensorForType(context, sensorType);
        if( result != null ) {
            result.setSensorSpeed(sensorSpeed);
            // Applied after the speed; the filter is only read per event, so its order relative to
            // the speed does not matter.
            result.setLowPassFilter(lowPassFilter);
        }
        return result;
    }

    /**
     * Codes outside 0 to 3 match no branch and return null.
     */
    protected static BBSensor createSensorForType( Context context,
                                                   int sensorType ) {
        BBSensor result = null;
        if( sensorType == BB_SENSOR_TYPE.ACCELEROMETER ) {
            result = BBAccelerometerSensor.initAccelerometerSensor( context );
        } else if( sensorType == BB_SENSOR_TYPE.GYROSCOPE ) {
            result = BBGyroscopeSensor.initGyroscopeSensor( context );
        } else if( sensorType == BB_SENSOR_TYPE.MAGNETOMETER ) {
            result = BBMagnetometerSensor.initMagnetometerSensor( context );
        } else if( sensorType == BB_SENSOR_TYPE.ORIENTATION ) {
            result = BBOrientationSensor.initOrientationSensor( context );
        }
        return result;
    }
}
