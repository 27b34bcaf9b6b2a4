/*
 * Integer codes naming where a location, heading or status came from; -1 means unknown.
 */
package com.zalvino.blockbox.bblocation;

public class BB_LOCATION_SOURCE {

	public static final int UNKNOWN = -1;
	public static final int BB_GPS_LOCATION_SOURCE = 0;
	public static final int BB_WLAN_LOCATION_SOURCE = 1;
	public static final int BB_TAP_ON_MAP_LOCATION_SOURCE = 2;
	
}
