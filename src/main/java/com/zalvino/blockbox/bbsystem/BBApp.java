package com.zalvino.blockbox.bbsystem;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Surface;
import android.view.WindowManager;

import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;

/**
 * The BBApp provides access to app information.
 */
public class BBApp 
{
	// /////////////////////////////////////////////////////////////////////////
	// Constants
	// /////////////////////////////////////////////////////////////////////////
	
	// Debugger TAG
	protected static final String TAG = BBApp.class.getSimpleName();	
	
	
	// /////////////////////////////////////////////////////////////////////////
	// Methods
	// /////////////////////////////////////////////////////////////////////////
	
	/**
	 * Gets the app version name.
	 * 
	 * @param context 		the current activity context. Cannot be null
	 * 
	 * @return the version name, or an empty string if the package is not found
	 * 
	 * @throws BBContextNotProvidedException the context not provided exception
	 */
	public static String getVersion(Context context)
	{
		// Checked first so the caller gets BBContextNotProvidedException instead of a failure
		// inside the platform call.
		if(context == null)
		{
			throw new BBContextNotProvidedException();
		}
    	
    	// Stays empty when the package lookup fails, because the exception below is logged and not
    	// rethrown.
    	String 	res 	= "";
		
    	try
        {
    		// Flags 0 asks for no extra package data, since only versionName is read.
    		PackageInfo pinfo 	= context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		res 				= pinfo.versionName;
		} 
    	catch ( PackageManager.NameNotFoundException e )
		{
			BBLog.error(TAG, "package name not found", e);
		}    
        
        return res;
	}
	
	/**
	 * Gets the orientation of the app.
	 * 
	 * @param context 		the current activity context. Cannot be null
	 * 
	 * @return the orientation 
	 * 
	 * @throws BBContextNotProvidedException the context not provided exception
	 */
	public static String getOrientation(Context context)
	{
		if(context == null)
		{
			throw new BBContextNotProvidedException();
		}
		
		WindowManager windowManager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
		// This value is a Surface.ROTATION_* constant, i.e. the display rotation, which the switch
		// maps to a label.
		int rotation 				= windowManager.getDefaultDisplay().getOrientation();
		String orientation 			= "";
		
		switch (rotation)
		{
		case Surface.ROTATION_0:
			orientation = "portrait";
			break;
		case Surface.ROTATION_90:
			orientation = "landscape";
			break;
		case Surface.ROTATION_180:
			orientation = "reverse portrait";
			break;
		// Covers ROTATION_270 and any other value, so the result is never empty.
		default:
			orientation = "reverse landscape";
		}
		
		return orientation;
	}
	
	/**
	 * Gets the locale of the app.
	 * 
	 * @param context 		the current activity context. Cannot be null
	 * 
	 * @return the main locale of the app (i.e. en, it) with the country code when available (i.e. en-US, en-UK)
	 * 
	 * @throws BBContextNotProvidedException the context not provided exception
	 */
	public static String getLocale(Context context)
	{
		if(context == null)
		{
			throw new BBContextNotProvidedException();
		}
		
		String language 	= context.getResources().getConfiguration().locale.getLanguage();
		String countryCode 	= context.getResources().getConfiguration().locale.getCountry();
		
		// The country part is added only when present, e.g. "en" alone or "en-US".
		return language + ((countryCode != null) && (countryCode.length() > 0)? "-" + countryCode : "");
	}
}
