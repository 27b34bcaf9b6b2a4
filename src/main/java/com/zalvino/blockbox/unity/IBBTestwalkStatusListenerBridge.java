/*
 * Tells Unity when the testwalk status changes, sending to a single configurable game object and
 * method.
 */
package com.zalvino.blockbox.unity;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbmap.IBBTestwalkStatusListener;
import com.unity3d.player.UnityPlayer;

public class IBBTestwalkStatusListenerBridge implements IBBTestwalkStatusListener {

	protected static final String TAG = IBBTestwalkStatusListenerBridge.class.getSimpleName();
	
	protected String mUnityObject;
	public String getUnityObject() {
		return mUnityObject;
	}
	public void setUnityObject(String unityObject) {
		mUnityObject = unityObject;
	}
	
	protected String mUnityMethod;
	public String getUnityMethod() {
		return mUnityMethod;
	}
	public void setUnityMethod(String unityMethod) {
		mUnityMethod = unityMethod;
	}

	@Override
	public void onTestwalkStatusChanged(boolean testwalkStatus, int testwalkMode) {
		
		// The message carries only the status flag, "1" for true and "0" for false.
		String message = (testwalkStatus?"1":"0");
		
		try{
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethod(), message);
		}
		catch (Exception e){
			// Errors from the send are logged and not rethrown, so they never reach whoever
			// reported the status change.
			BBLog.error(TAG, "Error while sending message to unity", e);
		}
		
	}
	
	
}
