/*
 * Receives BBTimeUnity's results: whether a sync worked and the offset in milliseconds, which is 0
 * on failure.
 */
package com.zalvino.blockbox.bbtime;

public interface IBBTimeUnityCallback {
	public void onGpsTimeSync(boolean synced, int offset);
	public void onSntpTimeSync(boolean synced, int offset);
}
