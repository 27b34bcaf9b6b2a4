package com.zalvino.blockbox.bbsensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;

/**
 * BBSensor bound to the device's rotation vector sensor. Its sensor type is 3. Values are angles
 * in radians: rotation about X (pitch), about Y (roll) and about Z (azimuth).
 */
public class BBOrientationSensor extends BBSensor {

    protected boolean mAdjustForDisplayRotation;
    public boolean isAdjustForDisplayRotation() { return mAdjustForDisplayRotation; }
    public void setAdjustForDisplayRotation( boolean adjustForDisplayRotation ) { mAdjustForDisplayRotation = adjustForDisplayRotation; }

    /**
     * A null context throws before anything else is set. mSensor is null when the device has no
     * rotation vector sensor.
     */
    protected BBOrientationSensor(Context context, Integer sensorSpeed, Float lowPassFilter) {
        if (context == null) throw new BBContextNotProvidedException();
        mContext = context;
        mValues = new float[3];
        mSensorSpeed = sensorSpeed;
        mLowPassFilter = lowPassFilter;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        mDefaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public static BBOrientationSensor initOrientationSensor(Context context) {
        return new BBOrientationSensor(context, null, null);
    }

    public static BBOrientationSensor initOrientationSensor(Context context, int sensorSpeed) {
        return new BBOrientationSensor(context, sensorSpeed, null);
    }

    public static BBOrientationSensor initOrientationSensor(Context context, float lowPassFilter) {
        return new BBOrientationSensor(context, null, lowPassFilter);
    }

    public static BBOrientationSensor initOrientationSensor(Context context, int sensorSpeed, float lowPassFilter) {
        return new BBOrientationSensor(context, sensorSpeed, lowPassFilter);
    }

    @Override
    public int getSensorType() {
        return BB_SENSOR_TYPE.ORIENTATION;
    }

    /**
     * Turns the rotation vector into {pitch, roll, azimuth}. With the adjustment on, the axes are
     * first turned with the display, so the angles are those of the screen as the user sees it.
     */
    @Override
    protected float[] readValues(SensorEvent event) {
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        if (isAdjustForDisplayRotation()) {
            int axisX = SensorManager.AXIS_X;
            int axisY = SensorManager.AXIS_Y;
            int rotation = mDefaultDisplay.getRotation();
            if (rotation == LANDSCAPE) { axisX = SensorManager.AXIS_Y; axisY = SensorManager.AXIS_MINUS_X; }
            else if (rotation == REVERSE_PORTRAIT) { axisX = SensorManager.AXIS_MINUS_X; axisY = SensorManager.AXIS_MINUS_Y; }
            else if (rotation == REVERSE_LANDSCAPE) { axisX = SensorManager.AXIS_MINUS_Y; axisY = SensorManager.AXIS_X; }
            float[] remappedMatrix = new float[9];
            SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix);
            rotationMatrix = remappedMatrix;
        }
        // getOrientation gives {azimuth, pitch, roll}
        float[] orientation = SensorManager.getOrientation(rotationMatrix, new float[3]);
        return new float[]{orientation[1], orientation[2], orientation[0]};
    }

    /**
     * BBSensor's smoothing, stepping the short way round the circle, so that from 179 to -179
     * degrees the angle passes 180, not 0. Results stay within -PI..PI.
     */
    @Override
    protected float[] lowPass(float[] values, float[] newValues) {
        if (newValues == null) return values;
        for (int iii = 0; iii < values.length; iii++) {
            double difference = Math.IEEEremainder(values[iii] - newValues[iii], 2 * Math.PI);
            newValues[iii] = (float) Math.IEEEremainder(newValues[iii] + getLowPassFilter() * difference, 2 * Math.PI);
        }
        return newValues;
    }
}
