package com.zalvino.blockbox.bbsensor.stepanalyser;

/**
 * Type BB_STEP_DIRECTION gives the Listener informations about if the stop 
 * was a step to the right or left (from the devices point of view, if the 
 * device is held upright). 
 * @const  LEFT Indicates a step to the left
 * @const  RIGHT Indicates a step to the right
 *
 */
public class BB_STEP_DIRECTION {
	/**
	 * BBStepAnalyser sends LEFT for abstract POSITIVE steps and RIGHT for NEGATIVE ones.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
}
