/*
 * Builds one location manager per requested source, keyed by source code, and registers itself as
 * the listener on each one. Start and stop calls fan out from here to every manager. Location,
 * heading and status callbacks come back through this class, which keeps the latest value and
 * re-posts each event to the main looper for its own listeners. The overall status is AVAILABLE
 * unless some non-optional source reports UNAVAILABLE. Two lock objects keep the manager map and
 * the listener list apart, and the main-thread delivery runnables hold the listener lock while
 * they iterate.
 */
package com.zalvino.blockbox.bblocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProvider;
import com.zalvino.blockbox.bblocation.exception.BBMissingDummyPositionProviderException;
import com.zalvino.blockbox.bblocation.exception.BBUnknowLocationSourceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sits between the managers and client listeners. The suppression keeps the HashMap keyed by
 * Integer rather than switching to a SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class BBLocationController implements IBBLocationListener {

	protected final static String TAG = BBLocationController.class.getSimpleName();
	
	/**
	 * One entry per source code. A later spec for the same source replaces the earlier entry when
	 * put into the map.
	 */
	protected HashMap<Integer, BBLocationManagerMapEntry> mLocationManagerMap = null;
	/**
	 * The latest values received from any manager. These stay null until the first callback, or
	 * the first getCurrentStatus call for the status.
	 */
	protected BBLocation mCurrentLocation;
	protected BBHeading mCurrentHeading;
	protected BBLocationSourceStatus mCurrentStatus;
	
	/**
	 * Guards the listener list. Add, remove, destroy and the main-thread delivery runnables all
	 * lock it.
	 */
	protected final Object mLocationListenerListSyncObj = new Object();
	protected List<IBBLocationListener> mLocationListenerList = null;

	/**
	 * Guards iteration and updates of the manager map.
	 */
	protected final Object mLocationManagerMapSyncObj = new Object();
	
	protected Context mApplicationContext = null;
	
	/**
	 * Gate flags: callbacks are stored regardless, but forwarded to listeners only while the
	 * matching flag is true.
	 */
	protected boolean mLocationUpdatesStarted;
	protected boolean mHeadingUpdatesStarted;
    
    /**
     * Static query of the system LocationManager, usable without creating a controller.
     */
    public static boolean isGpsEnabled(Context applicationContext) {
    	LocationManager locationManager = (LocationManager)applicationContext.getSystemService(Context.LOCATION_SERVICE);
    	return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    public static boolean isWlanLocationEnabled(Context applicationContext) {
        LocationManager locationManager = (LocationManager)applicationContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    
    /**
     * Each entry's status is seeded from its manager's own status, so getCurrentStatus is
     * meaningful before any callback arrives. If a spec has an unknown source, the exception from
     * createLocationManager aborts construction. An empty list yields an empty map, which reports
     * AVAILABLE.
     */
    protected BBLocationController(List<BBLocationSourceSpec> locationSourceSpecList, Context applicationContext) throws BBUnknowLocationSourceException, BBMissingDummyPositionProviderException {
    	
        HashMap<Integer, BBLocationManagerMapEntry> m = this.getLocationManagerMap();
        
        BBLocationManagerMapEntry mapEntry;
        IBBLocationManager locationManager;
        
		for (BBLocationSourceSpec locationSourceSpec : locationSourceSpecList) {
			mapEntry = BBLocationManagerMapEntry.initLocationManagerMapEntry();
			locationManager = createLocationManager(locationSourceSpec, this, applicationContext);
			mapEntry.setLocationManager(locationManager);
			mapEntry.setOptional(locationSourceSpec.mOptional);
			mapEntry.setDummyPositionProvider(locationSourceSpec.mDummyPositionProvider);
			mapEntry.setCurrentStatus(mapEntry.getLocationManager().getCurrentStatus());
			m.put(locationSourceSpec.mLocationSource, mapEntry); 
		}
    }
    public static BBLocationController initLocationController(List<BBLocationSourceSpec> locationSourceSpecList, Context applicationContext) throws BBUnknowLocationSourceException, BBMissingDummyPositionProviderException {
    	
    	// TextUtils.join uses each spec's toString to build the logged list.
    	BBLog.info(TAG, 3, "initializing location controller: spec list = " + TextUtils.join(", ", locationSourceSpecList));
    	
    	return new BBLocationController(locationSourceSpecList, applicationContext);
    }
    
    /**
     * GPS is optional and WLAN is required, so only WLAN's availability moves the overall status.
     * Construction failures are logged, and null is returned instead of a controller.
     */
    public static BBLocationController initDefaultLocationController(Context applicationContext) {
    	BBLog.debug(TAG, 10, "initDefaultLocationController called");
    	BBLocationController locationController = null;
    	
    	List<BBLocationSourceSpec> locationSourceSpecList = new ArrayList<BBLocationSourceSpec>();
    	
    	boolean optional;
    	BBLocationSourceSpec locationSourceSpec;
    	
		// GPS source
		optional = true;
		locationSourceSpec = BBLocationSourceSpec.initLocationSourceSpec(BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE, optional, null);
		locationSourceSpecList.add(locationSourceSpec);
		
		// WLAN source
		optional = false;
		locationSourceSpec = BBLocationSourceSpec.initLocationSourceSpec(BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE, optional, null);
		locationSourceSpecList.add(locationSourceSpec);
    	
        try {
			locationController = initLocationController(locationSourceSpecList, applicationContext);
		} catch (BBUnknowLocationSourceException e) {
			BBLog.error(TAG, "Unable to initialize location controller", e, true);
		} catch (BBMissingDummyPositionProviderException e) {
			BBLog.error(TAG, "Unable to initialize location controller", e, true);
		}
        
	    return locationController;
    }
    /**
     * The only source is optional, so the overall status computed by getCurrentStatus stays
     * AVAILABLE. Returns null if construction fails.
     */
    public static BBLocationController initDefaultTapOnMapLocationController(Context applicationContext, IBBDummyPositionProvider mapDummyPositionProvider) {
    	BBLog.debug(TAG, 10, "initDefaultTapOnMapLocationController called");
    	BBLocationController locationController = null;
    	
    	List<BBLocationSourceSpec> locationSourceSpecList = new ArrayList<BBLocationSourceSpec>();
	
    	boolean optional;
    	BBLocationSourceSpec locationSourceSpec; 
		// tap on map source
		optional = true;
		locationSourceSpec = BBLocationSourceSpec.initLocationSourceSpec(BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE, optional, mapDummyPositionProvider);
		locationSourceSpecList.add(locationSourceSpec);
    	
        try {
			locationController = initLocationController(locationSourceSpecList, applicationContext);
		} catch (BBUnknowLocationSourceException e) {
			BBLog.error(TAG, "Unable to initialize location controller", e, true);
		} catch (BBMissingDummyPositionProviderException e) {
			BBLog.error(TAG, "Unable to initialize location controller", e, true);
		}
        
	    return locationController;
    }
    
	/**
	 * Null until the first onLocationChanged callback.
	 */
	public BBLocation getCurrentLocation() {
		return mCurrentLocation;
	}
	protected void setCurrentLocation(BBLocation currentLocation) {
		mCurrentLocation = currentLocation;
	}
	
	public BBHeading getCurrentHeading() {
		return mCurrentHeading;
	}
	protected void setCurrentHeading(BBHeading currentHeading) {
		mCurrentHeading = currentHeading;
	}
	/**
	 * Starts at AVAILABLE and drops to UNAVAILABLE if any non-optional entry is UNAVAILABLE. Other
	 * status values never lower the result. Example: optional GPS UNAVAILABLE with required WLAN
	 * AVAILABLE gives AVAILABLE; if WLAN turns UNAVAILABLE, the result becomes UNAVAILABLE. Each
	 * call builds a new status object and stores it in mCurrentStatus.
	 */
	public BBLocationSourceStatus getCurrentStatus() {
		BBLog.debug(TAG, 10, "getCurrentStatus called");
		int newStatus = BB_LOCATION_SOURCE_STATUS.AVAILABLE;
		
		synchronized(mLocationManagerMapSyncObj) {
	
		    Iterator i = getLocationManagerMap().entrySet().iterator();
		    Map.Entry pairs;
		    
		    BBLocationManagerMapEntry locationManager;
		    BBLocationSourceStatus managerStatus;
		    
		    while (i.hasNext()) {
		    	pairs = (Map.Entry)(i.next());
		    	
		       	locationManager = (BBLocationManagerMapEntry)(pairs.getValue());
		    	
		       	managerStatus = locationManager.getCurrentStatus();
		       	BBLog.info(TAG, 5, "location controller: manager status: " + managerStatus.toString());
		       	
		       	// only non-optional sources affect the overall status
		       	if (!locationManager.mOptional) {
			    	if (managerStatus.mStatus == BB_LOCATION_SOURCE_STATUS.UNAVAILABLE) {
			    		newStatus = BB_LOCATION_SOURCE_STATUS.UNAVAILABLE;
			    	}
		       	}
		    }
		}
		mCurrentStatus = BBLocationSourceStatus.initLocationSourceStatus(newStatus, -1);
		
		BBLog.info(TAG, 5, "location controller status: " + mCurrentStatus.toString());
		
		return mCurrentStatus;
	}
	/**
	 * Created lazily. The live map is returned, so callers outside this class iterate it without
	 * the map lock.
	 */
	public HashMap<Integer, BBLocationManagerMapEntry> getLocationManagerMap() {
		if (mLocationManagerMap == null) {
			BBLog.debug(TAG, 5, "instantiating locationManagerMap");
			mLocationManagerMap = new HashMap<Integer, BBLocationManagerMapEntry>();
		}
		return mLocationManagerMap;
	}
	protected void setLocationManagerMap(HashMap<Integer, BBLocationManagerMapEntry> locationManagerMap) {
		mLocationManagerMap = locationManagerMap;
	}
	/**
	 * Created lazily on first use. Callers lock mLocationListenerListSyncObj around it.
	 */
	protected List<IBBLocationListener> getLocationListenerList() {
		if (mLocationListenerList == null) {
			BBLog.debug(TAG, 5, "instantiating locationListenerList");
			mLocationListenerList = new ArrayList<IBBLocationListener>();
		}
		return mLocationListenerList;
	}
	protected void setLocationListenerList(List<IBBLocationListener> locationListenerList) {
		mLocationListenerList = locationListenerList;
	}
	public boolean isLocationUpdatesStarted() {
		return mLocationUpdatesStarted;
	}
	protected void setLocationUpdatesStarted(boolean locationUpdatesStarted) {
		mLocationUpdatesStarted = locationUpdatesStarted;
	}
	public boolean isHeadingUpdatesStarted() {
		return mHeadingUpdatesStarted;
	}
	protected void setHeadingUpdatesStarted(boolean headingUpdatesStarted) {
		mHeadingUpdatesStarted = headingUpdatesStarted;
	}
	/**
	 * Each branch registers the controller on the new manager before returning it, which is how
	 * manager events reach this class. Only the tap-on-map manager receives the spec's dummy
	 * position provider. Any other source code is logged, then thrown as
	 * BBUnknowLocationSourceException.
	 */
	protected static IBBLocationManager createLocationManager(BBLocationSourceSpec locationSourceSpec, BBLocationController locationController, Context applicationContext) throws BBUnknowLocationSourceException, BBMissingDummyPositionProviderException {
		BBLog.debug(TAG, 10, "createLocationManager called");
    	
		IBBLocationManager locationManager = null;
		
		if (locationSourceSpec.mLocationSource == BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE) {
			BBLog.info(TAG, 3, "creating GPS location manager");
			locationManager = BBGPSLocationManager.initGPSLocationManager(applicationContext);
			locationManager.addLocationListener(locationController);
		} else if (locationSourceSpec.mLocationSource == BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE) {
			BBLog.info(TAG, 3, "creating WLAN location manager");
			locationManager = BBWLANLocationManager.initWLANLocationManager(applicationContext);
			locationManager.addLocationListener(locationController);
		} else if (locationSourceSpec.mLocationSource == BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE) {
			BBLog.info(TAG, 3, "creating Tap on Map location manager");
			locationManager = BBTapOnMapLocationManager.initTapOnMapLocationManager(locationSourceSpec.mDummyPositionProvider);
			locationManager.addLocationListener(locationController);
		} else {
			BBLog.error(TAG, "Unknown location source: " + locationSourceSpec.mLocationSource);
			throw new BBUnknowLocationSourceException("Unknown location source: " + locationSourceSpec.mLocationSource);
		}
		
		return locationManager;
	}
	/**
	 * Duplicates are not checked, so a listener added twice receives each event twice.
	 */
	public void addLocationListener(IBBLocationListener locationListener) {
		BBLog.debug(TAG, 10, "addLocationListener called");
		synchronized(mLocationListenerListSyncObj) {
			BBLog.debug(TAG, 3, "adding location listener");
			List<IBBLocationListener> locationListeners = getLocationListenerList();
			locationListeners.add(locationListener);
		}
	}
	/**
	 * List.remove(Object) drops only the first matching occurrence.
	 */
	public void removeLocationListener(IBBLocationListener locationListener) {
		BBLog.debug(TAG, 10, "removeLocationListener called");
		synchronized(mLocationListenerListSyncObj) {
			BBLog.debug(TAG, 3, "removing location listener");
			List<IBBLocationListener> locationListeners = getLocationListenerList();
			locationListeners.remove(locationListener);
		}
	}
	/**
	 * The flag is set before the managers start, so a fix that arrives while they are starting is
	 * already forwarded.
	 */
	public void startUpdatingLocation() {
		BBLog.debug(TAG, 10, "startUpdatingLocation called");
		mLocationUpdatesStarted = true;
		
		synchronized(mLocationManagerMapSyncObj) { 
			BBLog.info(TAG, 3, "starting location updates");
			HashMap<Integer, BBLocationManagerMapEntry> locationManagerMap = getLocationManagerMap();
		    Iterator i = locationManagerMap.entrySet().iterator();
		    Map.Entry pairs;
		    IBBLocationManager locationManager;
		    while (i.hasNext()) {
		    	pairs = (Map.Entry)(i.next());
		    	locationManager = ((BBLocationManagerMapEntry)(pairs.getValue())).getLocationManager();
		    	locationManager.startUpdatingLocation();
		    }
		}
	}
	/**
	 * The flag is cleared first, so later fixes are still stored but no longer forwarded.
	 * Runnables already posted to the main looper still run.
	 */
	public void stopUpdatingLocation() {
		BBLog.debug(TAG, 10, "stopUpdatingLocation called");
		mLocationUpdatesStarted = false;
		
		synchronized(mLocationManagerMapSyncObj) { 
			BBLog.info(TAG, 3, "stopping location updates");
			HashMap<Integer, BBLocationManagerMapEntry> locationManagerMap = getLocationManagerMap();
		    Iterator i = locationManagerMap.entrySet().iterator();
		    Map.Entry pairs;
		    IBBLocationManager locationManager;
		    while (i.hasNext()) {
		    	pairs = (Map.Entry)(i.next());
		    	locationManager = ((BBLocationManagerMapEntry)(pairs.getValue())).getLocationManager();
		    	locationManager.stopUpdatingLocation();
		    }
		}
	}
	/**
	 * Same fan-out as startUpdatingLocation, gated by mHeadingUpdatesStarted.
	 */
	public void startUpdatingHeading() {
		BBLog.debug(TAG, 10, "startUpdatingHeading called");
		mHeadingUpdatesStarted = true;
		
		synchronized(mLocationManagerMapSyncObj) { 
			BBLog.info(TAG, 3, "starting heading updates");
			HashMap<Integer, BBLocationManagerMapEntry> locationManagerMap = getLocationManagerMap();
		    Iterator i = locationManagerMap.entrySet().iterator();
		    Map.Entry pairs;
		    IBBLocationManager locationManager;
		    while (i.hasNext()) {
		    	pairs = (Map.Entry)(i.next());
		    	locationManager = ((BBLocationManagerMapEntry)(pairs.getValue())).getLocationManager();
		    	locationManager.startUpdatingHeading();
		    }
		}
	}
	public void stopUpdatingHeading() {
		BBLog.debug(TAG, 10, "stopUpdatingHeading called");
		mHeadingUpdatesStarted = false;
		
		synchronized(mLocationManagerMapSyncObj) {
			BBLog.info(TAG, 3, "stopping heading updates");
			HashMap<Integer, BBLocationManagerMapEntry> locationManagerMap = getLocationManagerMap();
		    Iterator i = locationManagerMap.entrySet().iterator();
		    Map.Entry pairs;
		    IBBLocationManager locationManager;
		    while (i.hasNext()) {
		    	pairs = (Map.Entry)(i.next());
		    	locationManager = ((BBLocationManagerMapEntry)(pairs.getValue())).getLocationManager();
		    	locationManager.stopUpdatingHeading();
		    }
		}
	}
	/**
	 * Order: stop both update kinds, clear the listeners, then destroy each manager and empty the
	 * map. Afterwards the map exists but is empty, so later start calls reach no manager.
	 */
	public void destroy() {
		stopUpdatingHeading();
		stopUpdatingLocation();
		synchronized(mLocationListenerListSyncObj) { 
			List<IBBLocationListener> locationListeners = getLocationListenerList();
			locationListeners.clear();
			locationListeners = null;
		}
		synchronized(mLocationManagerMapSyncObj) { 
			BBLog.info(TAG, 3, "starting heading updates");
			HashMap<Integer, BBLocationManagerMapEntry> locationManagerMap = getLocationManagerMap();
		    Iterator i = locationManagerMap.entrySet().iterator();
		    Map.Entry pairs;
		    IBBLocationManager locationManager;
		    while (i.hasNext()) {
		    	pairs = (Map.Entry)(i.next());
		    	locationManager = ((BBLocationManagerMapEntry)(pairs.getValue())).getLocationManager();
		    	locationManager.destroy();
		    }
		    locationManagerMap.clear();
		    locationManagerMap = null;
		}
	}
	
	// implementation of IBBLocationListener
	@Override
	public void onLocationChanged(final BBLocation currentLocation) {
		
		// The location is stored even while updates are stopped, so getCurrentLocation always
		// reflects the newest fix.
		BBLog.debug(TAG, 10, "onLocationChanged called");
		
		setCurrentLocation(currentLocation);
		
		// Delivery is posted to the main looper, so listeners run on the main thread whichever
		// thread the manager called from. The parameter is final so the runnable can capture it.
		if (mLocationUpdatesStarted) {
			Handler mainHandler = new Handler(Looper.getMainLooper()); 
			mainHandler.post(new Runnable() { 
			     @Override 
			     public void run() { 
			     	synchronized(mLocationListenerListSyncObj) {
			     		// The main-thread runnable holds the listener lock while iterating, so
			     		// add, remove and destroy on other threads wait until delivery finishes.
			     		BBLog.info(TAG, 10, "location changed: " + currentLocation.getPosition().toString());
					     List<IBBLocationListener> locationListeners = getLocationListenerList();
						 Iterator<IBBLocationListener> i = locationListeners.iterator();
						 IBBLocationListener listener;
						 while (i.hasNext()) {
						       	listener = i.next();
						       	listener.onLocationChanged(currentLocation);
						 }
				     }
			     }
			});
		}
	}
	@Override
	public void onHeadingChanged(final BBHeading currentHeading) {
		// Mirrors onLocationChanged: the heading is always stored, and forwarded on the main
		// thread only while heading updates are started.
		BBLog.debug(TAG, 10, "onHeadingChanged called");
		
		setCurrentHeading(currentHeading);
		
		if (mHeadingUpdatesStarted) {
			Handler mainHandler = new Handler(Looper.getMainLooper()); 
			mainHandler.post(new Runnable() { 
				@Override 
				public void run() { 
					synchronized(mLocationListenerListSyncObj) {
						BBLog.info(TAG, 10, "heading changed: " + currentHeading.toString());
						List<IBBLocationListener> locationListeners = getLocationListenerList();
						Iterator<IBBLocationListener> i = locationListeners.iterator();
						IBBLocationListener listener;
						while (i.hasNext()) {
						   	listener = i.next();
						   	listener.onHeadingChanged(currentHeading);
						}
					}
				}
			});
		}
	}
	@Override
	public void onStatusChanged(BBLocationSourceStatus locationSourceStatus) {
		BBLog.debug(TAG, 10, "onHeadingChanged called");
		
		// A copy of the aggregate before the change serves as the baseline for the comparison
		// below.
		BBLocationSourceStatus oldCurrentStatus = getCurrentStatus().copy();
		
		synchronized(mLocationManagerMapSyncObj) {
			
			HashMap<Integer, BBLocationManagerMapEntry> m = getLocationManagerMap();
			// A status for a source with no map entry is ignored and leaves the aggregate
			// unchanged.
			BBLocationManagerMapEntry mapEntry = m.get(locationSourceStatus.mLocationSource);
			if (mapEntry != null) {
				mapEntry.setCurrentStatus(locationSourceStatus); 
			}
		}
		
		// Recomputes the aggregate from all entries, including the one just updated.
		final BBLocationSourceStatus newCurrentStatus = getCurrentStatus();
		
		// Listeners hear only when the aggregate flips, and they receive the aggregate, not the
		// per-source status. For example, optional GPS turning UNAVAILABLE leaves AVAILABLE, so
		// nothing is posted. This path is not gated by the update flags.
		if (oldCurrentStatus.mStatus != newCurrentStatus.mStatus) {
			BBLog.info(TAG, 5, "status changed: " + newCurrentStatus.toString());
			
			Handler mainHandler = new Handler(Looper.getMainLooper()); 
			mainHandler.post(new Runnable() { 
				@Override 
			    public void run() { 
		
					// Same main-thread delivery under the listener lock as location and heading
					// events.
					synchronized(mLocationListenerListSyncObj) {
			     		List<IBBLocationListener> locationListeners = getLocationListenerList();
						Iterator<IBBLocationListener> i = locationListeners.iterator();
						IBBLocationListener listener;
						while (i.hasNext()) {
							listener = i.next();
							listener.onStatusChanged(newCurrentStatus);
						}
					}
		     		
				}
			});
		}
	}
}
