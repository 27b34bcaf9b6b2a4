/*
 * Hands a finished video recording back to Unity: the recorder calls onVideoRecorded, which joins
 * its three arguments into one semicolon-separated string and sends it to the configured game
 * object and method.
 */
package com.zalvino.blockbox.unity;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbvideo.IBBNativeVideoRecorderDelegate;
import com.unity3d.player.UnityPlayer;

public class IBBNativeVideoRecorderDelegateBridge implements IBBNativeVideoRecorderDelegate {

	protected static final String TAG = IBBNativeVideoRecorderDelegateBridge.class.getSimpleName();
	
	public IBBNativeVideoRecorderDelegateBridge() {
	
	}
	
	protected String mUnityObject;
	public String getUnityObject() {
		return mUnityObject;
	}
	public void setUnityObject(String unityObject) {
		mUnityObject = unityObject;
	}

	protected String mUnityMethodOnVideoRecorded;
	public String getUnityMethodOnVideoRecorded() {
		return mUnityMethodOnVideoRecorded;
	}
	public void setUnityMethodOnVideoRecorded(String unityMethodOnVideoRecorded) {
		mUnityMethodOnVideoRecorded = unityMethodOnVideoRecorded;
	}

	@Override
	public void onVideoRecorded(String uri, int errorCode, String errorMessage) {
		// Uses the same layout as the photo bridge, so for example ("file.mp4", 0, null) becomes
		// "file.mp4;0;".
		final String source = (uri == null ? "" : uri) + ";" + errorCode + ";" + (errorMessage == null ? "" : errorMessage);
		
		try {
			
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnVideoRecorded(), source);
			
		} catch (Exception e){
			// Send failures are logged and swallowed here, so they never reach the recorder that
			// made the call.
			BBLog.error(TAG, "Error while sending message to unity", e);
		}
	}
}
