/*
 * Exposes static entry points for Unity that get a time offset from BBTime by GPS, SNTP or a
 * server. Each calc method first hands BBTime the context held by BBUnityReference. Any exception
 * is logged and turned into a return value of 0.
 */
package com.zalvino.blockbox.bbtime.unity;

import android.util.Log;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbtime.BBTime;

/**
 * Utility class holding static methods to be called by Unity
 */
public class BBTimeUnity {

	static protected final String TAG = BBTimeUnity.class.getSimpleName();

    /**
     * Synchronized on the class, like the other two calc methods, so only one offset calculation
     * runs at a time. A failure also returns 0, so callers cannot tell it from a real zero offset.
     */
    public static synchronized int calcGpsTimeOffset() {
		try {
	    	BBTime.setContext(BBUnityReference.getContext());
			return BBTime.calcGpsTimeOffset();
		} catch (Exception e) {
			BBLog.error(TAG, "Exception while calling calcGpsTimeOffset ", e);
		}
		return 0;
	}

    public static synchronized int calcSntpTimeOffset() {
		Log.i("BBTimeUnity", "calcSntpTimeOffset called");
		try {
			BBTime.setContext(BBUnityReference.getContext());
			return BBTime.calcSntpTimeOffset();
		} catch (Exception e) {
			BBLog.error(TAG, "Exception while calling calcSntpTimeOffset ", e);
		}
		return 0;
	}

    public static synchronized int calcServerTimeOffset() {
		try {
			BBTime.setContext(BBUnityReference.getContext());
			return BBTime.calcServerTimeOffset();
		} catch (Exception e) {
			BBLog.error(TAG, "Exception while calling calcServerTimeOffset ", e);
		}
		return 0;
	}
	
    /**
     * Not synchronized, unlike the calc methods. Exceptions are logged and swallowed.
     */
    public static void setTimeout(long timeout) {
		try {
			BBTime.setTimeout(timeout);
		} catch (Exception e) {
			BBLog.error(TAG, "Exception while calling setTimeout ", e);
		}
	}
}
