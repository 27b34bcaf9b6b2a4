/*
 * Static facade over the BBWLANLocationManager singleton, for callers that hold no reference,
 * offering primitive arrays as well as objects. initWLANLocationManager must run first. Every
 * other method waits in checkInstance, up to about 2 s, for it, then forwards the call, or logs an
 * error and returns a neutral value. The volatile field makes an instance set on one thread
 * visible to callers polling on another.
 */
package com.zalvino.blockbox.bblocation;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;

public class BBWLANLocationManagerStatic {

	protected static final String TAG = BBWLANLocationManagerStatic.class.getSimpleName();

	protected static volatile BBWLANLocationManager instance = null;

	/**
	 * Polls up to 20 times at 100 ms, about 2 seconds, for another thread to set instance. It
	 * returns as soon as instance is set, or after the last poll with instance still null.
	 * An interrupt ends polling early and the interrupt flag is restored. Otherwise every call
	 * blocks about 2 s while no instance exists.
	 */
	private static void checkInstance(){
		int countChecks = 0;
		while (instance == null) {
			if (countChecks>=20)
				break;
			else
				countChecks++;
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
	
	
	public static BBWLANLocationManager initWLANLocationManager(Context applicationContext){
		BBLog.debug(TAG, 10, "initWLANLocationManager called");
		// Setting the field also ends any checkInstance polling in progress on other threads.
		instance = BBWLANLocationManager.initWLANLocationManager(applicationContext);
		return instance;
	}
	
	
	public static BBLocation getCurrentLocation(){
		checkInstance();
		if (instance != null){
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
		if (instance != null){
			loc = instance.getCurrentLocation();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
		if (loc != null){
			// Order: longitude, latitude, altitude, speed, horizontal accuracy, vertical accuracy,
			// timestamp, source, all widened to double.
			double[] array = {loc.getPosition().getLongitude(), loc.getPosition().getLatitude(), loc.getAltitude(), loc.getSpeed(), loc.getHorizontalAccuracy(), loc.getVerticalAccuracy(), loc.getTimestamp(), loc.getLocationSource()};
			return array;
		}
		else {
			// With no instance or no fix yet, the array holds zeros and UNKNOWN (-1) in the source
			// slot, which callers can test.
			double[] array = {0, 0, 0, 0, 0, 0, 0, BB_LOCATION_SOURCE.UNKNOWN};
			return array;
		}
	}

	public static BBHeading getCurrentHeading(){
		checkInstance();
		if (instance != null){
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
		if (instance != null){
			heading = instance.getCurrentHeading();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
		if (heading != null){
			// Order: true heading, magnetic heading, magnetic heading accuracy, timestamp, source.
			double[] array = {heading.getTrueHeading(), heading.getMagneticHeading(), heading.getMagneticHeadingAccuracy(), heading.getTimestamp(), heading.getLocationSource()};
			return array;
		}
		else {
			// Same fallback: zeros and source UNKNOWN (-1) when no fix with a bearing has arrived.
			double[] array = {0, 0, 0, 0, BB_LOCATION_SOURCE.UNKNOWN};
			return array;
		}
	}

	public static BBLocationSourceStatus getCurrentStatus(){
		checkInstance();
		if (instance != null){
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
		if (instance != null){
			status = instance.getCurrentStatus();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
		if (status != null){
			int[] array = {status.getStatus(), status.getLocationSource()};
			return array;
		}
		else {
			// Both slots hold -1 when there is no instance or no status.
			int[] array = {BB_LOCATION_SOURCE_STATUS.UNKNOWN, BB_LOCATION_SOURCE.UNKNOWN};
			return array;
		}
	}

	public static int getLocationSource(){
		checkInstance();
		if (instance != null){
			return instance.getLocationSource();
		}
		else {
			BBLog.error(TAG, "instance is null");
			// Returns -1 when no instance appeared within the wait.
			return BB_LOCATION_SOURCE.UNKNOWN;
		}
	}

	
	public static void addLocationListener(IBBLocationListener locationListener){
		checkInstance();
		if (instance != null){
			instance.addLocationListener(locationListener);
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
	}
	
	public static void removeLocationListener(IBBLocationListener locationListener){
		checkInstance();
		if (instance != null){
			instance.removeLocationListener(locationListener);
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
	}

	public static void startUpdatingLocation(){
		checkInstance();
		if (instance != null){
			instance.startUpdatingLocation();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
	}

	public static void stopUpdatingLocation(){
		checkInstance();
		if (instance != null){
			instance.stopUpdatingLocation();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
	}

	
	public static void startUpdatingHeading(){
		checkInstance();
		if (instance != null){
			instance.startUpdatingHeading();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
	}
	
	public static void stopUpdatingHeading(){
		checkInstance();
		if (instance != null){
			instance.stopUpdatingHeading();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
	}
	
	public static void destroy(){
		checkInstance();
		if (instance != null){
			// This also clears the manager's own singleton, removes updates and drops its
			// listeners.
			instance.destroy();
		}
		else {
			BBLog.error(TAG, "instance is null");
		}
		// Cleared even when no instance was found, so later calls poll again until
		// initWLANLocationManager runs anew.
		instance = null;
	}

	public String toString(){
		return "WLAN Location Manager";
	}
	
}
