/*
 * Integer codes for the protocol passed as serviceProtocol to the handlers and the thread factory.
 */
package com.zalvino.blockbox.bbcommunication;

public class BB_SERVER_COMMUNICATON_PROTOCOL {
	public static final int HTTP_JSON = 0;
	
}
