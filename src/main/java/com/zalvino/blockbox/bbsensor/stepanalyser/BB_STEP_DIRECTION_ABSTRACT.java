package com.zalvino.blockbox.bbsensor.stepanalyser;

/**
 * The abstract step analyser does not know about right or left. In the 
 * abstract view all is mirrored and can be used by the more specific step 
 * analysers (like device upright)
 *
 */
class BB_STEP_DIRECTION_ABSTRACT {
	/**
	 * POSITIVE steps begin with dY rising past +threshold 1, NEGATIVE steps with dY falling past
	 * -threshold 1.
	 */
	public static final int POSITIVE = 0;
	public static final int NEGATIVE = 1;
}
