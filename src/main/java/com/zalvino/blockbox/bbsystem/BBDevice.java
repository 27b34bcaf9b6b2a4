package com.zalvino.blockbox.bbsystem;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;

import java.util.Locale;

/**
 * The BBDevice provides access to device information.
 */
public class BBDevice 
{
	// /////////////////////////////////////////////////////////////////////////
	// Constants
	// /////////////////////////////////////////////////////////////////////////
	
	// Debugger TAG
	protected static final String TAG = BBDevice.class.getSimpleName();
		
	// /////////////////////////////////////////////////////////////////////////
	// Methods
	// /////////////////////////////////////////////////////////////////////////
	
	/**
	 * Gets the model.
	 *
	 * @return the model
	 */
	public static String getModel()
	{
		String res 				= "";
		String manufacturer 	= Build.MANUFACTURER;
		String model 			= Build.MODEL;
		
		// The prefix check is case-sensitive, e.g. manufacturer "abc" with model "Z1" gives "Abc
		// Z1", while model "abc Z1" gives "Abc Z1" without repeating the maker.
		if (model.startsWith(manufacturer))
		{
			res = capitalize(model);
		} 
		else 
		{
			res = capitalize(manufacturer) + " " + model;
		}
		
		return res;
	}
	
	/**
	 * Gets the OS version.
	 *
	 * @return the OS version
	 */
	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Gets the default locale of the device.
	 *
	 * @return the main locale of the device (i.e. en, it) with the country code when available (i.e. en-US, en-UK)
	 */
	public static String getDefaultLocale()
	{
		String language 	= Locale.getDefault().getLanguage();
		String countryCode 	= Locale.getDefault().getCountry();
		
		return language + ((countryCode != null) && (countryCode.length() > 0)? "-" + countryCode : "");
	}
	
	/**
	 * Gets the screen width.
	 *
	 * @param context 		current context
	 * 
	 * @return default display width
	 */
	public static int getScreenWidth(Context context)
	{
		if(context == null)
		{
			throw new BBContextNotProvidedException();
		}
		
		WindowManager wm 	= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display 	= wm.getDefaultDisplay();
		
		// Reported in pixels for the current rotation, so width and height swap when the device
		// rotates.
		return display.getWidth();
	}
	
	/**
	 * Gets the screen height.
	 *
	 * @param context 		current context
	 * 
	 * @return default display height
	 */
	public static int getScreenHeight(Context context)
	{
		if(context == null)
		{
			throw new BBContextNotProvidedException();
		}
		
		WindowManager wm 	= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display 	= wm.getDefaultDisplay();
		
		return display.getHeight();
	}
	
	/**
	 * Gets the screen size.
	 *
	 * @param context 		current context
	 * 
	 * @return default display in width,height format
	 */
	public static String getScreenSize(Context context)
	{
		if(context == null)
		{
			throw new BBContextNotProvidedException();
		}
		
		// Format is "width,height", e.g. "1080,1920".
		return getScreenWidth(context) + "," + getScreenHeight(context);
	}
	
	/**
	 * Gets the screen density.
	 *
	 * @param context 		current context
	 * 
	 * @return default display density
	 */
	public static float getScreenDensity(Context context)
	{
		if(context == null)
		{
			throw new BBContextNotProvidedException();
		}
		
		return context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Checks for camera feature.
	 *
	 * @param context 		current context
	 * 
	 * @return true if device has a camera
	 */
	public static boolean hasCamera(Context context)
	{
		if(context == null)
		{
			throw new BBContextNotProvidedException();
		}
		
		boolean resVal = false;
		
		// True if either the back camera feature or the front camera feature is declared.
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
		{
			resVal = true;
		}
		
		return resVal;
	}
	
	/**
	 * Checks for number of cameras attached to device.
	 * 
	 * @return number of cameras
	 */
	public static int getNumberOfCameras()
	{
		return Camera.getNumberOfCameras();
	}
	
	/**
	 * Checks for back facing camera.
	 * 
	 * @return true if device has a camera on back
	 */
	public static boolean hasBackFacingCamera()
	{
		boolean resVal = false;
		
		// The count is read again on each pass, and the loop stops at the first back-facing match.
		for (int i = 0; i < getNumberOfCameras(); i++) 
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				resVal = true;
				break;
			}
		}
		
		return resVal;
	}
	
	/**
	 * Checks for front facing camera.
	 * 
	 * @return true if device has a camera on front
	 */
	public static boolean hasFrontFacingCamera()
	{
		boolean resVal = false;
		
		// Same scan as the back camera check, stopping at the first front-facing match.
		for (int i = 0; i < getNumberOfCameras(); i++) 
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				resVal = true;
				break;
			}
		}
		
		return resVal;
	}
	
	/**
	 * Gets the native device UUID
	 *
	 * @param context 		current context
	 * 
	 * @return the device UUID
	 */
	public static String getDeviceUUID(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
	}
	
	/**
	 * Gets currently selected audio volume for multimedia.
	 * 
	 * @param context 		current context
	 * 
	 * @return the current media volume in range 0-1
	 */
	public static float getAudioVolume(Context context) 
	{ 
		AudioManager audio 	= (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	    // The cast happens before the division so it is not integer division, e.g. volume 7 of max
	    // 15 gives about 0.467 rather than 0.
	    return (float)audio.getStreamVolume(AudioManager.STREAM_MUSIC)/(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}
	
	/**
	 * Capitalize a string.
	 * 
	 * @param s the string to capitalize
	 * 
	 * @return the same string capitalized
	 */
	private static String capitalize(String s) 
	{
		// Null and empty input both give an empty string.
		if (s == null || s.length() == 0) 
		{
			return ""; 
		}
	  
		char first = s.charAt(0);
	  
		if (Character.isUpperCase(first)) 
		{
			return s;
		} 
		else 
		{
			// Only the first character changes, e.g. "abc" becomes "Abc"; the rest is left as is.
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
}
