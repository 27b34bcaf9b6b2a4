/*
 * Declares one no-argument notification each for GPS, SNTP and server time.
 */
package com.zalvino.blockbox.bbtime;

public interface IBBTimeListener {
	public void onGpsTimeSynced();
	public void onSntpTimeSynced();
	public void onServerTimeSynced();
}
