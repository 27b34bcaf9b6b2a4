package com.zalvino.blockbox.bbcommon.log;

import android.content.Context;

/**
 * Stand-in for the client of the NSLogger desktop log viewer, which can't run here. It keeps the
 * settings it is given and writes each log line on standard output.
 */
public class NSLoggerClient {

	protected String mHost;
	protected int mPort;
	protected String mBonjourServiceName;

	public NSLoggerClient(Context context) {
	}

	public void setRemoteHost(String host, int port, boolean useSSL) {
		mHost = host;
		mPort = port;
	}

	public void setupBonjour(String bonjourServiceType, String bonjourServiceName, boolean useSSL) {
		mBonjourServiceName = bonjourServiceName;
	}

	public void log(String tag, int level, String message) {
		System.out.println("NSLogger " + tag + " [" + level + "] " + message);
	}
}
