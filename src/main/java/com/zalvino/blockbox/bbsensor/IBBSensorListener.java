/*
 * BBSensor calls this on the main thread with type and smoothed values.
 */
package com.zalvino.blockbox.bbsensor;

public interface IBBSensorListener {
    public void onSensorChanged( int sensorType,
                                 float[] values );
}
