/*
 * Integer filter status codes passed to listeners; UNKNOWN holds until the first status check.
 */
package com.zalvino.blockbox.bblocationfilter;

public class BB_LOCATION_FILTER_STATUS {
	public static final int UNKNOWN											= -1;
	public static final int ACCURATE										= 0;
	public static final int INACCURATE										= 1;
}
