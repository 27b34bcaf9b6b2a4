/*
 * Integer codes for server communication status; handlers set NORMAL on replies and TIMEOUT on
 * timeouts.
 */
package com.zalvino.blockbox.bbcommunication;

public class BB_SERVER_COMMUNICATION_STATUS {
	public static final int UNKNOWN = -1;
	public static final int NORMAL = 0;
	public static final int TIMEOUT = 1;	
	
}
