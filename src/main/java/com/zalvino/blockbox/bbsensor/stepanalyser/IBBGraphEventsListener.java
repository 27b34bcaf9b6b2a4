package com.zalvino.blockbox.bbsensor.stepanalyser;

/**
 * Listener to listen on graph events (i.e. crossing thresholds). 
 *
 */
interface IBBGraphEventsListener { 
	/**
	 * value is the watched level, not the sample that crossed it; it identifies the watcher.
	 */
	void onGraphEvent(int event, float value);
}
