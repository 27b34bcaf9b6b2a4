package com.zalvino.blockbox.unity;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.log.BBLogLine;
import com.zalvino.blockbox.bbcommon.log.IBBLogListener;
import com.unity3d.player.UnityPlayer;

/**
 * Forwards each added log line to a Unity object as plain text.
 */
public class IBBLogListenerBridge implements IBBLogListener {
	
	protected static final String TAG = IBBLogListenerBridge.class.getSimpleName();

	/**
	 * The name of a Unity object that will receive notifications from the listener
	 */
	protected String mUnityObject;
	
	/**
	 * When a log line is added, sends the log line as text to the Unity object via the interop method defined below
	 */
	protected String mUnityMethodOnLogLineAdded;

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
	
	public String getUnityMethodOnLogLineAdded() {
		return mUnityMethodOnLogLineAdded;
	}

	public void setUnityMethodOnLogLineAdded(String unityMethodOnLogLineAdded) {
		this.mUnityMethodOnLogLineAdded = unityMethodOnLogLineAdded;
	}
	
	@Override
	public void onLogLineAdded(BBLogLine logLine) {

		// The text is whatever BBLogLine.toString() returns. No further formatting or escaping is
		// applied here.
		String result = logLine.toString();

		// A failed send is only logged and is not rethrown.
		try {
			UnityPlayer.UnitySendMessage(getUnityObject(), getUnityMethodOnLogLineAdded(), result);
		}
		catch (Exception exc) {
			BBLog.error(TAG, "Error while sending message to unity", exc);
		}
	}

}
