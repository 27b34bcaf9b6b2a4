/*
 * Supplies positions from Android's network location provider to IBBLocationListener subscribers
 * through a lazily created singleton. Callers get the instance from initWLANLocationManager,
 * register listeners, then call startUpdatingLocation or startUpdatingHeading. Either start call
 * sends the last known fix at once and, if no subscription exists yet, starts a thread whose
 * looper receives the provider callbacks. Those callbacks turn each android Location into a
 * BBLocation and a BBHeading, store them as the current values and pass them to listeners under
 * mLocationListenerListSyncObj. Both kinds of request share one subscription, which is removed
 * only when both are off; destroy tears everything down and drops the singleton.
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

public class BBWLANLocationManager implements IBBLocationManager, LocationListener {

	
	protected static final String TAG = BBWLANLocationManager.class.getSimpleName();
	
	/**
	 * Singleton slot, filled by initWLANLocationManager and cleared by destroy, so the next init
	 * builds a fresh manager.
	 */
	protected static BBWLANLocationManager mInstance = null;
	
	/**
	 * Created on first use by getLocationListenerList; add, remove and every notification loop
	 * work on it under mLocationListenerListSyncObj, so the looper thread's iteration does not
	 * race a caller changing the list.
	 */
	protected List<IBBLocationListener> mLocationListenerList;
	protected final Object mLocationListenerListSyncObj = new Object();
	
	/**
	 * Null until a first fix is converted; the getters pass that null through.
	 */
	protected BBLocation mCurrentLocation;
	/**
	 * Keeps its previous value when a fix carries no bearing.
	 */
	protected BBHeading mCurrentHeading;
	
	protected BBLocationSourceStatus mCurrentStatus;
	
	/**
	 * Location and heading requests are tracked separately, but both are served by one provider
	 * subscription.
	 */
	protected boolean mLocationUpdatesStarted;
	protected boolean mHeadingUpdatesStarted;
	
	protected Context mApplicationContext;
	
	/**
	 * True from the moment a start method decides to spawn the looper thread until a stop or
	 * destroy removes the updates; read and written under synchronized(this).
	 */
	protected boolean mUpdatesStarted;
	
	protected LocationManager mLocationManager;
	
	/**
	 * A zero interval and a zero distance ask the provider for every fix it produces.
	 */
	protected static final int LOCATION_MIN_TIME_REQUEST = 0; /* 0 milliseconds*/
	protected static final int LOCATION_DIST_REQUEST = 0; /* 0 meters*/
	
	/**
	 * Bound to the looper thread's Looper; stop and destroy quit that looper through it, which
	 * ends the thread's loop.
	 */
	private Handler mHandler = null;
	
	/**
	 * The initial status reflects only whether the network provider is enabled at construction;
	 * later provider callbacks replace it.
	 */
	protected BBWLANLocationManager(Context applicationContext){
		BBLog.debug(TAG, 10, "BBWLANLocationManager called");
		mApplicationContext = applicationContext;
		mLocationManager = (LocationManager) mApplicationContext.getSystemService(Context.LOCATION_SERVICE);
		boolean isNetworkProviderEnabled =  mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!isNetworkProviderEnabled){
			mCurrentStatus = BBLocationSourceStatus.initLocationSourceStatus(BB_LOCATION_SOURCE_STATUS.UNAVAILABLE, BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE);
		}
		else{
			mCurrentStatus = BBLocationSourceStatus.initLocationSourceStatus(BB_LOCATION_SOURCE_STATUS.AVAILABLE, BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE);
		}
	}

	/**
	 * When an instance already exists it is returned as is, so the context passed on later calls
	 * is ignored.
	 */
	public static BBWLANLocationManager initWLANLocationManager(Context applicationContext){
		BBLog.debug(TAG, 10, "initWLANLocationManager called");
		if (mInstance == null){
			mInstance = new BBWLANLocationManager(applicationContext);
		}
		return mInstance;
	}

	
	/**
	 * Callers hold mLocationListenerListSyncObj; the null check lets the first add, remove or
	 * notification create the list.
	 */
	protected List<IBBLocationListener> getLocationListenerList() {
		if (mLocationListenerList == null){
			BBLog.debug(TAG, 5, "instantiating locationListenerList");
			mLocationListenerList = new ArrayList<IBBLocationListener>();
		}
		return mLocationListenerList;
	}


	protected void setLocationListenerList(List<IBBLocationListener> locationListenerList) {
		this.mLocationListenerList = locationListenerList;
	}


	@Override
	public BBLocation getCurrentLocation() {
		return mCurrentLocation;
	}


	protected void setCurrentLocation(BBLocation currentLocation) {
		this.mCurrentLocation = currentLocation;
	}


	@Override
	public BBHeading getCurrentHeading() {
		return mCurrentHeading;
	}


	protected void setCurrentHeading(BBHeading currentHeading) {
		this.mCurrentHeading = currentHeading;
	}


	@Override
	public BBLocationSourceStatus getCurrentStatus() {
		return mCurrentStatus;
	}


	protected void setCurrentStatus(BBLocationSourceStatus currentStatus) {
		this.mCurrentStatus = currentStatus;
	}


	protected boolean isLocationUpdatesStarted() {
		return mLocationUpdatesStarted;
	}


	protected void setLocationUpdatesStarted(boolean locationUpdatesStarted) {
		this.mLocationUpdatesStarted = locationUpdatesStarted;
	}


	protected boolean isHeadingUpdatesStarted() {
		return mHeadingUpdatesStarted;
	}


	protected void setHeadingUpdatesStarted(boolean headingUpdatesStarted) {
		this.mHeadingUpdatesStarted = headingUpdatesStarted;
	}


	protected Context getApplicationContext() {
		return mApplicationContext;
	}


	protected void setApplicationContext(Context applicationContext) {
		this.mApplicationContext = applicationContext;
	}

	protected boolean isUpdatesStarted() {
		return mUpdatesStarted;
	}


	protected void setUpdatesStarted(boolean updatesStarted) {
		this.mUpdatesStarted = updatesStarted;
	}


	protected LocationManager getLocationManager() {
		return mLocationManager;
	}


	protected void setLocationManager(LocationManager locationManager) {
		this.mLocationManager = locationManager;
	}


	@Override
	public int getLocationSource() {
		return BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE;
	}

	@Override
	public void addLocationListener(IBBLocationListener locationListener) {
		BBLog.debug(TAG, 10, "addLocationListener called");
		synchronized (mLocationListenerListSyncObj) {
			BBLog.debug(TAG, 3, "adding location listener");
			List<IBBLocationListener> locList = getLocationListenerList();
			// Duplicates are not checked, so a listener added twice is notified twice per event.
			locList.add(locationListener);
		}
	}


	@Override
	public void removeLocationListener(IBBLocationListener locationListener) {
		BBLog.debug(TAG, 10, "removeLocationListener called");
		synchronized (mLocationListenerListSyncObj) {
			BBLog.debug(TAG, 3, "removing location listener");
			List<IBBLocationListener> locList = getLocationListenerList();
			// List.remove drops only the first equal entry, so a listener added twice must be
			// removed twice.
			locList.remove(locationListener);
		}
	}

	@Override
	public void startUpdatingLocation() {
		BBLog.debug(TAG, 10, "startUpdatingLocation called");
		// The flag is set before the cached fix is sent and the thread is started, so the stop
		// methods and the callbacks already treat location as requested.
		this.setLocationUpdatesStarted(true);
		/* try to create first position*/
		Location loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// A device with no cached network fix returns null; listeners then hear nothing until the
		// first live update.
		if (loc != null){
			BBPosition position = BBPosition.initPosition(loc.getLongitude(), loc.getLatitude());
			this.setCurrentLocation(BBLocation.initLocation(position, loc.getAltitude(), loc.getSpeed(), loc.getAccuracy(), 0, loc.getTime(), BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE));
			// As in onLocationChanged, a fix without bearing keeps the previous heading.
			if (loc.hasBearing()){
				mCurrentHeading = BBHeading.initHeading(loc.getBearing(), loc.getBearing(), 0, loc.getTime(), BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE);
			}
			synchronized (mLocationListenerListSyncObj) {
				List<IBBLocationListener> locationListenerList = getLocationListenerList();
				for (IBBLocationListener locationListener : locationListenerList){
					locationListener.onLocationChanged(this.getCurrentLocation());
				}
			}
		}

		// Locking on this makes the check and set of mUpdatesStarted atomic with the stop methods
		// and the looper thread, so two start calls spawn at most one subscribing thread.
		synchronized (this) {
			if (!this.isUpdatesStarted()){
				BBLog.info(TAG, 3, "starting location/heading updates");
				this.setUpdatesStarted(true);
			
				final BBWLANLocationManager instance = this;
				/* updates are delivered on the looper of a dedicated thread */
				Thread thread = new Thread("BBWLANLocationManager") { 
				    @Override
				    public void run() {
				        // Gives the new thread a Looper, so the Handler and the update request
				        // below are bound to this thread.
				        Looper.prepare();
				        synchronized (instance) {
				            // Nothing to do if updates were stopped meanwhile or another thread already
				            // subscribed.
				            if (!instance.isUpdatesStarted() || mHandler != null) return;
				            mHandler = new Handler();
				            // With no Looper argument, callbacks to this instance are delivered on
				            // the calling thread's looper, which is this thread's.
				            instance.getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_MIN_TIME_REQUEST, LOCATION_DIST_REQUEST, instance);
				        }
				        // Blocks until the looper is quit, which stop and destroy do through mHandler,
				        // so the following log line runs only after that.
				        Looper.loop();
						BBLog.debug(TAG, 10, "location update requested");
						}
				};
			
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();
			}
		}
	}


	@Override
	public void stopUpdatingLocation() {
		BBLog.debug(TAG, 10, "stopUpdatingLocation called");
		this.setLocationUpdatesStarted(false);
		synchronized (this) {
			// The shared subscription stays while heading updates still need it: with both flags
			// on, this call only clears the location flag, and stopUpdatingHeading later does the
			// teardown.
			if (this.isUpdatesStarted() && !this.isHeadingUpdatesStarted()){
				BBLog.info(TAG, 3, "stopping location/heading updates");
				// Updates are removed before the looper is quit, then mHandler is cleared so a
				// later start can install a new one.
				this.getLocationManager().removeUpdates(this);
				this.setUpdatesStarted(false);
				if (mHandler != null){
					mHandler.getLooper().quit();
				}
				mHandler = null;
			}
		}
	}


	@Override
	public void startUpdatingHeading() {
		BBLog.debug(TAG, 10, "startUpdatingHeading called");
		// Set before the cached fix is read so the heading listeners and the stop methods see
		// heading as requested.
		this.setHeadingUpdatesStarted(true);
		/* try to create first position*/
		Location loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc != null){
			BBPosition position = BBPosition.initPosition(loc.getLongitude(), loc.getLatitude());
			this.setCurrentLocation(BBLocation.initLocation(position, loc.getAltitude(), loc.getSpeed(), loc.getAccuracy(), loc.getAccuracy(), loc.getTime(), BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE));
			// A fix without bearing has no heading to send.
			if (loc.hasBearing()){
				this.setCurrentHeading(BBHeading.initHeading(loc.getBearing(), loc.getBearing(), 0, loc.getTime(), BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE));
				synchronized (mLocationListenerListSyncObj) {
					List<IBBLocationListener> locationListenerList = getLocationListenerList();
					for (IBBLocationListener locationListener : locationListenerList){
						locationListener.onHeadingChanged(this.getCurrentHeading());
					}
				}
			}
		}

		
		synchronized (this) {
			// Shares the subscription with startUpdatingLocation: if location updates already
			// started the thread, only the heading flag changes here.
			if (!this.isUpdatesStarted()){
				BBLog.info(TAG, 3, "starting location/heading updates");
				this.setUpdatesStarted(true);

				final BBWLANLocationManager instance = this;
				Thread thread = new Thread("BBWLANLocationManager") { 
				    @Override
				    public void run() {
				        Looper.prepare();
				        synchronized (instance) {
				            // If a stop came first or a handler already exists, run returns before
				            // subscribing and the thread ends without looping.
				            if (!instance.isUpdatesStarted() || mHandler != null) return;
				            mHandler = new Handler();
				            instance.getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_MIN_TIME_REQUEST, LOCATION_DIST_REQUEST, instance);
				        }
				        Looper.loop();
						BBLog.debug(TAG, 10, "location update requested");
						}
				};
			
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();
			
			}
		}
	}


	@Override
	public void stopUpdatingHeading() {
		BBLog.debug(TAG, 10, "stopUpdatingHeading called");
		this.setHeadingUpdatesStarted(false);
		synchronized (this) {
			// Mirror of stopUpdatingLocation: teardown waits until location updates are off as
			// well.
			if (this.isUpdatesStarted() && !this.isLocationUpdatesStarted()){
				BBLog.info(TAG, 3, "stopping location/heading updates");
				this.getLocationManager().removeUpdates(this);
				this.setUpdatesStarted(false);
				if (mHandler != null){
					mHandler.getLooper().quit();
				}
				mHandler = null;
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Runs on the looper thread; the fix is stored even when neither flag is set, so
		// getCurrentLocation stays current.
		if (location != null){
			BBPosition position = BBPosition.initPosition(location.getLongitude(), location.getLatitude());
			this.setCurrentLocation(BBLocation.initLocation(position, location.getAltitude(), location.getSpeed(), location.getAccuracy(), location.getAccuracy(), location.getTime(), BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE));
			if (location.hasBearing()){
				this.setCurrentHeading(BBHeading.initHeading(location.getBearing(), location.getBearing(), 0, location.getTime(), BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE));
			}
			
			synchronized (mLocationListenerListSyncObj) {
				List<IBBLocationListener> locationListenerList = getLocationListenerList();
				for (IBBLocationListener locationListener : locationListenerList){
					// For each listener, the heading goes before the location; a fix without
					// bearing sends no heading even while heading updates are on.
					if (this.isHeadingUpdatesStarted() && location.hasBearing()){
						locationListener.onHeadingChanged(this.getCurrentHeading());
					}
					if (this.isLocationUpdatesStarted()){
						locationListener.onLocationChanged(this.getCurrentLocation());
					}
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Every disable notifies listeners, even when the status was already UNAVAILABLE; the
		// subscription itself stays in place.
		BBLog.info(TAG, 3, "provider " + provider + " disabled");
		/* store new current status: UNAVAILABLE */
		this.setCurrentStatus(BBLocationSourceStatus.initLocationSourceStatus(BB_LOCATION_SOURCE_STATUS.UNAVAILABLE, BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE));
		synchronized (mLocationListenerListSyncObj) {
			List<IBBLocationListener> locaListenerList = this.getLocationListenerList();
			for (IBBLocationListener locaListener : locaListenerList){
				locaListener.onStatusChanged(this.getCurrentStatus());
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		BBLog.info(TAG, 3, "provider " + provider + " enabled");
		/* store new current status: AVAILABLE */
		this.setCurrentStatus(BBLocationSourceStatus.initLocationSourceStatus(BB_LOCATION_SOURCE_STATUS.AVAILABLE, BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE));
		synchronized (mLocationListenerListSyncObj) {
			List<IBBLocationListener> locaListenerList = this.getLocationListenerList();
			for (IBBLocationListener locaListener : locaListenerList){
				locaListener.onStatusChanged(this.getCurrentStatus());
			}
		}
		
		/* health check: check updates location/heading started */
		if (this.isLocationUpdatesStarted()){
			// Re-running a start method re-sends the last known fix; while the subscription is
			// active mUpdatesStarted is still true, so no second thread is started.
			this.startUpdatingLocation();
		}
		if (this.isHeadingUpdatesStarted()){
			this.startUpdatingHeading();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		/* check if old availability differs from new one, and if so fire onStatusChanged */
		BBLocationSourceStatus oldCurrentStatus = this.getCurrentStatus().copy();
		// Any provider status other than LocationProvider.AVAILABLE, such as
		// TEMPORARILY_UNAVAILABLE or OUT_OF_SERVICE, maps to UNAVAILABLE.
		int newAvailStatus = BB_LOCATION_SOURCE_STATUS.AVAILABLE;
		if (status != LocationProvider.AVAILABLE){
			newAvailStatus = BB_LOCATION_SOURCE_STATUS.UNAVAILABLE;
		}
		/* store new current status: */
		this.setCurrentStatus(BBLocationSourceStatus.initLocationSourceStatus(newAvailStatus, BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE));
		BBLocationSourceStatus newCurrentStatus = this.getCurrentStatus();
		
		// Only availability changes reach listeners: an old AVAILABLE (0) with a new
		// OUT_OF_SERVICE gives UNAVAILABLE (1), which differs and is sent, while a repeated status
		// is silent.
		if (oldCurrentStatus.getStatus()!= newCurrentStatus.getStatus()){
			synchronized (mLocationListenerListSyncObj) {
				List<IBBLocationListener> locaListenerList = this.getLocationListenerList();
				for (IBBLocationListener locaListener : locaListenerList){
					locaListener.onStatusChanged(this.getCurrentStatus());
				}
			}
			/* health check: check updates location/heading started */
			if (newCurrentStatus.getStatus() == BB_LOCATION_SOURCE_STATUS.AVAILABLE){
				// Only a change to AVAILABLE re-sends the last known fix through the start
				// methods.
				if (this.isLocationUpdatesStarted()){
					this.startUpdatingLocation();
				}
				if (this.isHeadingUpdatesStarted()){
					this.startUpdatingHeading();
				}
			}
		}
		
	}
	
	@Override
	public String toString() {
		return "WLAN Location Manager";
	}

	@Override
	public void destroy() {
		/* stop updates */
		this.stopUpdatingHeading();
		// Heading is stopped first, so with both flags on this second call sees heading off and
		// performs removeUpdates and the looper quit.
		this.stopUpdatingLocation();
		
		/* reset flags */
		this.setLocationUpdatesStarted(false);
		this.setHeadingUpdatesStarted(false);
		this.setUpdatesStarted(false);
		
		/* clear listeners */
		synchronized (mLocationListenerListSyncObj) {
			List<IBBLocationListener> locationListenerList = this.getLocationListenerList();
			// Every registered listener is dropped; a later instance starts with an empty list.
			locationListenerList.clear();
			locationListenerList = null;
		}
		
		// The object must not be reused after this; initWLANLocationManager creates a new one once
		// mInstance is cleared below.
		this.setLocationManager(null);
		
		if (mHandler != null){
			mHandler.getLooper().quit();
		}

		mInstance = null;
	}
	
	
}
