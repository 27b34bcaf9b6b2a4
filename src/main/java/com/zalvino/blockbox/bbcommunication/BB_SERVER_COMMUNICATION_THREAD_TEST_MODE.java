/*
 * Integer codes picking a test behaviour for the communication thread; handlers copy their
 * TEST_MODE onto each thread they create, and NO_TESTING is the default.
 */
package com.zalvino.blockbox.bbcommunication;

public class BB_SERVER_COMMUNICATION_THREAD_TEST_MODE {
	public static final int NO_TESTING = 0;
	public static final int DUMMY_SERVER = 1;
	public static final int TIME_OUT = 2;
	public static final int INTERNAL_SERVER_ERROR = 3;
	public static final int RESPONSE_EMPTY_BODY = 4;
	public static final int DUMMY_SERVER_POLLING = 5;
	
}
