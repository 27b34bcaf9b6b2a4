/*
 * Wraps the Android GPS provider as one shared source that passes fixes, headings and provider
 * status on to registered listeners. initGPSLocationManager creates the instance once, and the
 * constructor records whether GPS is enabled as the first status. Location and heading updates
 * each have their own flag but share one provider subscription. Whichever start call comes first
 * spawns a thread that prepares a looper, subscribes this object and loops. The subscription is
 * dropped only when both flags are off. Each incoming fix is turned into a location and, when it
 * has a bearing, a heading, and the listener list is only iterated under its own lock.
 */
package com.zalvino.blockbox.bblocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.BBPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the platform LocationListener too, so the provider calls back into this same object once
 * requestLocationUpdates has been made from the update thread.
 */
public class BBGPSLocationManager implements IBBLocationManager, LocationListener {
	
	protected static final String TAG = BBGPSLocationManager.class.getSimpleName();
	/**
	 * Zero minimum time and zero minimum distance ask the provider for every fix it produces, with
	 * no throttling.
	 */
	protected static final int LOCATION_MIN_TIME_REQUEST = 0;
	protected static final int LOCATION_DIST_REQUEST = 0; // meters
	
	/**
	 * Set by initGPSLocationManager and cleared by destroy, so the next init call after destroy
	 * builds a fresh manager.
	 */
	protected static BBGPSLocationManager mInstance = null;
	/**
	 * Created lazily by getLocationListenerList; every add, remove and iteration in this class
	 * holds mLocationListenerListSyncObj.
	 */
	protected List<IBBLocationListener> mLocationListenerList;
	protected BBLocation mCurrentLocation;
	protected BBHeading mCurrentHeading;
	protected BBLocationSourceStatus mCurrentStatus;
	protected final Object mLocationListenerListSyncObj = new Object();
	protected volatile boolean mLocationUpdatesStarted;
	protected volatile boolean mHeadingUpdatesStarted;
	/**
	 * Means a provider subscription has been requested; the start and stop methods check and
	 * change it under the instance monitor, while the two per-kind flags above are set outside it.
	 */
	protected volatile boolean mUpdatesStarted;
	
	protected Context mApplicationContext; 
	protected LocationManager mLocationManager;
	/**
	 * Bound to the looper of the update thread; non-null means a subscription thread is running,
	 * and stop and destroy quit its looper through it.
	 */
	private Handler mHandler = null;
	
	protected BBGPSLocationManager(Context applicationContext) {
		mApplicationContext = applicationContext;
		mLocationManager = (LocationManager)mApplicationContext.getSystemService(Context.LOCATION_SERVICE);		
		// Only the enabled state at construction is captured here; later changes arrive through
		// onProviderEnabled, onProviderDisabled and onStatusChanged.
		boolean enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if( ! enabled) {
			mCurrentStatus = BBLocationSourceStatus.initLocationSourceStatus(BB_LOCATION_SOURCE_STATUS.UNAVAILABLE, BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE);
		}
		else {
			mCurrentStatus = BBLocationSourceStatus.initLocationSourceStatus(BB_LOCATION_SOURCE_STATUS.AVAILABLE, BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE);
		}
	}
	
	/**
	 * Once an instance exists it is returned as is, and the context passed on later calls is
	 * ignored.
	 */
	public static BBGPSLocationManager initGPSLocationManager(Context applicationContext) {
		if(mInstance == null) {
			mInstance = new BBGPSLocationManager(applicationContext);
		}
		return mInstance;
	}
	
