package com.zalvino.blockbox.unity;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbmap.IBBMapChangedListener;
import com.unity3d.player.UnityPlayer;

/**
 * Forwards map change-start, tap, pan and zoom events to a Unity object by name. Only zoom carries
 * a value.
 */
public class IBBMapChangedListenerBridge implements IBBMapChangedListener {
	
	protected static final String TAG = IBBMapChangedListenerBridge.class.getSimpleName();

	/**
	 * The name of a Unity object that will receive notifications from the listener
	 */
	protected String mUnityObject;
	
	/**
	 * When the map change starts, this method will be called in the Unity object
	 * Format: 
	 * ""
	 */
	protected String mUnityMethodOnMapChangeStart;

	/**
	 * When the map is tapped, this method will be called in the Unity object
	 * Format: 
	 * ""
	 */
	protected String mUnityMethodOnMapTap;
	
	/**
	 * When the map is panned, this method will be called in the Unity object
	 * Format: 
	 * ""
	 */
	protected String mUnityMethodOnMapPan;
	
	/**
	 * When the map zoom is changed, this method will be called in the Unity object
	 * Format: 
	 * "zoomLevel"
	 */
	protected String mUnityMethodOnMapZoom;
	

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
	
	public String getUnityMethodOnMapChangeStart() {
		return mUnityMethodOnMapChangeStart;
	}

	public void setUnityMethodOnMapChangeStart(String unityMethodOnMapChangeStart) {
		this.mUnityMethodOnMapChangeStart = unityMethodOnMapChangeStart;
	}
	
	public String getUnityMethodOnMapTap() {
		return mUnityMethodOnMapTap;
	}

	public void setUnityMethodOnMapTap(String unityMethodOnMapTap) {
		this.mUnityMethodOnMapTap = unityMethodOnMapTap;
	}
	
	public String getUnityMethodOnMapPan() {
		return mUnityMethodOnMapPan;
	}

	public void setUnityMethodOnMapPan(String unityMethodOnMapPan) {
		this.mUnityMethodOnMapPan = unityMethodOnMapPan;
	}
	
	public String getUnityMethodOnMapZoom() {
		return mUnityMethodOnMapZoom;
	}

	public void setUnityMethodOnMapZoom(String unityMethodOnMapZoom) {
		this.mUnityMethodOnMapZoom = unityMethodOnMapZoom;
	}
	

	@Override
	public void onMapChangeStart() {

		// Change-start, tap and pan carry no data, so an empty string is sent as the message
		// argument.
		String result = "";

		// Any exception from the send is logged and swallowed rather than passed back to the map
		// code that raised the event.
		try {
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnMapChangeStart(), result);
		}
		catch (Exception exc) {
			BBLog.error(TAG, "Error while sending message to unity", exc);
		}
	}
	
	@Override
	public void onMapTap() {

		String result = "";

		try {
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnMapTap(), result);
		}
		catch (Exception exc) {
			BBLog.error(TAG, "Error while sending message to unity", exc);
		}
	}
	
	@Override
	public void onMapPan() {

		String result = "";

		try {
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnMapPan(), result);
		}
		catch (Exception exc) {
			BBLog.error(TAG, "Error while sending message to unity", exc);
		}
	}
	
	@Override
	public void onMapZoom(int newZoomLevel) {

		// A zoom level of 15 is sent as "15".
		String result = newZoomLevel + "";

		try {
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnMapZoom(), result);
		}
		catch (Exception exc) {
			BBLog.error(TAG, "Error while sending message to unity", exc);
		}
	}

}
