package com.zalvino.blockbox.bbsensor.stepanalyser;

/**
 * Listener on step events. 
 * E.g. a step event could indicate, the "abstract" direction of the step. A step to the left (positive) means
 * to handle a vertical device and move the device to the side. 
 *
 */
interface IBBStepAbstractListener { 
	/**
	 * duration is the wall-clock milliseconds between the first- and second-threshold crossings,
	 * always above the minimum duration.
	 */
	void onStep(int stepDirectionAbstract, float duration);
}
