/*
 * Sensor rate codes 0 to 3, fastest to slowest, mapped in BBSensor.start.
 */
package com.zalvino.blockbox.bbsensor;

public class BB_SENSOR_SPEED {
    public final static int FASTEST = 0,
            FAST = 1,
            SLOW = 2,
            SLOWEST = 3;
}
