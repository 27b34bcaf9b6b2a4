/*
 * Reports battery charge state, level, health and temperature from Android's sticky
 * ACTION_BATTERY_CHANGED broadcast. The one-shot getters call registerReceiver with a null
 * receiver, which returns the last sticky intent without keeping any registration. For change
 * notification, the first added listener causes a single shared receiver to be registered. On each
 * broadcast that receiver recomputes state and level into static fields and tells every listener
 * only about values that changed. Removing the last listener unregisters the receiver, and the
 * listener list and receiver handling share one lock.
 */
package com.zalvino.blockbox.bbsystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The BBBattery class provides access to battery state and level.
 */
public class BBBattery
{
	// /////////////////////////////////////////////////////////////////////////
	// Constants
	// /////////////////////////////////////////////////////////////////////////
	
	// Debugger TAG
	protected static final String TAG = BBBattery.class.getSimpleName();
	
	// /////////////////////////////////////////////////////////////////////////
	// Members
	// /////////////////////////////////////////////////////////////////////////
	
	// Context used to register and unregister the receiver
	protected static Context mContext 								= null;
	
	// Battery receiver
	protected static BroadcastReceiver mReceiver					= null;
	
	// Vars for storing current battery level, state (-1 = not initialized)
	protected static int mCurrentBatteryLevel						= -1;	
	/**
	 * These cached values are not reset when the receiver is unregistered, so after listeners are
	 * re-added only differences from the last seen values are reported.
	 */
	protected static int mCurrentBatteryState						= BB_BATTERY_STATE.UNKNOWN;
	
	// Vars for storing battery listeners
	protected static List<IBBBatteryListener> mBatteryListenerList 				= null;
	/**
	 * Guards the listener list and receiver setup and teardown; the receiver callback takes the
	 * same lock while iterating.
	 */
	protected static final Object mBatteryListenerListSyncObj 					= new Object();		
	
	
	// /////////////////////////////////////////////////////////////////////////
	// Listener list accessors
	// /////////////////////////////////////////////////////////////////////////
	
	protected static List<IBBBatteryListener> getBatteryListenerList()
	{
		// Lazily creates the list; every caller in this class holds mBatteryListenerListSyncObj
		// when calling this.
		if(mBatteryListenerList == null)
		{
			mBatteryListenerList = new ArrayList<IBBBatteryListener>();
		}
		
		return mBatteryListenerList;
	}
	
	/**
	 * Replaces the list that all later adds, removes and notifications use.
	 */
	protected static void setBatteryListenerList(List<IBBBatteryListener> list)
	{
		mBatteryListenerList = list;
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// Public methods
	// /////////////////////////////////////////////////////////////////////////
	
	/**
	 * Adds the battery listener.
	 *
	 * @param listener the listener
	 * @param context 		the current activity context. Cannot be null
	 */
	public static void addBatteryListener(IBBBatteryListener listener, Context context)
	{		
		if(context == null)
		{
			throw new BBContextNotProvidedException();
		}
		
		synchronized(mBatteryListenerListSyncObj) 
		{
			// The same listener can be added twice; it is then notified twice and counts twice
			// toward the size checks.
			List<IBBBatteryListener> list = getBatteryListenerList();
			list.add(listener);
			
			// Only the transition from zero to one listener sets up the receiver, so later
			// listeners share it.
			if(list.size() == 1)
			{
				IntentFilter ifilter = new IntentFilter();
				ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
				
				// If an earlier unregister failed, mReceiver is still non-null, so no new receiver
				// is created or registered here.
				if(mReceiver == null)
				{
					mReceiver = new BroadcastReceiver() 
					{
					     @Override
					     public void onReceive(Context context, Intent intent) 
					     {
					    	 // Old values are captured before overwriting so the change checks
					    	 // below can compare them.
					    	 int oldBatteryState = mCurrentBatteryState;
					    	 int oldBatteryLevel = mCurrentBatteryLevel;
					    	 
					    	 int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
					         // A full battery still counts as plugged, since it only reports FULL
					         // while on power.
					         boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
					                              status == BatteryManager.BATTERY_STATUS_FULL;
					         if(isCharging)
					         {
					        	 // charging
					        	 mCurrentBatteryState = BB_BATTERY_STATE.PLUGGED;
					         }
					         else
					         {
					        	 // not charging
					        	 mCurrentBatteryState = BB_BATTERY_STATE.UNPLUGGED;
					         }
					         
					         // Level and scale are read into floats so the division is not integer
					         // division: level 45 with scale 100 gives 45, and level 1 with scale
					         // 3 gives 33 after truncation.
					         float level 	= intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					         float scale 	= intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);				         
					         mCurrentBatteryLevel	= (int)((level / scale) * 100);  
					         
					         // State changes are delivered before level changes when both differ
					         // in one broadcast.
					         if(oldBatteryState != mCurrentBatteryState)
					         {
					        	 // Listeners must not add or remove listeners from inside a
					        	 // callback: the lock is reentrant, so the change would hit the
					        	 // ArrayList mid-iteration and the for-each loop would throw
					        	 // ConcurrentModificationException.
					        	 synchronized(mBatteryListenerListSyncObj) 
					        	 { 
					        		 List<IBBBatteryListener> list = getBatteryListenerList();
						        	 for(IBBBatteryListener listener : list)
						        	 {
						        		 listener.onBatteryStateChanged(mCurrentBatteryState);
						        	 }
						        }
					         } 
					         
					         if(oldBatteryLevel != mCurrentBatteryLevel)
					         {
					        	 synchronized(mBatteryListenerListSyncObj) 
					        	 { 
					        		 List<IBBBatteryListener> list = getBatteryListenerList();
						        	 for(IBBBatteryListener listener : list)
						        	 {
						        		 listener.onBatteryLevelChanged(mCurrentBatteryLevel);
						        	 }
						        }
					         }
					     }
					 };
					
					// The receiver is registered on the context of the call that added the first
					// listener.
					context.registerReceiver(mReceiver, ifilter);					
					// The receiver is later unregistered through the context that registered it.
					mContext = context;
				}		    
			}
		}
	}
	
