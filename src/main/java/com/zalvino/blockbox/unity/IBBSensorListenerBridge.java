/*
 * Pushes sensor readings to Unity as text, sending one message per change to the game object and
 * method set on this bridge.
 */
package com.zalvino.blockbox.unity;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbsensor.IBBSensorListener;
import com.unity3d.player.UnityPlayer;

public class IBBSensorListenerBridge implements IBBSensorListener {

	protected static final String TAG = IBBSensorListenerBridge.class.getSimpleName();
	
	protected String mUnityObject;
	public String getUnityObject(){
		return mUnityObject;
	}
	public void setUnityObject(String unityObject){
		mUnityObject = unityObject;
	}
	
	protected String mUnityMethodOnSensorChanged;
	public String getUnityMethodOnSensorChanged(){
		return mUnityMethodOnSensorChanged;
	}
	public void setUnityMethodOnSensorChanged(String unityMethodOnSensorChanged){
		mUnityMethodOnSensorChanged = unityMethodOnSensorChanged;
	}

	@Override
	public void onSensorChanged(int sensorType, float[] values) {

		// Only the first three values are sent, so type 1 with {0.5f, 9.8f, -0.1f} gives
		// "1;0.5;9.8;-0.1". An array shorter than three throws here, before the try, so that
		// exception reaches the caller instead of the log.
		String message = sensorType+";"+values[0]+";"+values[1]+";"+values[2];
		
		try{
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnSensorChanged(), message);
		}
		catch (Exception e){
			BBLog.error(TAG, "Error while sending message to unity", e);
		}
		
	}

}
