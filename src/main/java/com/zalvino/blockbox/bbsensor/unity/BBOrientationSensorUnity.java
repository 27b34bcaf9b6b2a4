package com.zalvino.blockbox.bbsensor.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbsensor.BBOrientationSensorStatic;

/**
 * The Class BBOrientationSensorUnity.
 */
public class BBOrientationSensorUnity extends BBOrientationSensorStatic
{
	// /////////////////////////////////////////////////////////////////////////
	// Methods
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Inits the orientation sensor providing the Unity context.
	 */
	public static void initOrientationSensor()
	{
		// BBUnityReference supplies the context so Unity can call this overload with no Android
		// objects.
		Context context 	= BBUnityReference.getContext();
		// The inherited static instance is overwritten on every call, whichever overload is used.
		instance 			= initOrientationSensor(context);
	}
	
	/**
	 * Inits the orientation sensor providing the Unity context.
	 *
	 * @param sensorSpeed 		the sensor speed based on android sensor manager sensor speed constants
	 */
	public static void initOrientationSensor(int sensorSpeed)
	{
		Context context 	= BBUnityReference.getContext();
		// Because int and float overloads both exist, an int argument is read as sensor speed and
		// a float argument as the filter coefficient.
		instance 			= initOrientationSensor(context, sensorSpeed);
	}
	
	/**
	 * Inits the orientation sensor providing the Unity context.
	 *
	 * @param lowPassFilter 		the low pass filter coeff
	 */
	public static void initOrientationSensor(float lowPassFilter)
	{
		Context context 	= BBUnityReference.getContext();
		instance 			= initOrientationSensor(context, lowPassFilter);
	}	
	
	/**
	 * Inits the orientation sensor providing the Unity context.
	 *
	 * @param sensorSpeed 		the sensor speed based on android sensor manager sensor speed constants
	 * @param lowPassFilter 		the low pass filter coeff
	 */
	public static void initOrientationSensor(int sensorSpeed, float lowPassFilter)
	{
		Context context 	= BBUnityReference.getContext();
		// Both values are forwarded together; the result again replaces the shared static
		// instance.
		instance 			= initOrientationSensor(context, sensorSpeed, lowPassFilter);
	}
}