	/**
	 * Removes the battery listener.
	 *
	 * @param listener the listener
	 */
	public static void removeBatteryListener(IBBBatteryListener listener)
	{
		synchronized(mBatteryListenerListSyncObj) 
		{
			List<IBBBatteryListener> list = getBatteryListenerList();
			// Removes only the first matching entry, so a listener added twice needs two removals.
			list.remove(listener);
			
			if(list.size() == 0)
			{
				// Without a stored registering context there is nothing to unregister, and the
				// receiver is left as is.
				if(mContext != null)
				{
					try
					{
						mContext.unregisterReceiver(mReceiver);
						// Cleared only after a successful unregister, which lets the next first
						// listener register a new receiver.
						mReceiver = null;
					}
					catch(Exception ex)
					{
						BBLog.error(TAG, "Unable to unregister battery broadcast receiver: " + ex.getMessage(), ex);
					}
				}				
			}
		}
	}
	
	/**
	 * Returns PLUGGED for charging or full, UNPLUGGED otherwise, read from the current sticky
	 * intent rather than the cached listener state.
	 */
	public static int getBatteryState(Context context)
	{
		if(context == null)
		{
			throw new BBContextNotProvidedException();
		}
		
		int resStatus = BB_BATTERY_STATE.UNKNOWN;
		
		// Intent filter 
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		
		// Battery intent status
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		
		// Get status 
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
	                         status == BatteryManager.BATTERY_STATUS_FULL;
	    
	    // Store into resStatus var: 1 = charging, 0 = not charging
	    if(isCharging)
	    {
	    	resStatus = BB_BATTERY_STATE.PLUGGED;
	    }
	    else
	    {
	    	resStatus = BB_BATTERY_STATE.UNPLUGGED;
	    }

	    return resStatus;
	}
	
	public static int getBatteryLevel(Context context)
	{
		if(context == null)
		{
			throw new BBContextNotProvidedException();
		}
		
		int resLevel = -1;
		
		// Intent filter 
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		
		// Battery intent status
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		
		// Get level 
		float level 	= batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        float scale 	= batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);	 
        // Same percentage formula as the receiver, truncated toward zero.
        resLevel 		= (int)((level / scale) * 100);
	    
	    return resLevel;
	}
	
	public static int getBatteryHealth(Context context)
	{
		if(context == null)
		{
			throw new BBContextNotProvidedException();
		}
		
		// Health values not mapped below, such as a missing extra (-1), leave the result UNKNOWN.
		int resHealthStatus = BB_BATTERY_HEALTH.UNKNOWN;
		
		// Intent filter 
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		
		// Battery intent status
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		
		// Get status 
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
		
		// Map android health values to the library's own codes
		if(status == BatteryManager.BATTERY_HEALTH_DEAD)
		{
			resHealthStatus = BB_BATTERY_HEALTH.DEAD; 
		}
		else if(status == BatteryManager.BATTERY_HEALTH_GOOD)
		{
			resHealthStatus = BB_BATTERY_HEALTH.GOOD; 			
		}
		else if(status == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)
		{
			resHealthStatus = BB_BATTERY_HEALTH.OVER_VOLTAGE; 			
		}
		else if(status == BatteryManager.BATTERY_HEALTH_OVERHEAT)
		{
			resHealthStatus = BB_BATTERY_HEALTH.OVERHEAT; 			
		}
		else if(status == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE)
		{
			resHealthStatus = BB_BATTERY_HEALTH.UNSPECIFIED_FAILURE; 			
		}
	    
	    return resHealthStatus;
	}
	
	public static int getBatteryTemperature(Context context)
	{
		if(context == null)
		{
			throw new BBContextNotProvidedException();
		}
		
		// Intent filter 
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		
		// Battery intent status
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		
		// Get temperature 
		int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
	    
	    // Returned as the raw extra, which Android reports in tenths of a degree Celsius, or -1
	    // when the extra is absent.
	    return temperature;
	}
}
