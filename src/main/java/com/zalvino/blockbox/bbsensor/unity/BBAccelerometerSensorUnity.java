package com.zalvino.blockbox.bbsensor.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbsensor.BBAccelerometerSensorStatic;

/**
 * The Class BBAccelerometerSensorUnity.
 */
public class BBAccelerometerSensorUnity extends BBAccelerometerSensorStatic
{
	// /////////////////////////////////////////////////////////////////////////
	// Methods
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Inits the accelerometer sensor providing the Unity context.
	 */
	public static void initAccelerometerSensor()
	{
		// The context comes from BBUnityReference rather than a parameter, so this overload can be
		// called from Unity without passing an Android context.
		Context context 	= BBUnityReference.getContext();
		// The result replaces the inherited static instance, so calling any overload again
		// overwrites whatever the previous call stored.
		instance 			= initAccelerometerSensor(context);
	}
	
	/**
	 * Inits the accelerometer sensor providing the Unity context.
	 *
	 * @param sensorSpeed 		the sensor speed based on android sensor manager sensor speed constants
	 */
	public static void initAccelerometerSensor(int sensorSpeed)
	{
		Context context 	= BBUnityReference.getContext();
		// Java picks this overload for an int argument and the float one for a float, so a filter
		// coefficient written as an int would be taken as a speed.
		instance 			= initAccelerometerSensor(context, sensorSpeed);
	}
	
	/**
	 * Inits the accelerometer sensor providing the Unity context.
	 *
	 * @param lowPassFilter 		the low pass filter coeff
	 */
	public static void initAccelerometerSensor(float lowPassFilter)
	{
		Context context 	= BBUnityReference.getContext();
		// Only the filter coefficient is passed here; the speed is left to the context-taking
		// overload.
		instance 			= initAccelerometerSensor(context, lowPassFilter);
	}	
	
	/**
	 * Inits the accelerometer sensor providing the Unity context.
	 *
	 * @param sensorSpeed 		the sensor speed based on android sensor manager sensor speed constants
	 * @param lowPassFilter 		the low pass filter coeff
	 */
	public static void initAccelerometerSensor(int sensorSpeed, float lowPassFilter)
	{
		Context context 	= BBUnityReference.getContext();
		instance 			= initAccelerometerSensor(context, sensorSpeed, lowPassFilter);
	}
}
