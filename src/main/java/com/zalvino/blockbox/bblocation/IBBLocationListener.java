/*
 * Callbacks through which location managers deliver new fixes, headings and availability changes.
 */
package com.zalvino.blockbox.bblocation;

public interface IBBLocationListener {

	void onLocationChanged(BBLocation location);
	
	void onHeadingChanged(BBHeading heading);
	
	void onStatusChanged(BBLocationSourceStatus status);

}
