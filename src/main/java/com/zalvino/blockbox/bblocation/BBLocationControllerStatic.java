package com.zalvino.blockbox.bblocation;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProvider;
import com.zalvino.blockbox.bblocation.exception.BBMissingDummyPositionProviderException;
import com.zalvino.blockbox.bblocation.exception.BBUnknowLocationSourceException;

import java.util.HashMap;
import java.util.List;

/**
* Provides a static interface to BBLocationController. The same functionality of BBLocationController
* is provided as static methods, when only one instance of BBLocationController is around.
*/
public class BBLocationControllerStatic {
    protected static final String TAG = BBLocationControllerStatic.class.getSimpleName();
    
	/**
	* Instance of BBLocationController 
	*/
    protected static volatile BBLocationController instance;
    
	/**
	* Waits up to about two seconds for the static instance of BBLocationController to exist.
	*/
    private static void checkInstance() {
    	// Blocks the calling thread for at most 20 x 100 ms, about two seconds. It returns at once
    	// when instance is already set. Callers must still check instance for null afterwards.
    	int count = 0;
    	int sleepTimeout = 100;
    	int retries = 20;
    	
    	// The loop stops as soon as an init method has assigned instance, or after 20 sleeps,
    	// whichever comes first.
    	while (instance == null && count < retries) {
        	count ++;

        	try {
    			// Each sleep blocks the current thread. Calling any accessor on a UI thread before
    			// initialization can stall that thread for up to two seconds.
    			Thread.sleep(sleepTimeout);
    		} catch (InterruptedException e) {
    			Thread.currentThread().interrupt();
    			return;
    		}
        }        
    }
    
    
	/**
	* Initialize the location controller.
	* @param aLocationSourceSpecList List of location source specifications to be used
	* @param anApplicationContext Application context of your activity
	* @return  On success, handle to the location controller. Null otherwise.
	*/
    public static BBLocationController initLocationController(List<BBLocationSourceSpec> aLocationSourceSpecList, Context anApplicationContext) throws BBUnknowLocationSourceException, BBMissingDummyPositionProviderException {
    	BBLog.debug(TAG, 10, "initLocationController called");
    	
    	// Overwrites the static reference without destroying any previous controller. Call
    	// destroy() first when switching configurations. The result may be null, and then
    	// accessors wait in checkInstance and log an error.
    	instance = BBLocationController.initLocationController(aLocationSourceSpecList, anApplicationContext);
    	
    	return instance;
    }
    
	/**
	* Initialize the default location controller.
	* @param anApplicationContext Application context of your activity
	* @return  On success, handle to the location controller. Null otherwise.
	*/
    public static BBLocationController initDefaultLocationController(Context anApplicationContext) {
    	BBLog.debug(TAG, 10, "initDefaultLocationController called");
    	
    	// Same replacement rule as initLocationController: an earlier instance is dropped, not
    	// destroyed.
    	instance = BBLocationController.initDefaultLocationController(anApplicationContext);
    	
    	return instance;
    }
    
	/**
	* Initialize the default tap-on-map location controller.
	* @param anApplicationContext Application context of your activity
	* @param aMapDummyPositionProvider Provider of dummy positions taken from the map
	* @return  On success, handle to the location controller. Null otherwise.
	*/
    public static BBLocationController initDefaultTapOnMapLocationController(Context anApplicationContext, IBBDummyPositionProvider aMapDummyPositionProvider) {
    	BBLog.debug(TAG, 10, "initDefaultTapOnMapLocationController called");
    	
    	// Same replacement rule: an earlier instance is dropped, not destroyed.
    	instance = BBLocationController.initDefaultTapOnMapLocationController(anApplicationContext, aMapDummyPositionProvider);
    	
    	return instance;
    }
    
