/*
 * Contract for a server message queue: producers push messages, a consumer takes the next ready
 * one, and handled messages are removed explicitly.
 */
package com.zalvino.blockbox.bbcommunication.messagequeue;

import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;

public interface IBBServerMessageQueue {
	public void pushServerMessage(BBServerMessage serverMessage) ;
	public BBServerMessage getNextServerMessage() ;
	public void updateStatusServerMessage(BBServerMessage serverMessage) ;
	public void removeServerMessage(BBServerMessage serverMessage) ;
	public void removeAllServerMessages() ;
	public int size() ;
}
