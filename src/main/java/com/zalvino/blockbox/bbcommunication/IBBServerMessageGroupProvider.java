/*
 * Contract between a communication thread and the handler that passes itself to the thread
 * factory: the handler supplies each message group to send through getNextMessageGroup, and the
 * outcome for that group comes back through the response, timeout or error callback.
 */
package com.zalvino.blockbox.bbcommunication;

import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;

import java.util.List;

public interface IBBServerMessageGroupProvider {
	public abstract List<BBServerMessage> getNextMessageGroup();
	
	public abstract void onMessageGroupResponseReceived(List<BBServerMessage> messageGroup);
	
	public abstract void onMessageGroupTimeOutOccured(List<BBServerMessage> messageGroup);
	
	public abstract void onMessageGroupError(List<BBServerMessage> messageGroup, String errorMessage, Exception e);
}
