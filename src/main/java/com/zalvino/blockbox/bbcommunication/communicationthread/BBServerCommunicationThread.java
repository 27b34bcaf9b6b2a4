/*
 * Holds the settings and control state that every server communication runnable shares: a service
 * URL and a file-upload URL, a message group provider, a timeout, an Android Context and a status
 * value. Subclasses supply run() and getServiceProtocol(). The start, pause and stop methods only
 * write the volatile status field. They neither create, start nor interrupt a thread. The timeout
 * and status getters fill in defaults lazily when their fields are null.
 */
package com.zalvino.blockbox.bbcommunication.communicationthread;

import android.content.Context;

import com.zalvino.blockbox.bbcommunication.BB_SERVER_COMMUNICATION_THREAD_STATUS;
import com.zalvino.blockbox.bbcommunication.BB_SERVER_COMMUNICATION_THREAD_TEST_MODE;
import com.zalvino.blockbox.bbcommunication.IBBServerMessageGroupProvider;

public abstract class BBServerCommunicationThread implements Runnable {
	protected static final String TAG = BBServerCommunicationThread.class.getSimpleName();
	protected Thread mMyThread ;
	protected String mServiceURL;				// e.g. https://[host]:[port]/[path]/
	protected String mFileUploadServiceURL;		// optional; note it terminates with /
	protected IBBServerMessageGroupProvider mServerMessageGroupProvider;
	// set before the thread starts and read by it, so its first read can't overwrite startCommunication's 1
	protected volatile Integer mCommunicationThreadStatus = BB_SERVER_COMMUNICATION_THREAD_STATUS.UNKNOWN;
	protected Long mMaxTimeout;				// in msec, default 2 minutes (120000 msec)
	protected Context	mContext;
	// used for tests
	public int  TEST_MODE = BB_SERVER_COMMUNICATION_THREAD_TEST_MODE.NO_TESTING;
	
	public Thread getMyThread() {
		return mMyThread;
	}
	protected void setMyThread(Thread myThread) {
		this.mMyThread = myThread;
	}
	public String getServiceURL() {
		return mServiceURL;
	}
	/**
	 * Makes sure the stored URL ends in '/', e.g. "host/path" becomes "host/path/" and
	 * "host/path/" is kept as is. The argument must be non-null and non-empty, since
	 * charAt(length() - 1) throws on an empty string.
	 */
	protected void setServiceURL(String serviceURL) {
		// add an ending / if absent
		if (serviceURL.charAt(serviceURL.length() - 1) != '/')
			serviceURL = new StringBuilder(serviceURL).append('/').toString();
		this.mServiceURL = serviceURL;
	}
	public String getFileUploadServiceURL() {
		return mFileUploadServiceURL;
	}
	/**
	 * Same trailing-slash rule as setServiceURL, with the same non-null, non-empty requirement on
	 * the argument.
	 */
	protected void setFileUploadServiceURL(String fileUploadServiceURL) {
		// add an ending / if absent
		if (fileUploadServiceURL.charAt(fileUploadServiceURL.length() - 1) != '/')
			fileUploadServiceURL = new StringBuilder(fileUploadServiceURL).append('/').toString();
		this.mFileUploadServiceURL = fileUploadServiceURL;
	}
	public IBBServerMessageGroupProvider getServerMessageGroupProvider() {
		return mServerMessageGroupProvider;
	}
	protected void setServerMessageGroupProvider(
			IBBServerMessageGroupProvider serverMessageGroupProvider) {
		this.mServerMessageGroupProvider = serverMessageGroupProvider;
	}
	public abstract int getServiceProtocol(); 

	public int getCommunicationThreadStatus() {
		// A null status reads as UNKNOWN and is stored back, so the int return never triggers an
		// unboxing NullPointerException.
		if (mCommunicationThreadStatus == null) mCommunicationThreadStatus = BB_SERVER_COMMUNICATION_THREAD_STATUS.UNKNOWN;
		return mCommunicationThreadStatus;
	}
	protected void setCommunicationThreadStatus(int communicationThreadStatus) {
		this.mCommunicationThreadStatus = communicationThreadStatus;
	}
	public long getMaxTimeout() {
		// Falls back to 120000 ms only when setMaxTimeout was never called; a caller-set 0 stays
		// 0.
		if (mMaxTimeout == null) mMaxTimeout = 120000L;
		return mMaxTimeout;
	}
	public void setMaxTimeout(long maxTimeout) {
		this.mMaxTimeout = maxTimeout;
	}
	
	
	public Context getContext() {
		return mContext;
	}
	public void setContext(Context context) {
		this.mContext = context;
	}
	/**
	 * These three methods only record the requested state; how work begins, pauses or halts is up
	 * to the subclass's run().
	 */
	public void startCommunication() {
		setCommunicationThreadStatus(BB_SERVER_COMMUNICATION_THREAD_STATUS.STARTED);
	}
	public void pauseCommunication() {
		setCommunicationThreadStatus(BB_SERVER_COMMUNICATION_THREAD_STATUS.PAUSED);
	}	
	public void stopCommunication() {
		setCommunicationThreadStatus(BB_SERVER_COMMUNICATION_THREAD_STATUS.STOPPED);
	}
	
	
	
	
	public abstract void run();

}
