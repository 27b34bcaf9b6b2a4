/*
 * Reports clock synchronisation results to Unity. GPS and SNTP syncs each have their own callback
 * and target method name, while both send to one shared game object. Each result is packed as a
 * success flag and an offset separated by a semicolon.
 */
package com.zalvino.blockbox.unity;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbtime.IBBTimeUnityCallback;
import com.unity3d.player.UnityPlayer;

public class IBBTimeUnityCallbackBridge implements IBBTimeUnityCallback {

	protected static final String TAG = IBBTimeUnityCallbackBridge.class.getSimpleName();
	
	protected String mUnityObject;
	public String getUnityObject(){
		return mUnityObject;
	}
	public void setUnityObject(String unityObject){
		mUnityObject = unityObject;
	}
	
	/**
	 * This field is read when onGpsTimeSync fires, so setting it later redirects only the GPS
	 * results that come after.
	 */
	protected String mUnityMethodOnGpsTimeSync;
	public String getUnityMethodOnGpsTimeSync(){
		return mUnityMethodOnGpsTimeSync;
	}
	
	protected String mUnityMethodOnSntpTimeSync;
	public String getUnityMethodOnSntpTimeSync(){
		return mUnityMethodOnSntpTimeSync;
	}
	
	public void setUnityMethodOnGpsTimeSync(String unityMethodOnGpsTimeSync){
		mUnityMethodOnGpsTimeSync = unityMethodOnGpsTimeSync;
	}
	
	public void setUnityMethodOnSntpTimeSync(String unityMethodOnSntpTimeSync){
		mUnityMethodOnSntpTimeSync = unityMethodOnSntpTimeSync;
	}
	
	@Override
	public void onGpsTimeSync(boolean success, int gpsOffset) {
		
		// The flag is built as an int, not a boolean, so success with offset -250 gives "1;-250"
		// rather than "true;-250".
		final String message = (success?1:0) + ";" + gpsOffset;
		
		try{
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnGpsTimeSync(), message);
		}
		catch (Exception e){
			BBLog.error(TAG, "Error while sending message to unity", e);
		}
		
	}

	@Override
	public void onSntpTimeSync(boolean success, int sntpOffset) {
		
		// Uses the same flag-and-offset layout as the GPS message.
		String message = (success?1:0) + ";" + sntpOffset;
		
		try{
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnSntpTimeSync(), message);
		}
		catch (Exception e){
			BBLog.error(TAG, "Error while sending message to unity", e);
		}
		
	}

}
