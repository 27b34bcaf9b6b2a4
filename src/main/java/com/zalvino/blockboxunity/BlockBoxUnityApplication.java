/*
 * Application subclass that runs the base setup, then hands the application context to the Unity
 * reference holder and to the logger, and supplies fixed token strings to the base class.
 */
package com.zalvino.blockboxunity;

import android.util.Log;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbmaincontroller.BBApplicationBase;

public class BlockBoxUnityApplication extends BBApplicationBase{
	
	protected static final String TAG = BlockBoxUnityApplication.class.getSimpleName();
	
	@Override
    public void onCreate() {    
		// This call runs first, so the base setup has finished before the context is handed to the
		// two helpers.
		super.onCreate();
		
		BBUnityReference.setContext(this.getApplicationContext());
        BBLog.setContext(this.getApplicationContext());
    }

	@Override
	public String getFlurryAppToken() {
		return "YOUR_FLURRY_APP_TOKEN";
	}
	
	@Override
	public String getHockeyAppToken() {
		return "YOUR_HOCKEYAPP_APP_ID";
	}

	@Override
	public void onLowMemory() {
		// Lets the base class handle the event, then logs it.
		super.onLowMemory();
		Log.d(TAG, "Low memory");
	}

}
