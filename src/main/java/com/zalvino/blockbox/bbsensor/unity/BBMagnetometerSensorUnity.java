package com.zalvino.blockbox.bbsensor.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbsensor.BBMagnetometerSensorStatic;

/**
 * The Class BBMagnetometerSensorUnity.
 */
public class BBMagnetometerSensorUnity extends BBMagnetometerSensorStatic
{
	// /////////////////////////////////////////////////////////////////////////
	// Methods
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Inits the magnetometer sensor providing the Unity context.
	 */
	public static void initMagnetometerSensor()
	{
		// The Unity-held context stands in for a parameter, letting Unity call this with no
		// arguments.
		Context context 	= BBUnityReference.getContext();
		// Each overload assigns the inherited static instance, replacing the sensor stored by any
		// earlier call.
		instance 			= initMagnetometerSensor(context);
	}
	
	/**
	 * Inits the magnetometer sensor providing the Unity context.
	 *
	 * @param sensorSpeed 		the sensor speed based on android sensor manager sensor speed constants
	 */
	public static void initMagnetometerSensor(int sensorSpeed)
	{
		Context context 	= BBUnityReference.getContext();
		// Overload choice follows the argument type: int means sensor speed, float means filter
		// coefficient, so pass a filter as a float literal.
		instance 			= initMagnetometerSensor(context, sensorSpeed);
	}
	
	/**
	 * Inits the magnetometer sensor providing the Unity context.
	 *
	 * @param lowPassFilter 		the low pass filter coeff
	 */
	public static void initMagnetometerSensor(float lowPassFilter)
	{
		Context context 	= BBUnityReference.getContext();
		// Passes only the filter coefficient; no speed is given to the context-taking overload.
		instance 			= initMagnetometerSensor(context, lowPassFilter);
	}	
	
	/**
	 * Inits the magnetometer sensor providing the Unity context.
	 *
	 * @param sensorSpeed 		the sensor speed based on android sensor manager sensor speed constants
	 * @param lowPassFilter 		the low pass filter coeff
	 */
	public static void initMagnetometerSensor(int sensorSpeed, float lowPassFilter)
	{
		Context context 	= BBUnityReference.getContext();
		instance 			= initMagnetometerSensor(context, sensorSpeed, lowPassFilter);
	}
}
