package com.zalvino.blockbox.bbsensor.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbsensor.BBGyroscopeSensorStatic;

/**
 * The Class BBGyroscopeSensorUnity.
 */
public class BBGyroscopeSensorUnity extends BBGyroscopeSensorStatic
{
	// /////////////////////////////////////////////////////////////////////////
	// Methods
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Inits the gyroscope sensor providing the Unity context.
	 */
	public static void initGyroscopeSensor()
	{
		// The context is taken from BBUnityReference, so Unity callers need no Android context of
		// their own.
		Context context 	= BBUnityReference.getContext();
		// Stored in the inherited static instance; every overload writes the same field, so the
		// last call wins.
		instance 			= initGyroscopeSensor(context);
	}
	
	/**
	 * Inits the gyroscope sensor.
	 *
	 * @param sensorSpeed 		the sensor speed based on android sensor manager sensor speed constants
	 */
	public static void initGyroscopeSensor(int sensorSpeed)
	{
		Context context 	= BBUnityReference.getContext();
		// An int argument binds here and a float argument binds to the filter overload, so the
		// literal type chooses the meaning.
		instance 			= initGyroscopeSensor(context, sensorSpeed);
	}
	
	/**
	 * Inits the gyroscope sensor.
	 *
	 * @param lowPassFilter 		the low pass filter coeff
	 */
	public static void initGyroscopeSensor(float lowPassFilter)
	{
		Context context 	= BBUnityReference.getContext();
		instance 			= initGyroscopeSensor(context, lowPassFilter);
	}
	
	/**
	 * Inits the gyroscope sensor.
	 *
	 * @param sensorSpeed 		the sensor speed based on android sensor manager sensor speed constants
	 * @param lowPassFilter 		the low pass filter coeff
	 */
	public static void initGyroscopeSensor(int sensorSpeed, float lowPassFilter)
	{
		Context context 	= BBUnityReference.getContext();
		instance 			= initGyroscopeSensor(context, sensorSpeed, lowPassFilter);
	}
}
