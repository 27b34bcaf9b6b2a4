/*
 * Callbacks BBPoint calls synchronously under its listener lock, after the matching setter stores
 * the new value, or from playerInProximity.
 */
package com.zalvino.blockbox.bbpoint;

public interface IBBPointListener {
	public void onTriggerableForChanged(BBPoint point);
	public void onTriggeredForChanged(BBPoint point);
	public void onActivatedForChanged(BBPoint point);
	public void onPositionChanged(BBPoint point);
	public void onHeadingChanged(BBPoint point);
	public void onProximity(BBPoint point, BBPlayer player);
}
