package com.zalvino.blockbox.unity;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbmap.osmdroidmap.IBBMapBoxPreloadMapTileCallback;
import com.unity3d.player.UnityPlayer;

/**
 * Reports the start, progress and end of a map tile preload to a Unity object through
 * UnitySendMessage.
 */
public class IBBMapBoxPreloadMapTileCallbackBridge implements IBBMapBoxPreloadMapTileCallback {
	
	protected static final String TAG = IBBMapBoxPreloadMapTileCallbackBridge.class.getSimpleName();

	/**
	 * The name of a Unity object that will receive notifications from the listener
	 */
	protected String mUnityObject;
	
	/**
	 * When the preload starts, this method will be called in the Unity object
	 * Format: ""
	 */
	protected String mUnityMethodOnPreloadStarted;
	
	/**
	 * While the preload process continues, this method will be called in the Unity object with the progress in percent
	 * Format: 
	 * "progressPercentage"
	 */
	protected String mUnityMethodOnPreloadProgressChanged;
	
	/**
	 * When the preload process is finished, this method will be called in the Unity object
	 * Format: 
	 * "success" (a 1 or 0 value)
	 */
	protected String mUnityMethodOnPreloadFinished;
	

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
	
	public String getUnityMethodOnPreloadStarted() {
		return mUnityMethodOnPreloadStarted;
	}

	public void setUnityMethodOnPreloadStarted(String unityMethodOnPreloadStarted) {
		this.mUnityMethodOnPreloadStarted = unityMethodOnPreloadStarted;
	}

	public String getUnityMethodOnPreloadProgressChanged() {
		return mUnityMethodOnPreloadProgressChanged;
	}

	public void setUnityMethodOnPreloadProgressChanged(String unityMethodOnPreloadProgressChanged) {
		this.mUnityMethodOnPreloadProgressChanged = unityMethodOnPreloadProgressChanged;
	}

	public String getUnityMethodOnPreloadFinished() {
		return mUnityMethodOnPreloadFinished;
	}

	public void setUnityMethodOnPreloadFinished(String unityMethodOnPreloadFinished) {
		this.mUnityMethodOnPreloadFinished = unityMethodOnPreloadFinished;
	}
	

	@Override
	public void onPreloadStarted() {

		// UnitySendMessage always takes a message argument, so an event without data sends an
		// empty string.
		String result = "";

		// Any exception from the send is logged and swallowed rather than passed back to the
		// preload code.
		try {
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnPreloadStarted(), result);
		}
		catch (Exception exc) {
			BBLog.error(TAG, "Error while sending message to unity", exc);
		}
	}

	@Override
	public void onPreloadProgressChanged(float progressPercentage) {

		// The float uses Java's default conversion, e.g. 42.5f becomes "42.5" and 100f becomes
		// "100.0".
		String result = progressPercentage + "";

		try {
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnPreloadProgressChanged(), result);
		}
		catch (Exception exc) {
			BBLog.error(TAG, "Error while sending message to unity", exc);
		}
	}
	
	@Override
	public void onPreloadFinished(boolean error) {

		// The boolean is encoded as "1" or "0" to match the format documented on
		// mUnityMethodOnPreloadFinished.
		String result = error ? "0" : "1";

		try {
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnPreloadFinished(), result);
		}
		catch (Exception exc) {
			BBLog.error(TAG, "Error while sending message to unity", exc);
		}
	}

}
