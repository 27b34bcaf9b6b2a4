package com.zalvino.blockbox.bbsensor.stepanalyser;

/**
 * Listener for step events. Step events are reported by the BBStepAnalyser to client classes. In difference to the 
 * IBBStepAbstractListener, this listener reports whether the steps was to the left or right.
 */
public interface IBBStepListener { 
	/**
	 * stepDirection is a BB_STEP_DIRECTION value, either LEFT or RIGHT.
	 */
	void onStep(int stepDirection);
}
