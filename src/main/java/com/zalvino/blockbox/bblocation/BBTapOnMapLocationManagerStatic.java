/*
 * Static facade over the tap-on-map manager singleton, for callers that hold no object reference.
 * initTapOnMapLocationManager stores the manager in a volatile field. Every other static method
 * first calls checkInstance, then either forwards to the manager or logs an error and returns a
 * default. The Array methods flatten location, heading, status and target into plain numeric
 * arrays, filling in zeros and UNKNOWN codes when there is no value. destroy tears the manager
 * down and clears the field, after which calls wait in checkInstance and return defaults until
 * init runs again.
 */
package com.zalvino.blockbox.bblocation;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.BBPosition;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProvider;
import com.zalvino.blockbox.bblocation.exception.BBMissingDummyPositionProviderException;

/**
* This class provides a way to access the singleton instance of the class
* BBTapOnMapLocationManager from a static context without the need to
* create an instance and pass it around. 
*/ 
public class BBTapOnMapLocationManagerStatic {
	protected final static String TAG = BBTapOnMapLocationManagerStatic.class.getSimpleName();

	
    // singleton pattern
    protected static volatile BBTapOnMapLocationManager instance;

    
    // check locationManager singleton instance
    private static void checkInstance() {
        // Waits up to 20 × 100 ms = 2 s for another thread to initialise the instance. An interrupt
        // ends the wait early and leaves the thread's interrupt flag set. Every accessor therefore may block that long before
        // falling back to its "instance is null" value.
        int count = 0;
        while (instance == null && count < 20) {
            count++;
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
	
	
	/**
	 * @return BBTapOnMapLocationManager singleton instance
	 */
	public static BBTapOnMapLocationManager initTapOnMapLocationManager(IBBDummyPositionProvider dummyPositionProvider) throws BBMissingDummyPositionProviderException {
		BBLog.debug(TAG, 10, "initTapOnMapLocationManager called");
		BBLog.debug(TAG, 10, "initGPSLocationManager called");
		// The field takes whatever the manager's own singleton returns, so repeated calls keep the
		// first manager and ignore a different provider.
		instance = BBTapOnMapLocationManager.initTapOnMapLocationManager(dummyPositionProvider);
		return instance;
	}
	
	public static IBBDummyPositionProvider getDummyPositionProvider() {
	    checkInstance();
	    if (instance != null) {
	        // A null result can mean either that there is no instance or that the instance has no
	        // provider.
	        return instance.getDummyPositionProvider();
	    }
	    else {
            BBLog.error(TAG, "instance is null");
            return null;
	    }
	}
	public static void setDummyPositionProvider(IBBDummyPositionProvider dummyPositionProvider) throws BBMissingDummyPositionProviderException {
	    checkInstance();
	    if (instance != null) {
	        // With an instance present, a null provider makes the manager throw the
	        // missing-provider exception, which propagates out of this method.
	        instance.setDummyPositionProvider(dummyPositionProvider);
	    }
        else {
            BBLog.error(TAG, "instance is null");
        }
	}
	public static boolean isInterpolatedWalkingEnabled() {
	    checkInstance();
	    if (instance != null) {
	        return instance.isInterpolatedWalkingEnabled();
	    }
        else {
            BBLog.error(TAG, "instance is null");
            return false;
        }

	}
    /**
     * @param interpolatedWalkingEnabled
     * Enabling this will make the location always start walking from 
     * previous position to current position at a defined speed (see setInterpolatedWalkingSpeed)
     */
    public static void setInterpolatedWalkingEnabled(boolean interpolatedWalkingEnabled) {
        checkInstance();
        if (instance != null) {
            instance.setInterpolatedWalkingEnabled(interpolatedWalkingEnabled);
        }
        else {
            BBLog.error(TAG, "instance is null");
        }
    }
    public static float getInterpolatedWalkingSpeed() {
        checkInstance();
        if (instance != null) {
            return instance.getInterpolatedWalkingSpeed();
        }
        else {
            BBLog.error(TAG, "instance is null");
            // With no instance this returns 0, which a caller cannot tell apart from a configured
            // speed of zero.
            return 0;
        }
    }
    public static void setInterpolatedWalkingSpeed(float interpolatedWalkingSpeed) {
        checkInstance();
        if (instance != null) {
            instance.setInterpolatedWalkingSpeed(interpolatedWalkingSpeed);
        }
        else {
            BBLog.error(TAG, "instance is null");
        }
    }
    public static BBPosition getNextInterpolatedWalkingPosition() {
        checkInstance();
        if (instance != null) {
            return instance.getNextInterpolatedWalkingPosition();
        }
        else {
            BBLog.error(TAG, "instance is null");
            return null;
        }
    }
    public static double[] getNextInterpolatedWalkingPositionArray() {
        checkInstance();
        BBPosition pos = null;
        if (instance != null) {
            pos = instance.getNextInterpolatedWalkingPosition();
        }
        else {
            BBLog.error(TAG, "instance is null");
        }
        double []array;
        if (pos != null) {
            // Longitude comes first, then latitude. With no instance or no target both entries are
            // 0.0, so a missing target reads as the point at longitude 0, latitude 0.
            array = new double []{pos.getLongitude(), pos.getLatitude()};
        }
        else {
            array = new double []{0.0, 0.0};
        }
        return array;
    }
	public static BBLocation getCurrentLocation() {
	    checkInstance();
	    if (instance != null) {
	        return instance.getCurrentLocation();
	    }
	    else {
	        BBLog.error(TAG, "instance is null");
	        return null;
	    }
	}
	public static double[] getCurrentLocationArray() {
	    checkInstance();
	    BBLocation loc = null;
	    if (instance != null) {
	        loc = instance.getCurrentLocation();
	    }
        else {
            BBLog.error(TAG, "instance is null");
        }
	    
        double []array;
        if (loc != null) {
            // Eight entries in a fixed order: longitude, latitude, altitude, speed, horizontal
            // accuracy, vertical accuracy, timestamp and location source, all returned as doubles.
            array =  new double [] {loc.getPosition().getLongitude(), 
                    loc.getPosition().getLatitude(), 
                    loc.getAltitude(), 
                    loc.getSpeed(), 
                    loc.getHorizontalAccuracy(), 
                    loc.getVerticalAccuracy(), 
                    loc.getTimestamp(), 
                    loc.getLocationSource()};

        }
        else {
            // The fallback keeps the same eight-entry layout so callers can index it the same way,
            // with the source slot set to UNKNOWN.
            array = new double []{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, BB_LOCATION_SOURCE.UNKNOWN};
        }
        return array;
	}
	public static BBHeading getCurrentHeading() {
	    checkInstance();
        if (instance != null) {
            return instance.getCurrentHeading();
        }
        else {
            BBLog.error(TAG, "instance is null");
            return null;
        }
	}
	public static double[] getCurrentHeadingArray() {
	    checkInstance();
        BBHeading heading = null;
        if (instance != null) {
            heading = instance.getCurrentHeading();
        }
        else {
            BBLog.error(TAG, "instance is null");
        }
        double[] array;
        if (heading != null) {
            // Five entries in a fixed order: true heading, magnetic heading, magnetic heading
            // accuracy, timestamp and location source.
            array = new double [] {heading.getTrueHeading(), 
                    heading.getMagneticHeading(), 
                    
                    heading.getMagneticHeadingAccuracy(), 
                    heading.getTimestamp(), 
                    heading.getLocationSource()};
        }
        else {
            // The fallback keeps the same five-entry layout, with the source slot set to UNKNOWN.
            array = new double [] {0.0, 0.0, 0.0, 0.0, BB_LOCATION_SOURCE.UNKNOWN};
        }
        return array;
	}
	public static BBLocationSourceStatus getCurrentStatus() {
	    checkInstance();
	    if (instance != null) {
	        return instance.getCurrentStatus();
	    }
	    else {
	        BBLog.error(TAG, "instance is null");
	        return null;
	    }
	}
	public static int[] getCurrentStatusArray() {
	    checkInstance();
	    BBLocationSourceStatus status = null;
	    if (instance != null) {
	        status = instance.getCurrentStatus();
	    }
        else {
            BBLog.error(TAG, "instance is null");
        }

	    int[] array;
	    if (status != null) {
	        // Two entries, the status code and then the location source; the fallback sets both to
	        // their UNKNOWN codes.
	        array = new int[] {status.getStatus(), status.getLocationSource()};
	    }
        else {
            array = new int[]{BB_LOCATION_SOURCE_STATUS.UNKNOWN, BB_LOCATION_SOURCE.UNKNOWN};
        }
        return array;
	}
	public static boolean isHeadingUpdatesStarted() {
	    checkInstance();
	    if (instance != null) {
	        return instance.isHeadingUpdatesStarted();
	    }
	    else {
	        BBLog.error(TAG, "instance is null");
	        return false;
	    }
	}
	public static void setHeadingUpdatesStarted(boolean headingUpdatesStarted) {
	    checkInstance();
        if (instance != null) {
            // Only flips the flag, unlike startUpdatingHeading, which also resumes a walk that
            // ended short of its target.
            instance.setHeadingUpdatesStarted(headingUpdatesStarted);
        }
        else {
            BBLog.error(TAG, "instance is null");
        }
	}

	public static int getLocationSource() {
	    checkInstance();
	    if (instance != null) {
	        return instance.getLocationSource();
	    }
        else {
            BBLog.error(TAG, "instance is null");
            return BB_LOCATION_SOURCE.UNKNOWN;
        }

	}
	
	public static void addLocationListener(IBBLocationListener listener) {
	    checkInstance();
        if (instance != null) {
            // With no instance the listener is dropped after logging, not held back for a later
            // init.
            instance.addLocationListener(listener);
        }
        else {
            BBLog.error(TAG, "instance is null");
        }
	}
	
	public static void removeLocationListener(IBBLocationListener listener) {
	    checkInstance();
        if (instance != null) {
            instance.removeLocationListener(listener);
        }
        else {
            BBLog.error(TAG, "instance is null");
        }
	}
	
	public static void startUpdatingLocation() {
	    checkInstance();
        if (instance != null) {
            // The manager sets its flag and may resume a walk that ended short of its target.
            instance.startUpdatingLocation();
        }
        else {
            BBLog.error(TAG, "instance is null");
        }
	}
	
	public static void stopUpdatingLocation() {
	    checkInstance();
        if (instance != null) {
            instance.stopUpdatingLocation();
        }
        else {
            BBLog.error(TAG, "instance is null");
        }
	}
	
	public static void startUpdatingHeading() {
	    checkInstance();
        if (instance != null) {
            instance.startUpdatingHeading();
        }
        else {
            BBLog.error(TAG, "instance is null");
        }
	}
	
	public static void stopUpdatingHeading() {
	    checkInstance();
        if (instance != null) {
            instance.stopUpdatingHeading();
        }
        else {
            BBLog.error(TAG, "instance is null");
        }
	}

	
	@Override
	public String toString() {
	    return "Tap On Map Location Manager";
	}
	
    public static void destroy() {
        // With no instance this still waits the full checkInstance period before logging.
        checkInstance();
        if (instance != null) {
            instance.destroy();
        }
        else {
            BBLog.error(TAG, "instance is null");
        }
        // The field is cleared even if it was already null. The manager's destroy also clears its
        // own singleton, so the next init builds a new manager instead of returning the old one.
        instance = null;
    }

}
