/*
 * Integer point-type codes; 0 and 1 also serve as the markers in player type sets.
 */
package com.zalvino.blockbox.bbpoint;

public class BB_POINT_TYPE {
	public static final int UNKNOWN = -1;
	public static final int CURRENT_PLAYER = 0;
	public static final int PLAYER = 1;	// other player not current
	public static final int POINT_OF_PLAY = 2;
	public static final int POINT_OF_INTEREST = 3;
}
