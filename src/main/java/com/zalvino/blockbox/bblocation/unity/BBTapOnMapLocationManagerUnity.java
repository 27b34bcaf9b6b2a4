/*
 * Creates a tap-on-map location manager directly, without a location controller, using the map's
 * dummy position provider from BBUnityReference. The context is only checked for null and is not
 * passed on. After polling for the provider, the method hands whatever it holds to the inherited
 * static initializer, then sets walking speed and the enable flag on the returned manager.
 * Failures are only logged.
 */
package com.zalvino.blockbox.bblocation.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProvider;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bblocation.BBTapOnMapLocationManager;
import com.zalvino.blockbox.bblocation.BBTapOnMapLocationManagerStatic;

public class BBTapOnMapLocationManagerUnity extends BBTapOnMapLocationManagerStatic{
	protected static final String TAG2 = BBTapOnMapLocationManagerUnity.class.getSimpleName();

	
	public static void initTapOnMapLocationController(float testwalkInterpolatedWalkingSpeed, boolean interpolatedWalkingEnabled) {
		Context context					= BBUnityReference.getContext();
		if (context != null) {
			try {
				IBBDummyPositionProvider dummyPositionProvider	= BBUnityReference.getMapDummyPositionProvider();
				int count						= 0;
				// wait up to 100 x 100 ms for the map's dummy position provider
				while ((dummyPositionProvider == null) && (count < 100)) {
					count++;
					// Interrupts are ignored and polling continues; if the provider never appears,
					// null is handed to the initializer.
					try {Thread.sleep(100);} catch (InterruptedException ie) {}
					dummyPositionProvider		= BBUnityReference.getMapDummyPositionProvider();
				}
				BBTapOnMapLocationManager bbTapOnMapLocationManager	= BBTapOnMapLocationManagerStatic.initTapOnMapLocationManager(dummyPositionProvider);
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
