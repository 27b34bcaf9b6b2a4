/*
 * Holds one heading reading: true and magnetic heading, magnetic accuracy, timestamp and source
 * id. Fields are boxed so that the no-argument factory can build an empty reading. Each getter
 * replaces a null field with a default and stores it, while toString and toStringShort print the
 * raw fields.
 */
package com.zalvino.blockbox.bblocation;

public class BBHeading {
	
	protected static final String TAG = BBHeading.class.getSimpleName();
	protected Double mTrueHeading;
	protected Double mMagneticHeading;
	protected Double mMagneticHeadingAccuracy;
	protected Integer mLocationSource;
	protected Long mTimestamp;
	
	/**
	 * Protected, so readings are made through the initHeading factories.
	 */
	protected BBHeading(Double trueHeading,
						Double magneticHeading,
						Double magneticHeadingAccuracy,
						Long timestamp,
						Integer locationSource) {
		mTrueHeading = trueHeading;
		mMagneticHeading = magneticHeading;
		mMagneticHeadingAccuracy = magneticHeadingAccuracy;
		mLocationSource = locationSource;
		mTimestamp = timestamp;
	}
	
	public static BBHeading initHeading() {
		return new BBHeading(null, null, null, null, null);
	}
	public static BBHeading initHeading(double trueHeading,
										double magneticHeading,
										double magneticHeadingAccuracy,
										long timestamp,
										int locationSource) {
		return new BBHeading(trueHeading, magneticHeading, magneticHeadingAccuracy, timestamp, locationSource);
	}
	public double getTrueHeading() {
		if(mTrueHeading == null) mTrueHeading = 0.0;
		return mTrueHeading;
	}
	public void setTrueHeading(double trueHeading) {
		mTrueHeading = trueHeading;
	}
	public double getMagneticHeading() {
		if(mMagneticHeading == null) mMagneticHeading = 0.0;
		return mMagneticHeading;
	}
	public void setMagneticHeading(double magneticHeading) {
		mMagneticHeading = magneticHeading;
	}
	public double getMagneticHeadingAccuracy() {
		// An unset accuracy reads as -1, unlike the 0 that GPS-derived headings carry.
		if(mMagneticHeadingAccuracy == null) mMagneticHeadingAccuracy = -1.0;
		return mMagneticHeadingAccuracy;
	}
	public void setMagneticHeadingAccuracy(double magneticHeadingAccuracy) {
		mMagneticHeadingAccuracy = magneticHeadingAccuracy;
	}
	public long getTimestamp() {
		if(mTimestamp == null) mTimestamp = 0L;
		return mTimestamp;
	}
	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}
	public int getLocationSource() {
		// An unset source reads as UNKNOWN, the same value the static array fallbacks use.
		if(mLocationSource == null) mLocationSource = BB_LOCATION_SOURCE.UNKNOWN;
		return mLocationSource;
	}
	public void setLocationSource(int locationSource) {
		mLocationSource = locationSource;
	}
	@Override
	public String toString() {
		// Reads fields directly, so unset values print as null until a getter has filled them in.
		return  "true heading = " + mTrueHeading + ", " + 
				"magnetic heading = " + mMagneticHeading + ", " + 
				"acc = " + mMagneticHeadingAccuracy + ", " + 
				"time = " + mTimestamp + ", " + 
				"source = " + mLocationSource;
	}
	/**
	 * Leaves out the true heading; otherwise prints the same raw fields as toString.
	 */
	public String toStringShort() {
		return ("magnetic heading = " + mMagneticHeading + ", " + 
				"acc = " + mMagneticHeadingAccuracy + ", " + 
				"time = " + mTimestamp + ", " + 
				"source = " + mLocationSource);
	}
	
}