	protected List<IBBLocationListener> getLocationListenerList() {
		if(mLocationListenerList == null) {
			mLocationListenerList = new ArrayList<IBBLocationListener>();
		}
		return mLocationListenerList;
	}
	protected void setLocationListenerList(List<IBBLocationListener> locationListenerList) {
		mLocationListenerList = locationListenerList;
	}
	@Override
	public BBLocation getCurrentLocation() {
		return mCurrentLocation;
	}
	protected void setCurrentLocation(BBLocation currentLocation) {
		mCurrentLocation = currentLocation;
	}
	@Override
	public BBHeading getCurrentHeading() {
		return mCurrentHeading;
	}
	protected void setCurrentHeading(BBHeading currentHeading) {
		mCurrentHeading = currentHeading;
	}
	@Override
	public BBLocationSourceStatus getCurrentStatus() {
		return mCurrentStatus;
	}
	protected void setCurrentStatus(BBLocationSourceStatus currentStatus) {
		mCurrentStatus = currentStatus;
	}
	protected boolean isLocationUpdatesStarted() {
		return mLocationUpdatesStarted;
	}
	protected void setLocationUpdatesStarted(boolean locationUpdatesStarted) {
		mLocationUpdatesStarted = locationUpdatesStarted;
	}
	protected boolean isHeadingUpdatesStarted() {
		return mHeadingUpdatesStarted;
	}
	protected void setHeadingUpdatesStarted(boolean headingUpdatesStarted) {
		mHeadingUpdatesStarted = headingUpdatesStarted;
	}
	protected Context getApplicationContext() {
		return mApplicationContext;
	}
	protected void setApplicationContext(Context applicationContext) {
		mApplicationContext = applicationContext;
	}
	protected boolean isUpdatesStarted() {
		return mUpdatesStarted;
	}
	protected void setUpdatesStarted(boolean updatesStarted) {
		mUpdatesStarted = updatesStarted;
	}
	protected LocationManager getLocationManager() {
		return mLocationManager;
	}
	protected void setLocationManager(LocationManager locationManager) {
		mLocationManager = locationManager;
	}
	@Override
	public int getLocationSource() {
		return BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE;
	}
	@Override
	public void addLocationListener(IBBLocationListener listener) {
		// Duplicates are not filtered, so a listener added twice is notified twice per event, and
		// each remove call drops one occurrence.
		synchronized (mLocationListenerListSyncObj) {
			BBLog.debug(TAG, 3, "adding location listener");
			List<IBBLocationListener> listenerList = getLocationListenerList();
			listenerList.add(listener);
		}
	}
	@Override
	public void removeLocationListener(IBBLocationListener listener) {
		synchronized (mLocationListenerListSyncObj) {
			BBLog.debug(TAG, 3, "removing location listener");
			List<IBBLocationListener> listenerList = getLocationListenerList();
			listenerList.remove(listener);
		}
	}
	@Override
	public void startUpdatingLocation() {
		// The flag is set first so that, once the update thread runs, onLocationChanged forwards
		// locations to listeners.
		setLocationUpdatesStarted(true);
		// Replays the provider's cached fix at once so listeners get a position without waiting
		// for the first live update; vertical accuracy is stored as 0.0 here.
		Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(loc != null) {
			setCurrentLocation(
				BBLocation.initLocation(
					BBPosition.initPosition(loc.getLongitude(), loc.getLatitude()), 
					loc.getAltitude(), 
					loc.getSpeed(), 
					loc.getAccuracy(), 
					0.0,
					loc.getTime(),
					BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE
				)
			);
			// Bearing serves as both true and magnetic heading, with accuracy 0. Without a bearing
			// the previous heading is kept.
			if(loc.hasBearing()) {
				mCurrentHeading = BBHeading.initHeading(loc.getBearing(), loc.getBearing(), 0, loc.getTime(), BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE);
			}
			// Only onLocationChanged is sent here; the heading stored just above is not pushed to
			// listeners by this method.
			synchronized (mLocationListenerListSyncObj) {
				List<IBBLocationListener> listenerList = getLocationListenerList();				
				for(IBBLocationListener l : listenerList) {
					l.onLocationChanged(getCurrentLocation());
				}
			}		
		}
		// The instance monitor makes the check and set of mUpdatesStarted one step, so among
		// concurrent location and heading starts only the first spawns a thread until a stop
		// clears the flag.
		synchronized (this) {
			if( ! isUpdatesStarted()) {
				BBLog.info(TAG, 3, "starting location/heading updates");
				setUpdatesStarted(true);			
			
				// updates are delivered on this thread's own looper
				Thread startThread = new Thread("BBGPSLocationManager") {
					@Override
					public void run() {
						// The looper must be prepared before the Handler is created and before
						// requestLocationUpdates, which, given no looper argument, delivers
						// callbacks on the calling thread's looper.
						Looper.prepare();
						synchronized (BBGPSLocationManager.this) {
							// Nothing to do if updates were stopped meanwhile or another thread already
							// subscribed.
							if( ! isUpdatesStarted() || mHandler != null)
								return;
							// Kept so stop and destroy can quit this looper.
							mHandler = new Handler();
							mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MIN_TIME_REQUEST, LOCATION_DIST_REQUEST, BBGPSLocationManager.this);
						}
						// Blocks, dispatching provider callbacks, until a stop or destroy quits
						// the looper; the log line below runs only after that.
						Looper.loop();
						BBLog.debug(TAG, 10, "location update requested");
					};
				};
				startThread.start();
			}
		}
	}
	@Override
	public void stopUpdatingLocation() {
		setLocationUpdatesStarted(false);
		synchronized (this) {
			// The shared subscription ends only when both flags are off. With heading still on,
			// this call only clears the location flag, and onLocationChanged stops forwarding
			// locations.
			if(isUpdatesStarted() && ! isHeadingUpdatesStarted()) {
				BBLog.info(TAG, 3, "stopping location/heading updates");
				mLocationManager.removeUpdates(this);
				setUpdatesStarted(false);
				// Quitting the looper lets Looper.loop return on the update thread so that thread
				// ends.
				if(mHandler != null)
					mHandler.getLooper().quit();
				mHandler = null;
			}
		}
	}
	@Override
	public void startUpdatingHeading() {
		setHeadingUpdatesStarted(true);
		// Same replay as in startUpdatingLocation, except that vertical accuracy takes the
		// horizontal accuracy value and only a heading, never a location, is sent to listeners.
		Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(loc != null) {
			setCurrentLocation(
				BBLocation.initLocation(
					BBPosition.initPosition(loc.getLongitude(), loc.getLatitude()), 
					loc.getAltitude(), 
					loc.getSpeed(), 
					loc.getAccuracy(), 
					loc.getAccuracy(),
					loc.getTime(),
					BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE
				)
			);
			// A fix without bearing has no heading to send.
			if(loc.hasBearing()) {
				setCurrentHeading(BBHeading.initHeading(loc.getBearing(), loc.getBearing(), 0, loc.getTime(), BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE));
				synchronized (mLocationListenerListSyncObj) {
					List<IBBLocationListener> listenerList = getLocationListenerList();				
					for(IBBLocationListener l : listenerList) {
						l.onHeadingChanged(getCurrentHeading());
					}
				}		
			}
		}
		synchronized (this) {
			if( ! isUpdatesStarted()) {
				BBLog.info(TAG, 3, "starting location/heading updates");
				setUpdatesStarted(true);		
			
				// updates are delivered on this thread's own looper
				Thread startThread = new Thread("BBGPSLocationManager") {
					@Override
					public void run() {
						Looper.prepare();

						synchronized (BBGPSLocationManager.this) {
							if( ! isUpdatesStarted() || mHandler != null)
								return;
							mHandler = new Handler();
							mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MIN_TIME_REQUEST, LOCATION_DIST_REQUEST, BBGPSLocationManager.this);
						}
						Looper.loop();
						BBLog.debug(TAG, 10, "location update requested");
					};
				};
				// Unlike the thread from startUpdatingLocation, this one runs at maximum priority.
				startThread.setPriority(Thread.MAX_PRIORITY);
				startThread.start();
			}
		}
	}
	@Override
	public void stopUpdatingHeading() {
		setHeadingUpdatesStarted(false);
		synchronized (this) {
			// Mirror of stopUpdatingLocation: while location updates are still wanted, only the
			// heading flag is cleared and the provider keeps delivering fixes.
			if(isUpdatesStarted() && ! isLocationUpdatesStarted()) {
				BBLog.info(TAG, 3, "stopping location/heading updates");
				mLocationManager.removeUpdates(this);
				setUpdatesStarted(false);
				if(mHandler != null)
					mHandler.getLooper().quit();
				mHandler = null;
			}
		}
	}
	/*******************************************************/
	/********* LocationListener *************/
	/***************************************/	
	@Override
	public void onLocationChanged(Location location) {
		// Location and heading are both stored whatever updates are on; the flags only decide what
		// listeners are told.
		if(location != null) {
			setCurrentLocation(
				BBLocation.initLocation(
					BBPosition.initPosition(location.getLongitude(), location.getLatitude()), 
					location.getAltitude(), 
					location.getSpeed(), 
					location.getAccuracy(), 
					location.getAccuracy(),
					location.getTime(),
					BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE
				)
			);
			if(location.hasBearing()) {
				setCurrentHeading(BBHeading.initHeading(location.getBearing(), location.getBearing(), 0, location.getTime(), BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE));
			}
			synchronized (mLocationListenerListSyncObj) {
				List<IBBLocationListener> listenerList = getLocationListenerList();				
				for(IBBLocationListener l : listenerList) {
					// For each listener the heading goes before the location, and a fix without a
					// bearing sends no heading. Example: heading on, location off, bearing 90
					// gives each listener one onHeadingChanged with true and magnetic heading 90,
					// and nothing else.
					if(isHeadingUpdatesStarted() && location.hasBearing()) {
						l.onHeadingChanged(getCurrentHeading());
					}
					if(isLocationUpdatesStarted()) {			
						l.onLocationChanged(getCurrentLocation());
					}
				}	
			}							
		}
	}	
	@Override
	public void onProviderDisabled(String provider) {
		BBLog.info(TAG, 3, "provider " + provider + " disabled");
		// Disabling always notifies listeners, with no comparison to the old status, but leaves
		// the subscription and flags untouched.
		setCurrentStatus(BBLocationSourceStatus.initLocationSourceStatus(BB_LOCATION_SOURCE_STATUS.UNAVAILABLE, BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE));
		synchronized (mLocationListenerListSyncObj) {
			List<IBBLocationListener> listenerList = getLocationListenerList();				
			for(IBBLocationListener l : listenerList) {
				l.onStatusChanged(getCurrentStatus());
			}
		}
	}
	@Override
	public void onProviderEnabled(String provider) {
		BBLog.info(TAG, 3, "provider " + provider + " enabled");
		setCurrentStatus(BBLocationSourceStatus.initLocationSourceStatus(BB_LOCATION_SOURCE_STATUS.AVAILABLE, BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE));
		synchronized (mLocationListenerListSyncObj) {
			List<IBBLocationListener> listenerList = getLocationListenerList();				
			for(IBBLocationListener l : listenerList) {
				l.onStatusChanged(getCurrentStatus());
			}
		}
		// Running the start methods again replays the last known fix to listeners; a new thread is
		// spawned only if mUpdatesStarted is off.
		if(isLocationUpdatesStarted()) 
			startUpdatingLocation();
		if(isHeadingUpdatesStarted()) 
			startUpdatingHeading();
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// The old status is copied before setCurrentStatus replaces it, so the comparison below
		// sees the earlier value.
		BBLocationSourceStatus oldCurrentStatus = getCurrentStatus().copy();
		// Any provider status other than AVAILABLE, including a temporary outage, becomes
		// UNAVAILABLE.
		int stat = BB_LOCATION_SOURCE_STATUS.UNAVAILABLE;
		if(status == LocationProvider.AVAILABLE) {
			stat = BB_LOCATION_SOURCE_STATUS.AVAILABLE; 
		}
		setCurrentStatus(BBLocationSourceStatus.initLocationSourceStatus(stat, BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE));			
		BBLocationSourceStatus newCurrentStatus = getCurrentStatus();
		// Listeners hear only changes, so a repeated AVAILABLE report does nothing at all, not
		// even a restart.
		if(oldCurrentStatus.mStatus != newCurrentStatus.mStatus) {
			synchronized (mLocationListenerListSyncObj) {
				List<IBBLocationListener> listenerList = getLocationListenerList();				
				for(IBBLocationListener l : listenerList) {
					l.onStatusChanged(getCurrentStatus());
				}	
			}
			// On a switch to AVAILABLE, the same replay and restart as in onProviderEnabled runs
			// for each kind of update still wanted.
			if(newCurrentStatus.mStatus.intValue() == BB_LOCATION_SOURCE_STATUS.AVAILABLE) {
				if(isLocationUpdatesStarted()) 
					startUpdatingLocation();
				if(isHeadingUpdatesStarted()) 
					startUpdatingHeading();
			}
		}	
	}
	/********* LocationListener *************/
	/****************************************/

	@Override
	public String toString() {
		return "GPS Location Manager";
	}
	
	@Override
	public void destroy() {
		// Heading is stopped first, which leaves the subscription up if location is still on. The
		// following stopUpdatingLocation then sees heading off and removes updates, so after both
		// calls no subscription remains, whatever was on.
		stopUpdatingHeading();
		stopUpdatingLocation();
		setLocationUpdatesStarted(false);
		setHeadingUpdatesStarted(false);
		setUpdatesStarted(false);
		// The listener list is emptied under its lock, so no listener registered before destroy is
		// told of later events.
		synchronized (mLocationListenerListSyncObj) {
			List<IBBLocationListener> listenerList = getLocationListenerList();
			listenerList.clear();
			listenerList = null;
		}
		setLocationManager(null);
		
		// kill the loop
		if(mHandler != null)
		    mHandler.getLooper().quit();

		// Clearing the shared instance makes the next initGPSLocationManager build a new manager
		// instead of returning this one.
		mInstance = null;
	}
}
