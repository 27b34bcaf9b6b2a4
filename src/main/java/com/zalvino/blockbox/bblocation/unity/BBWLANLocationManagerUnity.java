/*
 * Fetches the Android context from BBUnityReference and passes it to the inherited static WLAN
 * manager initializer. If the context is null or initialization throws, the method only logs an
 * error and returns normally, so callers cannot detect the failure.
 */
package com.zalvino.blockbox.bblocation.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bblocation.BBWLANLocationManagerStatic;

public class BBWLANLocationManagerUnity extends BBWLANLocationManagerStatic {
	
	protected static final String TAG2 = BBWLANLocationManagerUnity.class.getSimpleName();

	public static void initWLANLocationManager() {
		Context context			= BBUnityReference.getContext();
		if (context != null) {
			try {
				BBWLANLocationManagerStatic.initWLANLocationManager(context);
			} catch (Exception e) {
				BBLog.error(TAG2, "Error while calling initDefaultLocationController", e);
			}
		} else {
			BBLog.error(TAG2, "initDefaultLocationController context not provided");
		}
	}
}
