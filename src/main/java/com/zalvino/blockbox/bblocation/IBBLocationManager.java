/*
 * Contract for one location source: report its source code, expose the latest location, heading
 * and status, manage listeners, start and stop location and heading updates separately, and
 * release everything in destroy.
 */
package com.zalvino.blockbox.bblocation;

public interface IBBLocationManager {

	int getLocationSource();

	BBLocation getCurrentLocation();
	
	BBHeading getCurrentHeading();
	
	BBLocationSourceStatus getCurrentStatus();

	void addLocationListener(IBBLocationListener locationListener);
	
	void removeLocationListener(IBBLocationListener locationListener);
	
	void startUpdatingLocation();
	
	void stopUpdatingLocation();
	
	void startUpdatingHeading();
	
	void stopUpdatingHeading();

	void destroy();
	
}
