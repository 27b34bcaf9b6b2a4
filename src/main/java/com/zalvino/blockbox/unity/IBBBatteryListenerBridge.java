package com.zalvino.blockbox.unity;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbsystem.IBBBatteryListener;
import com.unity3d.player.UnityPlayer;

/**
 * Forwards battery events to a Unity object by name through UnitySendMessage. The object and
 * method names in use at the time of each event are the ones that receive it.
 */
public class IBBBatteryListenerBridge implements IBBBatteryListener {
	
	protected static final String TAG = IBBBatteryListenerBridge.class.getSimpleName();

	/**
	 * The name of a Unity object that will receive notifications from the listener
	 */
	protected String mUnityObject;
	
	/**
	 * When the battery state changes, sends the new state to the Unity object via the interop method defined below
	 * Format: batteryState
	 */
	protected String mUnityMethodOnBatteryStateChanged;
	
	/**
	 * When the battery level changes, sends the new level to the Unity object via the interop method defined below
	 * Format: batteryLevel
	 */
	protected String mUnityMethodOnBatteryLevelChanged;
	
	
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
	
	public String getUnityMethodOnBatteryStateChanged() {
		return mUnityMethodOnBatteryStateChanged;
	}

	public void setUnityMethodOnBatteryStateChanged(
			String unityMethodOnBatteryStateChanged) {
		this.mUnityMethodOnBatteryStateChanged = unityMethodOnBatteryStateChanged;
	}
	
	public String getUnityMethodOnBatteryLevelChanged() {
		return mUnityMethodOnBatteryLevelChanged;
	}

	public void setUnityMethodOnBatteryLevelChanged(
			String unityMethodOnBatteryLevelChanged) {
		this.mUnityMethodOnBatteryLevelChanged = unityMethodOnBatteryLevelChanged;
	}
	
	
	@Override
	public void onBatteryStateChanged(int batteryState) {

		// The value is sent as its decimal string, e.g. state 2 becomes "2".
		String result = batteryState + "";

		// Any exception from the send is logged and swallowed, so it never propagates back to the
		// code that reported the change.
		try {
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnBatteryStateChanged(), result);
		}
		catch (Exception exc) {
			BBLog.error(TAG, "Error while sending message to unity", exc);
		}
	}
	
	@Override
	public void onBatteryLevelChanged(int batteryLevel) {

		// A level of 85 is sent as "85".
		String result = batteryLevel + "";

		try {
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnBatteryLevelChanged(), result);
		}
		catch (Exception exc) {
			BBLog.error(TAG, "Error while sending message to unity", exc);
		}
	}

}
