/*
 * Integer codes for the lifecycle state of a server communication thread, with UNKNOWN as -1.
 */
package com.zalvino.blockbox.bbcommunication;

public class BB_SERVER_COMMUNICATION_THREAD_STATUS {
	public static final int UNKNOWN = -1;
	public static final int CREATED = 0;
	public static final int STARTED = 1;
	public static final int PAUSED = 2;
	public static final int STOPPED = 3;	
	
}
