/*
 * Fetches the Android context from BBUnityReference and hands it to the inherited static GPS
 * manager initializer. A missing context or any exception during initialization is only logged, so
 * the caller gets no signal that setup failed.
 */
package com.zalvino.blockbox.bblocation.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bblocation.BBGPSLocationManagerStatic;

public class BBGPSLocationManagerUnity extends BBGPSLocationManagerStatic {
	
	protected static final String TAG2 = BBGPSLocationManagerUnity.class.getSimpleName();

	public static void initGPSLocationManager() {
		Context context			= BBUnityReference.getContext();
		if (context != null) {
			try {
				BBGPSLocationManagerStatic.initGPSLocationManager(context);
			} catch (Exception e) {
				BBLog.error(TAG2, "Error while calling initDefaultLocationController", e);
			}
		} else {
			BBLog.error(TAG2, "initDefaultLocationController context not provided");
		}
	}
}
