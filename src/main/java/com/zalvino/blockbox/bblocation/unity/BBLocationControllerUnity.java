/*
 * Static wrappers that query and start location sources without the caller passing an Android
 * context; each call reads the context from BBUnityReference. When the context is null, methods
 * log an error and return false or do nothing. Initialization exceptions are caught and logged,
 * never rethrown. The tap-on-map setup polls for the map's dummy position provider, builds the
 * controller, then configures the tap-on-map manager registered in it.
 */
package com.zalvino.blockbox.bblocation.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProvider;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bblocation.BBLocationController;
import com.zalvino.blockbox.bblocation.BBLocationControllerStatic;
import com.zalvino.blockbox.bblocation.BBLocationManagerMapEntry;
import com.zalvino.blockbox.bblocation.BBTapOnMapLocationManager;
import com.zalvino.blockbox.bblocation.BB_LOCATION_SOURCE;

public class BBLocationControllerUnity extends BBLocationControllerStatic {

	protected static final String TAG2 = BBLocationControllerUnity.class.getSimpleName();
	

	/**
	 * Returns false both when GPS is off and when no context exists, so a false result cannot tell
	 * these cases apart.
	 */
	public static boolean isGpsEnabled() {
		Context context			= BBUnityReference.getContext();
		if (context != null) {
			return BBLocationController.isGpsEnabled(context);
		} else {
			BBLog.error(TAG2, "isGpsEnabled context not provided");
			return false;
		}
	}
	
	public static boolean isWlanLocationEnabled() {
		Context context			= BBUnityReference.getContext();
		if (context != null) {
			return BBLocationController.isWlanLocationEnabled(context);
		} else {
			BBLog.error(TAG2, "isWlanLocationEnabled context not provided");
			return false;
		}
	}

	public static void initDefaultLocationController() {
		Context context			= BBUnityReference.getContext();
		if (context != null) {
			try {
				BBLocationControllerStatic.initDefaultLocationController(context);
			} catch (Exception e) {
				BBLog.error(TAG2, "Error while calling initDefaultLocationController", e);
			}
		} else {
			BBLog.error(TAG2, "initDefaultLocationController context not provided");
		}
	}

	public static void initDefaultTapOnMapLocationController(float testwalkInterpolatedWalkingSpeed, boolean interpolatedWalkingEnabled) {
		Context context					= BBUnityReference.getContext();
		if (context != null) {
			try {
				IBBDummyPositionProvider dummyPositionProvider	= BBUnityReference.getMapDummyPositionProvider();
				int count						= 0;
				// wait up to 100 x 100 ms for the map's dummy position provider
				while ((dummyPositionProvider == null) && (count < 100)) {
					count++;
					// An interrupt is swallowed and polling continues. After 100 misses the
					// provider is still null and is passed on as is.
					try {Thread.sleep(100);} catch (InterruptedException ie) {}
					dummyPositionProvider		= BBUnityReference.getMapDummyPositionProvider();
				}
				BBLocationController bbLocationController = BBLocationControllerStatic.initDefaultTapOnMapLocationController(context, dummyPositionProvider);
				// Any exception from this lookup or cast, such as a missing tap-on-map entry,
				// lands in the catch below and leaves the walking settings unset.
				BBTapOnMapLocationManager bbTapOnMapLocationManager	= (BBTapOnMapLocationManager)bbLocationController.getLocationManagerMap().get(BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE).getLocationManager();
				bbTapOnMapLocationManager.setInterpolatedWalkingSpeed(testwalkInterpolatedWalkingSpeed);
				bbTapOnMapLocationManager.setInterpolatedWalkingEnabled(interpolatedWalkingEnabled);
			} catch (Exception e) {
				BBLog.error(TAG2, "Error while calling initDefaultTapOnMapLocationController", e);
			}
		} else {
			BBLog.error(TAG2, "initDefaultLocationController context not provided");
		}
	}
	

}
