/*
 * Sensor kind codes 0 to 3; BBSensorFactory maps each to a subclass.
 */
package com.zalvino.blockbox.bbsensor;

public class BB_SENSOR_TYPE {
    public final static int ACCELEROMETER = 0,
            GYROSCOPE = 1,
            MAGNETOMETER = 2,
            ORIENTATION = 3;
}