	/**
	* Gets latest location received by managers.
	* @return  The latest location of the controller, or null when there is no instance.
	*/
    public static BBLocation getCurrentLocation() {
    	// Every accessor below first waits in checkInstance. The first call made before any init
    	// method can therefore take up to two seconds.
    	checkInstance();
    	
    	if (instance != null) {
    		return instance.getCurrentLocation();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    	return null;
    }
    
	/**
	* Gets latest location received by managers in the forms of an array of double [longitude, latitude, altitude, speed, horizontalAccuracy, verticalAccuracy, timestamp, source].
	* @return  It returns {0, 0, 0, 0, 0, 0, 0, -1} when the location is not available.
	*/
    public static double[] getCurrentLocationArray() {
    	checkInstance();
    	
    	BBLocation location = null;
    	
    	if (instance != null) {
    		location = instance.getCurrentLocation();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    	
    	double[] locationArray;
    	if (location != null) {
        	// The slot order is the contract with callers: longitude, latitude, altitude, speed,
        	// horizontal accuracy, vertical accuracy, timestamp, source. Timestamp and source are
        	// widened to double.
        	locationArray = new double[]{location.getPosition().getLongitude(), location.getPosition().getLatitude(), location.getAltitude(), location.getSpeed(), location.getHorizontalAccuracy(), location.getVerticalAccuracy(), location.getTimestamp(), location.getLocationSource()};
        }
        else {
        	// The -1 in the last slot is the only marker of "no location". The zeros cannot be
        	// told apart from a real position at 0,0, so callers must test the source slot.
        	locationArray = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, BB_LOCATION_SOURCE.UNKNOWN};
        }
    	
    	return locationArray;
    }
    
	/**
	* Gets latest heading received by managers.
	* @return  The latest heading of the controller, or null when there is no instance.
	*/
    public static BBHeading getCurrentHeading() {
    	checkInstance();
    	
    	if (instance != null) {
    		return instance.getCurrentHeading();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    	
    	return null;
    }
    
	/**
	* Gets latest heading received by managers in the forms of an array of double [trueHeading, magneticHeading, headingAccuracy, timestamp, source].
	* @return  It returns {trueHeading: 0.0, magneticHeading: 0.0, headingAccuracy: 0.0, timestamp: 0, source: -1} when the heading is not available.
	*/
    public static double[] getCurrentHeadingArray() {
    	checkInstance();
    	
    	BBHeading heading = null;
    	
    	if (instance != null) {
    		heading = instance.getCurrentHeading();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    	
    	double[] headingArray;
    	if (heading != null) {
        	// The third slot holds the magnetic heading accuracy. The five slots mirror the order
        	// in the method documentation.
        	headingArray = new double[]{heading.getTrueHeading(), heading.getMagneticHeading(), heading.getMagneticHeadingAccuracy(), heading.getTimestamp(), heading.getLocationSource()};
        }
        else {
        	// As with locations, the -1 source slot is what tells callers that no heading is
        	// available.
        	headingArray = new double[]{0.0, 0.0, 0.0, 0.0, BB_LOCATION_SOURCE.UNKNOWN};
        }
    	
    	return headingArray;
    }
    
	/**
	* Gets latest status info received by managers.
	* @return  The current status of the controller, or null when there is no instance.
	*/
    public static BBLocationSourceStatus getCurrentStatus() {
    	checkInstance();
    	
    	if (instance != null) {
    		return instance.getCurrentStatus();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    	
    	return null;
    }
    
	/**
	* Gets latest status info received by managers.
	* @return  The current status as (status, locationSource), or {-1, -1} when not available.
	*/
    public static int[] getCurrentStatusArray() {
    	checkInstance();
    	
    	BBLocationSourceStatus locationManagerStatus = null;
    	
    	if (instance != null) {
    		locationManagerStatus = instance.getCurrentStatus();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    	
    	int[] currentStatus;
		if (locationManagerStatus != null) {
			currentStatus = new int[]{locationManagerStatus.getStatus(), locationManagerStatus.getLocationSource()};
        }
        else {
        	// Both values use -1, the same "unknown" code that BBLocationSourceStatus falls back
        	// to for unset fields.
        	currentStatus = new int[]{BB_LOCATION_SOURCE_STATUS.UNKNOWN, BB_LOCATION_SOURCE.UNKNOWN};
        }
    	
    	return currentStatus;
    }
    
	/**
	* Get the location manager map
	* @return The location manager map
	*/
    public static HashMap<Integer, BBLocationManagerMapEntry> getLocationManagerMap() {
    	checkInstance();
    	
    	if (instance != null) {
    		return instance.getLocationManagerMap();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    	
    	// Null means no controller. Callers must check for it before iterating the map.
    	return null;
    }
    
	/**
	* Checks if the location updates are started.
	* @return True when the updates are already started.
	*/
    public static boolean isLocationUpdatesStarted() {
    	checkInstance();
    	
    	if (instance != null) {
    		return instance.isLocationUpdatesStarted();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    	
    	// False is returned both when updates are stopped and when no controller exists, so
    	// callers cannot tell these apart.
    	return false;
    }
    
	/**
	* Checks if the heading updates are started.
	* @return True when the updates are already started.
	*/
    public static boolean isHeadingUpdatesStarted() {
    	checkInstance();
    	
    	if (instance != null) {
    		return instance.isHeadingUpdatesStarted();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    	
    	return false;
    }
    
	/**
	* Adds a listener to the list of observable instances.
	* @param aListener Listener to be added for location updates.
	*/
    public static void addLocationListener(IBBLocationListener aListener) {
    	checkInstance();
    	
    	if (instance != null) {
    		instance.addLocationListener(aListener);
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    }
    
	/**
	* Removes a listener from the list of observable instances.
	* @param aListener Listener to be removed for location updates.
	*/
    public static void removeLocationListener(IBBLocationListener aListener) {
    	checkInstance();
    	
    	if (instance != null) {
    		instance.removeLocationListener(aListener);
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    }
    
	/**
	* Starts requesting location update
	*/
    public static void startUpdatingLocation() {
    	checkInstance();
    	
    	if (instance != null) {
    		instance.startUpdatingLocation();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    }
    
	/**
	* Stops requesting location updates
	*/
    public static void stopUpdatingLocation() {
    	checkInstance();
    	
    	if (instance != null) {
    		instance.stopUpdatingLocation();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    }
    
    /**
	* Starts requesting heading updates
	*/
    public static void startUpdatingHeading() {
    	checkInstance();
    	
    	if (instance != null) {
    		instance.startUpdatingHeading();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    }
    
	/**
	* Stops requesting heading updates
	*/
    public static void stopUpdatingHeading() {
    	checkInstance();
    	
    	if (instance != null) {
    		instance.stopUpdatingHeading();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    }
    
    /**
	* Destroys and nullifies the static instance of BBLocationController
	*/
    public static void destroy() {
    	checkInstance();
    	
    	if (instance != null) {
    		// destroy() also waits in checkInstance, so it may block for up to two seconds when
    		// nothing was initialized.
    		instance.destroy();
    	}
    	else {
    		BBLog.error(TAG, "instance is null");
    	}
    	
    	// Cleared unconditionally. Every later accessor will wait up to two seconds again until an
    	// init method is called.
    	instance = null;
    }
}
