package com.zalvino.blockbox.unity;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bblocation.BBHeading;
import com.zalvino.blockbox.bblocation.BBLocation;
import com.zalvino.blockbox.bblocation.BBLocationSourceStatus;
import com.zalvino.blockbox.bblocation.IBBLocationListener;
import com.unity3d.player.UnityPlayer;

/**
 * Forwards location, heading and status events to a Unity object as comma-separated strings
 * through UnitySendMessage.
 */
public class IBBLocationListenerBridge implements IBBLocationListener {
	
	protected static final String TAG = IBBLocationListenerBridge.class.getSimpleName();

	/**
	 * The name of a Unity object that will receive notifications from the listener
	 */
	protected String mUnityObject;
	
	/**
	 * When a location changes, sends the new location to the Unity object via the interop method defined below
	 * Format: 
	 * "longitude,latitude,altitude,speed,horizontalAccuracy,verticalAccuracy,timestamp,locationSource"
	 */
	protected String mUnityMethodOnLocationChanged;
	
	/**
	 * When the heading changes, sends the new heading to the Unity object via the interop method defined below
	 * Format: "trueHeading,magneticHeading,magneticHeadingAccuracy,timestamp,locationSource"
	 */
	protected String mUnityMethodOnHeadingChanged;
	
	/**
	 * When the status of a location change, sends its new status to the Unity object via the interop method defined below
	 * Format: "status,locationSource"
	 */
	protected String mUnityMethodOnStatusChanged;
	
	
	/**
	 * The name of a Unity object that will receive notifications from the listener
	 */
	public String getUnityObject() {
		return mUnityObject;
	}

	/**
	 * The name of a Unity object that will receive notifications from the listener
	 */
	public void setUnityObject(final String unityObject) {
		this.mUnityObject = unityObject;
	}
	
	public String getUnityMethodOnLocationChanged() {
		return mUnityMethodOnLocationChanged;
	}

	public void setUnityMethodOnLocationChanged(String unityMethodOnLocationChanged) {
		this.mUnityMethodOnLocationChanged = unityMethodOnLocationChanged;
	}
	
	public String getUnityMethodOnHeadingChanged() {
		return mUnityMethodOnHeadingChanged;
	}

	public void setUnityMethodOnHeadingChanged(String unityMethodOnHeadingChanged) {
		this.mUnityMethodOnHeadingChanged = unityMethodOnHeadingChanged;
	}
	
	public String getUnityMethodOnStatusChanged() {
		return mUnityMethodOnStatusChanged;
	}

	public void setUnityMethodOnStatusChanged(String unityMethodOnStatusChanged) {
		this.mUnityMethodOnStatusChanged = unityMethodOnStatusChanged;
	}
	
	
	@Override
	public void onLocationChanged(BBLocation location) {

		// Field order is fixed and matches the format documented on mUnityMethodOnLocationChanged,
		// with longitude before latitude. For example, longitude 4.35 and latitude 50.85 start the
		// string as "4.35,50.85,". Values use Java's default string conversion and are not quoted.
		String result = location.getPosition().getLongitude() + "," + location.getPosition().getLatitude() + "," + location.getAltitude() + "," + location.getSpeed() + "," + location.getHorizontalAccuracy() + "," + location.getVerticalAccuracy() + "," + location.getTimestamp() + "," + location.getLocationSource();

		// Send failures are logged and not rethrown.
		try {
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnLocationChanged(), result);
		}
		catch (Exception exc) {
			BBLog.error(TAG, "Error while sending message to unity", exc);
		}
	}
	
	@Override
	public void onHeadingChanged(BBHeading heading) {

		// Five fields in the order documented on mUnityMethodOnHeadingChanged. Reordering them
		// here changes what the Unity side reads in each position.
		String result =		heading.getTrueHeading() + 
							"," + heading.getMagneticHeading() + 
							"," + heading.getMagneticHeadingAccuracy() + 
							"," + heading.getTimestamp() + 
							"," + heading.getLocationSource();

		try {
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnHeadingChanged(), result);
		}
		catch (Exception exc) {
			BBLog.error(TAG, "Error while sending message to unity", exc);
		}
	}
	
	@Override
	public void onStatusChanged(BBLocationSourceStatus status) {

		// Two fields, status first and then the location source.
		String result = status.getStatus() + "," + status.getLocationSource();

		try {
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnStatusChanged(), result);
		}
		catch (Exception exc) {
			BBLog.error(TAG, "Error while sending message to unity", exc);
		}
	}

}
