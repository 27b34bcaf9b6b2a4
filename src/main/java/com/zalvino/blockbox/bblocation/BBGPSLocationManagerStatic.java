/*
 * Exposes the GPS manager through static calls and flat primitive arrays. initGPSLocationManager
 * stores the shared instance. Each other call first waits up to two seconds for that instance to
 * appear, then forwards to it, or logs an error and returns a fallback value. destroy forwards and
 * then clears the stored instance.
 */
package com.zalvino.blockbox.bblocation;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;

public class BBGPSLocationManagerStatic {
	
	protected static final String TAG = BBGPSLocationManagerStatic.class.getSimpleName();
	/**
	 * volatile so the wait loop in checkInstance sees an instance set by another thread.
	 */
	protected static volatile BBGPSLocationManager instance;
	
	/**
	 * Waits up to 20 × 100 ms = 2 s for another thread to set the instance. Every wrapper below
	 * pays this delay while uninitialized. An interrupt ends the wait and the interrupt flag is restored.
	 */
	private static void checkInstance() {
		int count = 0;
		while(instance == null && count  < 20) {
			count++;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}	
	/**
	 * Stores whatever the manager's own init returns, so repeated calls keep the same object until
	 * destroy.
	 */
	public static BBGPSLocationManager initGPSLocationManager(Context applicationContext) {
		instance = BBGPSLocationManager.initGPSLocationManager(applicationContext);
		return instance;
	}
	public static BBLocation getCurrentLocation() {
		checkInstance();
		if(instance != null) {
			return instance.getCurrentLocation();
		}
		BBLog.error(TAG, "instance is null");
		return null;
	}
	public static double[] getCurrentLocationArray() {
		checkInstance();
		BBLocation result = null;
		if(instance != null) {
			result = instance.getCurrentLocation();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
		// Order: longitude, latitude, altitude, speed, horizontal accuracy, vertical accuracy,
		// timestamp, source, with the timestamp widened to double. With no instance or no fix yet,
		// the result is seven zeros and UNKNOWN in the last slot.
		double[] resultArray = result != null ? 
				new double[] { 
					result.getPosition().getLongitude(),
					result.getPosition().getLatitude(),
					result.getAltitude(),
					result.getSpeed(),
					result.getHorizontalAccuracy(),
					result.getVerticalAccuracy(),
					result.getTimestamp(),
					result.getLocationSource()
				} : new double[] {0,0,0,0,0,0,0,BB_LOCATION_SOURCE.UNKNOWN}; 
		return resultArray;
	}
	public static BBHeading getCurrentHeading() {
		checkInstance();
		if(instance != null) {
			return instance.getCurrentHeading();
		}
		BBLog.error(TAG, "instance is null");
		return null;
	}
	public static double[] getCurrentHeadingArray() {
		checkInstance();
		BBHeading result = null;
		if(instance != null) {
			result = instance.getCurrentHeading();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
		// Order: true heading, magnetic heading, magnetic accuracy, timestamp, source. With no
		// heading the result is zeros with UNKNOWN source. The heading's getter defaults apply, so
		// an unset accuracy comes out as -1.
		double[] resultArray = result != null ? 
				new double[] { 
					result.getTrueHeading(),
					result.getMagneticHeading(),
					result.getMagneticHeadingAccuracy(),
					result.getTimestamp(),
					result.getLocationSource()
				} : new double[] {0,0,0,0,BB_LOCATION_SOURCE.UNKNOWN}; 
		return resultArray;
	}
	public static BBLocationSourceStatus getCurrentStatus() {
		checkInstance();
		if(instance != null) {
			return instance.getCurrentStatus();
		}
		BBLog.error(TAG, "instance is null");
		return null;
	}
	public static int[] getCurrentStatusArray() {
		checkInstance();
		BBLocationSourceStatus result = null;
		if(instance != null) {
			result = instance.getCurrentStatus();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
		// Status first, then source; both fall back to UNKNOWN when there is no status to read.
		int[] resultArray = result != null ? 
				new int[] { 
					result.getStatus(),
					result.getLocationSource()
				} : new int[] {BB_LOCATION_SOURCE_STATUS.UNKNOWN,BB_LOCATION_SOURCE.UNKNOWN}; 
		return resultArray;
	}
	public static int getLocationSource() {
		checkInstance();
		if(instance != null) {
			return instance.getLocationSource();
		}
		BBLog.error(TAG, "instance is null");
		return BB_LOCATION_SOURCE.UNKNOWN;
	}
	public static void addLocationListener(IBBLocationListener listener) {
		checkInstance();
		if(instance != null) {
			instance.addLocationListener(listener);
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
	}
	public static void removeLocationListener(IBBLocationListener listener) {
		checkInstance();
		if(instance != null) {
			instance.removeLocationListener(listener);
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
	}
	public static void startUpdatingLocation() {
		checkInstance();
		if(instance != null) {
			instance.startUpdatingLocation();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
	}
	public static void stopUpdatingLocation() {
		checkInstance();
		if(instance != null) {
			instance.stopUpdatingLocation();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
	}
	public static void startUpdatingHeading() {
		checkInstance();
		if(instance != null) {
			instance.startUpdatingHeading();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
	}
	public static void stopUpdatingHeading() {
		checkInstance();
		if(instance != null) {
			instance.stopUpdatingHeading();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
	}
	public static void destroy() {
		checkInstance();
		if(instance != null) {
			instance.destroy();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
		// Cleared even when the wait timed out, so later wrappers wait the full two seconds and
		// log an error until init runs again.
		instance = null;
	}

	@Override
	public String toString() {
		return "GPS Location Manager";
	}	
	
}
