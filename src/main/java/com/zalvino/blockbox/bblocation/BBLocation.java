/*
 * Holds one location fix as nullable boxed fields, so a value that was never set can be told apart
 * from a real one. Each getter swaps a null field for a default and stores it, so after one read
 * that field is no longer null. The two string methods read the fields directly, print unset
 * values as "null", and turn the source code into a label.
 */
package com.zalvino.blockbox.bblocation;

import com.zalvino.blockbox.bbcommon.position.BBPosition;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BBLocation {
	
	protected final static String TAG = BBLocation.class.getSimpleName();
	
	/**
	 * Null means never set. The getters replace null lazily, and the string methods print it
	 * as-is.
	 */
	protected BBPosition mPosition;
	protected Double mAltitude;
	protected Double mHorizontalAccuracy;
	protected Double mVerticalAccuracy;
	protected Double mSpeed;
	protected Long mTimestamp;
	protected Integer mLocationSource;
	
	/**
	 * Protected, so callers build instances through the initLocation factories.
	 */
	protected BBLocation(BBPosition position, Double altitude, Double speed, Double horizontalAccuracy, Double verticalAccuracy, Long timestamp, Integer locationSource) {
		
		mPosition = position;
		mAltitude = altitude;
		mSpeed = speed;
		mHorizontalAccuracy = horizontalAccuracy;
		mVerticalAccuracy = verticalAccuracy;
		mLocationSource = locationSource;
		mTimestamp = timestamp;
	}
	/**
	 * Every field starts null, so each getter returns its default until a setter is called.
	 */
	public static BBLocation initLocation() {
		return new BBLocation(null, null, null, null, null, null, null);
	}
	/**
	 * Primitive parameters are autoboxed here, so a location built this way has no null fields.
	 */
	public static BBLocation initLocation(BBPosition position, double altitude, double speed, double horizontalAccuracy, double verticalAccuracy, long timestamp, int locationSource) {
		return new BBLocation(position, altitude, speed, horizontalAccuracy, verticalAccuracy, timestamp, locationSource);
	}
	
	/**
	 * On first read of an unset position, this creates a (0.0, 0.0) position and keeps it, so
	 * later calls return that same object.
	 */
	public BBPosition getPosition() {
		if (mPosition == null) {
			mPosition = BBPosition.initPosition(0.0, 0.0);
		}
		return mPosition;
	}
	public void setPosition(BBPosition position) {
		mPosition = position;
	}
	/**
	 * Returns -1.0 when no altitude was set. Speed and the two accuracy getters below follow the
	 * same rule.
	 */
	public double getAltitude() {
		if (mAltitude == null) {
			mAltitude = -1.0;
		}
		return mAltitude;
	}
	public void setAltitude(double altitude) {
		mAltitude = altitude;
	}
	public double getSpeed() {
		if (mSpeed == null) {
			mSpeed = -1.0;
		}
		return mSpeed;
	}
	public void setSpeed(double speed) {
		mSpeed = speed;
	}
	public double getHorizontalAccuracy() {
		if (mHorizontalAccuracy == null) {
			mHorizontalAccuracy = -1.0;
		}
		return mHorizontalAccuracy;
	}
	public void setHorizontalAccuracy(double horizontalAccuracy) {
		mHorizontalAccuracy = horizontalAccuracy;
	}
	public double getVerticalAccuracy() {
		if (mVerticalAccuracy == null) {
			mVerticalAccuracy = -1.0;
		}
		return mVerticalAccuracy;
	}
	public void setVerticalAccuracy(double verticalAccuracy) {
		mVerticalAccuracy = verticalAccuracy;
	}
	
	/**
	 * An unset timestamp reads as 0 and is stored as 0L.
	 */
	public long getTimestamp() {
		if (mTimestamp == null) {
			mTimestamp = 0L;
		}
		return mTimestamp;
	}
	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}
	/**
	 * An unset source reads as BB_LOCATION_SOURCE.UNKNOWN and is stored that way.
	 */
	public int getLocationSource() {
		if (mLocationSource == null) {
			mLocationSource = BB_LOCATION_SOURCE.UNKNOWN;
		}
		return mLocationSource;
	}
	public void setLocationSource(int locationSource) {
		mLocationSource = locationSource;
	}
	
	@Override
	public String toString() {
		// Any code that matches none of the known sources keeps the "Unknown" label.
		String locationSourceString = "Unknown";
    	if (mLocationSource == null || mLocationSource == BB_LOCATION_SOURCE.UNKNOWN) {
    		locationSourceString = "Unknown";
    	} else if (mLocationSource == BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE) {
    		locationSourceString = "GPS";
    	} else if (mLocationSource == BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE) {
    		locationSourceString = "WLAN";
    	} else if (mLocationSource == BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE) {
    		locationSourceString = "TAP ON MAP";
    	}
		// A new formatter is built on each call, so no formatter instance is shared between
		// callers. It uses the default time zone and appends the numeric zone offset.
		SimpleDateFormat dateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		String timestampString = mTimestamp == null ? "null" : dateFormatFull.format(new Date(mTimestamp));
		// Reads fields, not getters, so unset numbers print as "null" rather than -1.0, and this
		// call never fills in defaults.
		return "pos (" + mPosition.toString() + ")" + 
			   ", hor acc = " + mHorizontalAccuracy + 
			   ", alt = " + mAltitude +
			   ", vert acc = " + mVerticalAccuracy +
			   ", speed = " + mSpeed +
			   ", time = " + timestampString +
			   ", source = " + locationSourceString;
	}
	
	/**
	 * Same labelling as toString, but omits altitude, vertical accuracy and speed.
	 */
	public String toStringShort() {
		String locationSourceString = "Unknown";
    	if (mLocationSource == null || mLocationSource == BB_LOCATION_SOURCE.UNKNOWN) {
    		locationSourceString = "Unknown";
    	} else if (mLocationSource == BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE) {
    		locationSourceString = "GPS";
    	} else if (mLocationSource == BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE) {
    		locationSourceString = "WLAN";
    	} else if (mLocationSource == BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE) {
    		locationSourceString = "TAP ON MAP";
    	}
		SimpleDateFormat dateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		String timestampString = mTimestamp == null ? "null" : dateFormatFull.format(new Date(mTimestamp));
		return "pos = " + mPosition.toString() + 
			   ", hor acc = " + mHorizontalAccuracy +
			   ", time = " + timestampString +
			   ", source = " + locationSourceString;
	}
}
