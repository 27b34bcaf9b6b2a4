/*
 * Relays three kinds of network events to Unity, each to its own method name on one shared game
 * object. Every callback turns its value into a short string and sends it with
 * UnityPlayer.UnitySendMessage. Each one logs any exception rather than rethrowing it, so failures
 * on the Unity side do not interrupt the code that calls these listeners.
 */
package com.zalvino.blockbox.unity;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbsystem.IBBNetworkListener;
import com.unity3d.player.UnityPlayer;

public class IBBNetworkListenerBridge implements IBBNetworkListener {

	protected static final String TAG = IBBNetworkListenerBridge.class.getSimpleName();
	
	/**
	 * All three callbacks send to this one object; only the method names differ per event.
	 */
	protected String mUnityObject;
	public String getUnityObject(){
		return mUnityObject;
	}
	public void setUnityObject(String unityObject){
		mUnityObject = unityObject;
	}
	
	protected String mUnityMethodOnNetworkStateChanged;
	public String getUnityMethodOnNetworkStateChanged(){
		return mUnityMethodOnNetworkStateChanged;
	}
	public void setUnityMethodOnNetworkStateChanged(String unityMethodOnNetworkStateChanged){
		mUnityMethodOnNetworkStateChanged = unityMethodOnNetworkStateChanged;
	}
	
	protected String mUnityMethodOnNetworkTypeChanged;
	public String getUnityMethodOnNetworkTypeChanged(){
		return mUnityMethodOnNetworkTypeChanged;
	}
	public void setUnityMethodOnNetworkTypeChanged(String unityMethodOnNetworkTypeChanged){
		mUnityMethodOnNetworkTypeChanged = unityMethodOnNetworkTypeChanged;
	}
	
	protected String mUnityMethodOnConnectedChanged;
	public String getUnityMethodOnConnectedChanged(){
		return mUnityMethodOnConnectedChanged;
	}
	public void setUnityMethodOnConnectedChanged(String unityMethodOnConnectedChanged){
		mUnityMethodOnConnectedChanged = unityMethodOnConnectedChanged;
	}
	

	@Override
	public void onNetworkStateChanged(int state) {

		// The int is sent as its decimal text, for example 2 becomes "2", and Unity has to parse
		// it back.
		String message = ""+state;
		
		try{
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnNetworkStateChanged(), message);
		}
		catch (Exception e){
			BBLog.error(TAG, "Error while sending message to unity", e);
		}
		
	}
	
	@Override
	public void onNetworkTypeChanged(int type) {

		// Uses the same decimal encoding as the state callback but goes to a separate method name.
		String message = ""+type;
		
		try{
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnNetworkTypeChanged(), message);
		}
		catch (Exception e){
			BBLog.error(TAG, "Error while sending message to unity", e);
		}
		
	}
	
	@Override
	public void onConnectedChanged(boolean isOnline) {

		// Online is encoded as "1" and offline as "0", the same boolean form the other bridges
		// use.
		String message = (isOnline?"1":"0");
		
		try{
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnConnectedChanged(), message);
		}
		catch (Exception e){
			BBLog.error(TAG, "Error while sending message to unity", e);
		}
		
	}
	
	
}
