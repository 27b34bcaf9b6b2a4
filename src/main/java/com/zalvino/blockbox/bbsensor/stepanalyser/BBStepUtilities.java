package com.zalvino.blockbox.bbsensor.stepanalyser;

/**
 * Provides some static utillity functions.. 
 *
 */
public class BBStepUtilities {
	
	/**
	 * Interpolates linear between two points in between x1 and x2. 
	 * @param x1
	 * @param x2
	 * @param y1
	 * @param y2
	 * @param intermX
	 * @return The y value of an interpolated value at intermX where x1 <= intermX <= x2
	 */
	public static float interpolate(float x1, float x2, float y1, float y2, float intermX) { 
		// No clamping: an intermX outside x1..x2 extrapolates, and x1 equal to x2 divides by zero.
		// Example: (0, 1, 0.02, 0.06, 0.5) gives 0.04.
		return ( ((intermX - x1) / (x2 - x1)) * (y2 - y1) + y1 );
	}
	
}
