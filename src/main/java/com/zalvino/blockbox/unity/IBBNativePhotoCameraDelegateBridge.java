/*
 * Forwards the camera's photo result to Unity as one text message, sent through
 * UnityPlayer.UnitySendMessage to the game object and method named by the two settable fields.
 * Both fields are read each time the callback fires, so whatever they hold when the photo finishes
 * decides where the message goes.
 */
package com.zalvino.blockbox.unity;

import com.zalvino.blockbox.bbcamera.unity.IBBNativePhotoCameraDelegate;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.unity3d.player.UnityPlayer;

public class IBBNativePhotoCameraDelegateBridge implements IBBNativePhotoCameraDelegate {

	protected static final String TAG = IBBNativePhotoCameraDelegateBridge.class.getSimpleName();
	
	protected String mUnityObject;
	public String getUnityObject(){
		return mUnityObject;
	}
	public void setUnityObject(String unityObject){
		mUnityObject = unityObject;
	}
	
	protected String mUnityMethodOnPictureTaken;
	public String getUnityMethodOnPictureTaken(){
		return mUnityMethodOnPictureTaken;
	}
	public void setUnityMethodOnPictureTaken(String unityMethodOnPictureTaken){
		mUnityMethodOnPictureTaken = unityMethodOnPictureTaken;
	}
	
	@Override
	public void onPhotoTaken(String uri, int errorCode, String errorMessage) {
		
		// A null uri or error message becomes empty text, so for example (null, 2, "busy") gives
		// ";2;busy".
		String message = (uri == null ? "" : uri) + ";" + errorCode + ";" + (errorMessage == null ? "" : errorMessage);
		
		try{
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnPictureTaken(), message);
		}
		catch (Exception e){
			BBLog.error(TAG, "Error while sending message to unity", e);
		}
	}
	
	
}
