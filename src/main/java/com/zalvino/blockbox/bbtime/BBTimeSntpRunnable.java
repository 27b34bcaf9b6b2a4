/*
 * Queries one SNTP server on the thread that runs it and publishes the server time and the local
 * time at which it was read. success stays null while pending and is written last.
 */
package com.zalvino.blockbox.bbtime;

import android.os.SystemClock;

import java.util.Date;

public class BBTimeSntpRunnable implements Runnable {
	protected String mTimeServer;
	public volatile Date foundSntpDate = null;
	/**
	 * The local time at which foundSntpDate was taken; the offset is their difference.
	 */
	public volatile Date foundDate = null;
	public volatile Boolean success = null;
	
	public BBTimeSntpRunnable(String timeServer) {
		mTimeServer = timeServer;
	}

	@Override
	public void run() {
		if (BBTime.getSntpClient().requestTime(mTimeServer, (int) BBTime.getTimeout())) {
			foundDate = new Date();
			// Advances the NTP time by the monotonic time elapsed since its reference point. For
			// example, NTP 5000 with reference 200 and elapsed time 260 gives 5060.
			foundSntpDate = new Date(BBTime.getSntpClient().getNtpTime() + SystemClock.elapsedRealtime() - BBTime.getSntpClient().getNtpTimeReference());
			success = true;
		} else {
			success = false;
		}
	}

}
