/*
 * Integer codes for a location source's availability; -1 means unknown.
 */
package com.zalvino.blockbox.bblocation;

public class BB_LOCATION_SOURCE_STATUS {

	public static final int UNKNOWN = -1;
	public static final int AVAILABLE = 0;
	public static final int UNAVAILABLE = 1;
	
}
