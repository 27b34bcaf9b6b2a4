/*
 * Single callback that receives an int server communication status code.
 */
package com.zalvino.blockbox.bbcommunication;

public interface IBBServerCommunicationListener {
	public abstract void onServerCommunicationStatusChanged(int serverCommunicationStatus);
}
