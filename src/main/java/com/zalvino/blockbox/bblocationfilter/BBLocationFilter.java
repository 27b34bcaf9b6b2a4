/*
 * Decides whether each incoming location should be used and tracks whether the last fix is still
 * fresh. useLocation first accepts a location when its horizontal accuracy meets the threshold or
 * when enough time has passed since the reference location. It can then reject the location for
 * being too close in distance or time. Each accepted location becomes the reference for the next
 * call. checkFilterStatus runs after most filtering calls and on every read of the last accepted
 * location; it sets ACCURATE or INACCURATE and notifies listeners only on a change. Thresholds are
 * nullable and take defaults on first read.
 */
package com.zalvino.blockbox.bblocationfilter;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.BBPosition;
import com.zalvino.blockbox.bbcommon.position.BBPositionUtil;
import com.zalvino.blockbox.bblocation.BBLocation;
import com.zalvino.blockbox.bblocation.BB_LOCATION_SOURCE;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BBLocationFilter {

	// CLASS CONSTANT
	protected static final String TAG												= BBLocationFilter.class.getSimpleName();
	
	// FIELDS
	protected BBLocation mPreviousLocation;
	/**
	 * Reference for the timeout, distance and time checks and for the status; null until the first
	 * location is accepted.
	 */
	protected BBLocation mLastAcceptedLocation;
	/**
	 * Boxed so it can stay null before the first status check.
	 */
	protected Integer mLocationFilterStatus;
	protected List<IBBLocationFilterListener> mLocationFilterListenerList;
	/**
	 * Locks are taken in this order: checkFilterStatus holds the status lock, then
	 * setLocationFilterStatus takes this one while it notifies listeners.
	 */
	protected final Object mLocationFilterListenerListSyncObj = new Object();
	protected final Object mCheckFilterStatusSyncObj	= new Object();
	
	/**
	 * Null means unset. Each getter replaces null with its default and stores it: 100 m accuracy,
	 * 120000 ms timeout, and 0 for both deltas.
	 */
	protected Double mAccuracyThreshold;
	protected Double mTimeOutThreshold;
	protected Double mMinDistanceDelta;
	protected Double mMinTimeDelta;
	/**
	 * Milliseconds from filter creation to the first accepted location, measured by the wall
	 * clock; -1 until then.
	 */
	protected Double mTimeToFirstFix;
	/**
	 * Start point for time to first fix, and the timestamp of the placeholder reference used
	 * before any fix.
	 */
	protected Date mLocationFilterCreatedTimestamp	= new Date();
	
	// CONSTRUCTORS
	protected BBLocationFilter(Double accuracyThreshold, Double timeOutThreshold, Double minDistanceDelta, Double minTimeDelta) {
		// Nulls are stored as given so the getters' lazy defaults apply.
		this.mAccuracyThreshold			= accuracyThreshold;
		this.mTimeOutThreshold			= timeOutThreshold;
		this.mMinDistanceDelta			= minDistanceDelta;
		this.mMinTimeDelta				= minTimeDelta;
	}
	
	// CLASS METHODS
	/***
	 * 
	 * public static BBLocationFilter initLocationFilter()
	 * creates a location filter with default settings: sets the accuracy threshold to 100
	 * meter and the timeout threshold to 120 seconds
	 * 
	 */
	public static BBLocationFilter initLocationFilter() {
		BBLog.debug(TAG, 10, "initLocationFilter called");
		// Besides the documented defaults, both deltas default to 0, which turns the distance and
		// time checks off.
		return new BBLocationFilter(null, null, null, null);

	}
	
	/***
	 * 
	 * public static BBLocationFilter initLocationFilter(double, double, double, double)
	 * creates a location filter with the provided settings
	 * return an initialized location filter.
	 * 
	 * @param accuracyThreshold accuracy threshold in meters
	 * @param timeOutThreshold timeout threshold in milliseconds
	 * @param minDistanceDelta minimumum distance delta that must be overcome between successive locations
	 * to be accepted in meters
	 * @param minTimeDelta minimum time interval between successive locations to be accepted in milliseconds
	 * 
	 */
	public static BBLocationFilter initLocationFilter(double accuracyThreshold, double timeOutThreshold, double minDistanceDelta, double minTimeDelta) {
		BBLog.debug(TAG, 10, "initLocationFilter called");
		// The primitives are boxed and never null, so no getter default replaces them.
		return new BBLocationFilter(accuracyThreshold, timeOutThreshold, minDistanceDelta, minTimeDelta);

	}
	
	// FIELDS' GETTER AND SETTER
	public BBLocation getPreviousLocation() {
		return mPreviousLocation;
	}

	protected void setPreviousLocation(BBLocation previousLocation) {
		this.mPreviousLocation = previousLocation;
	}
	
	public BBLocation getLastAcceptedLocation() {
		// Recomputes the status first, so listeners may be notified as a side effect of this read.
		checkFilterStatus();
		return mLastAcceptedLocation;
	}
	
	protected void setLastAcceptedLocation(BBLocation lastAcceptedLocation) {
		// Only the first acceptance records time to first fix. For example, a filter created at
		// clock 1000 ms that first accepts at clock 4500 ms records 3500.
		if (this.mLastAcceptedLocation == null) {
			this.setTimeToFirstFix(System.currentTimeMillis() - this.getLocationFilterCreatedTimestamp().getTime());
		}
		this.mLastAcceptedLocation	= lastAcceptedLocation;
	}
	
	public int getLocationFilterStatus() {
		// Reports UNKNOWN until a status has been set, and stores that value.
		if (this.mLocationFilterStatus == null)
			this.mLocationFilterStatus			= BB_LOCATION_FILTER_STATUS.UNKNOWN;
		return this.mLocationFilterStatus;
	}
	
	protected void setLocationFilterStatus(int locationFilterStatus)  {
		boolean statusChanged		= false;
		// The stored value starts as UNKNOWN (-1), so the first computed status, 0 or 1, always
		// counts as a change and reaches listeners.
		if (this.getLocationFilterStatus() != locationFilterStatus)
			statusChanged = true;
		this.mLocationFilterStatus 	= locationFilterStatus;
		if (statusChanged) {
			// Listeners run while this lock is held; when called from checkFilterStatus, the
			// status lock is held as well.
			synchronized (this.mLocationFilterListenerListSyncObj) {
				BBLog.info(TAG, 10, "status changed: " + locationFilterStatus);
				List<IBBLocationFilterListener> listenerList	= this.getLocationFilterListenerList();
				for (IBBLocationFilterListener listener: listenerList) {
					listener.onLocationFilterStatusChanged(this, this.mLocationFilterStatus);
				}
			}
		}
	}
	
	public List<IBBLocationFilterListener> getLocationFilterListenerList() {
		// Created lazily on first access.
		if (this.mLocationFilterListenerList == null)
			this.mLocationFilterListenerList		= new ArrayList<IBBLocationFilterListener>();
		return this.mLocationFilterListenerList;
	}
	
	protected void setLocationFilterListenerList(List<IBBLocationFilterListener> locationFilterListenerList) {
		this.mLocationFilterListenerList	= locationFilterListenerList;
	}
	
	public double getAccuracyThreshold() {
		if (this.mAccuracyThreshold == null)
			this.mAccuracyThreshold	= 100.0;
		return this.mAccuracyThreshold;
	}
	
	public void setAccuracyThreshold(double accuracyThreshold) {
		this.mAccuracyThreshold		= accuracyThreshold;
	}
	
	public double getTimeOutThreshold() {
		if (this.mTimeOutThreshold == null)
			this.mTimeOutThreshold	= 120000.0;
		return this.mTimeOutThreshold;
	}
	
	public void setTimeOutThreshold(double timeOutThreshold) {
		this.mTimeOutThreshold		= timeOutThreshold;
	}
	
	public double getMinDistanceDelta() {
		if (this.mMinDistanceDelta == null)
			this.mMinDistanceDelta	= 0.0;
		return mMinDistanceDelta;
	}
	
	public void setMinDistanceDelta(double minDistanceDelta) {
		this.mMinDistanceDelta 	= minDistanceDelta;
	}
	
	public double getMinTimeDelta() {
		if (this.mMinTimeDelta == null)
			this.mMinTimeDelta	= 0.0;
		return this.mMinTimeDelta;
	}
	
	public void setMinTimeDelta(double minTimeDelta) {
		this.mMinTimeDelta		= minTimeDelta;
	}

	public double getTimeToFirstFix() {
		if (this.mTimeToFirstFix == null) {
			this.mTimeToFirstFix		= -1.0;
		}
		return mTimeToFirstFix;
	}

	public void setTimeToFirstFix(double timeToFirstFix) {
		BBLog.info(TAG, 3, "time to first fix = " + timeToFirstFix);
		this.mTimeToFirstFix = timeToFirstFix;
	}
	
	public Date getLocationFilterCreatedTimestamp() {
		return mLocationFilterCreatedTimestamp;
	}

	protected void setLocationFilterCreatedTimestamp(Date locationFilterCreatedTimestamp) {
		this.mLocationFilterCreatedTimestamp = locationFilterCreatedTimestamp;
	}

	// REGULAR METHODS
	/***
	 * 
	 * public void addLocationFilterListener(IBBLocationFilterListener)
	 * adds a location filter listener
	 * 
	 * @param iBBLocationFilterListener the listener to be added
	 * 
	 */
	public void addLocationFilterListener(IBBLocationFilterListener iBBLocationFilterListener) {
		BBLog.debug(TAG, 10, "addLocationFilterListener called");
		synchronized (this.mLocationFilterListenerListSyncObj) {
			BBLog.debug(TAG, 3, "adding location filter listener");
			List<IBBLocationFilterListener> listenerList	= this.getLocationFilterListenerList();
			listenerList.add(iBBLocationFilterListener);
		}
	}
	
	/***
	 * 
	 * public void removeLocationFilterListener(IBBLocationFilterListener)
	 * removes a location filter listener
	 * 
	 * @param iBBLocationFilterListener the listener to be removed
	 * 
	 */
	public void removeLocationFilterListener(IBBLocationFilterListener iBBLocationFilterListener) {
		BBLog.debug(TAG, 10, "removeLocationFilterListener called");
		synchronized (this.mLocationFilterListenerListSyncObj) {
			BBLog.debug(TAG, 3, "removing location filter listener");
			List<IBBLocationFilterListener> listenerList	= this.getLocationFilterListenerList();
			listenerList.remove(iBBLocationFilterListener);
		}
	}
	
	/***
	 * 
	 * public boolean useLocation(BBLocation)
	 * applies the filter to the provided location and returns a boolean.
	 * 
	 * @param location the location to be filtered
	 * 
	 */
	public boolean useLocation(BBLocation location) {
		BBLog.debug(TAG, 10, "useLocation called");
		boolean useLocation					= false;
		// A location identical to the last accepted object is accepted at once. It skips every
		// check, the previous-location update and the status check.
		if (location == mLastAcceptedLocation) {
			return true;
		} else {
			// if this is the first location, create a dummy location at the filter's creation time
			BBLocation lastAcceptedLocation	= this.mLastAcceptedLocation;
			if (lastAcceptedLocation == null) {
				// The placeholder carries only the filter's creation time that matters. Until the
				// first fix, the timeout check measures from filter creation, and both delta
				// checks are skipped.
				lastAcceptedLocation	= BBLocation.initLocation(BBPosition.initPosition(0, 0), 0, 0, 10000.0, 10000.0, this.getLocationFilterCreatedTimestamp().getTime(), BB_LOCATION_SOURCE.UNKNOWN);
			}
			
			// With defaults, a 30 m fix passes. A 250 m fix passes only if its timestamp is at
			// least 120000 ms after the reference, for example 130000 ms later.
			if (location.getHorizontalAccuracy() <= this.getAccuracyThreshold()) {
				useLocation					= true;
				BBLog.debug(TAG, 10, "accuracy threshold is met: useLocation = true");
				
			} else if (location.getTimestamp() - lastAcceptedLocation.getTimestamp() >= this.getTimeOutThreshold()) {
				useLocation 				= true;
				BBLog.debug(TAG, 10, "timeout threshold is met: useLocation = true");
			}
			if (useLocation) {
				// A delta of 0 or less disables this check. For example, with minDistanceDelta 5,
				// an accurate fix 3 m from the last accepted one is rejected.
				if (this.getMinDistanceDelta() > 0) {
					if (mLastAcceptedLocation != null) {
						if (BBPositionUtil.getDistanceBetweenPositions(lastAcceptedLocation.getPosition(), location.getPosition()) < this.getMinDistanceDelta()) {
							useLocation		= false;
							BBLog.debug(TAG, 10, "minDistanceDelta threshold is not met: useLocation = false");
						}
					}
				}
			}
			if (useLocation) {
				if (this.getMinTimeDelta() > 0) {
					if (mLastAcceptedLocation != null) {
						// For example, with minTimeDelta 1000, a fix 800 ms after the last
						// accepted one is rejected.
						if (location.getTimestamp() - lastAcceptedLocation.getTimestamp() < this.getMinTimeDelta()) {
							useLocation		= false;
							BBLog.debug(TAG, 10, "minTimeDelta threshold is not met: useLocation = false");
						}
					}
				}
			}
			// Every filtered location, accepted or rejected, becomes the previous location.
			this.setPreviousLocation(location);
			if (useLocation) { 
				this.setLastAcceptedLocation(location);
			} 
		}
		// Recomputed so the status reflects a newly accepted location or the passage of time.
		this.checkFilterStatus();
		BBLog.info(TAG, 10, "use location (" + location.toStringShort() + "): " + useLocation);  
		return useLocation;
	}
	
	protected void checkFilterStatus() {
		BBLog.debug(TAG, 10, "checkFilterStatus called");
		synchronized (this.mCheckFilterStatusSyncObj) {
			// The status is ACCURATE only when a location has been accepted and no more than the
			// timeout has passed on the wall clock since its timestamp. For example, with a 120000
			// ms timeout and a fix 130000 ms old, the status is INACCURATE. This comparison
			// assumes location timestamps are epoch milliseconds.
			int filterStatus		= BB_LOCATION_FILTER_STATUS.ACCURATE;
			if (this.mLastAcceptedLocation == null) {
				filterStatus		= BB_LOCATION_FILTER_STATUS.INACCURATE;
			} else {
				long currentTimestamp	= System.currentTimeMillis();
				if (currentTimestamp - this.mLastAcceptedLocation.getTimestamp() > this.getTimeOutThreshold())
					filterStatus		= BB_LOCATION_FILTER_STATUS.INACCURATE;
			}
			BBLog.info(TAG, 10, "filter status = " + filterStatus);
			this.setLocationFilterStatus(filterStatus);
		}
	}

	// STANDARD METHODS
	@Override
	public String toString() {
		// Prints the raw fields, so unset thresholds appear as null rather than as their defaults.
		return "Location filter: acc threshold = " + this.mAccuracyThreshold + ", timeout threshold = " + this.mTimeOutThreshold + ", min dist delta = " + this.mMinDistanceDelta + ", min time delta = " + this.mMinTimeDelta;
	}
}
