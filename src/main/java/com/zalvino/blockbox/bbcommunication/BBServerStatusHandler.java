/*
 * Runs a one-shot server check from the caller's thread. A static entry point builds a handler,
 * sets the test kind and timeout, and starts a communication thread, which takes one test message
 * from getNextMessageGroup. The caller then sleeps in a loop until one of the three response
 * callbacks fills testResult. The accessibility check turns that value into a Boolean, and the
 * speed check into the milliseconds between handing out the group and getting the reply.
 * currentTest must be set before start, because the callbacks branch on it, and the handler is
 * stopped once the result is read or the wait is interrupted.
 */
package com.zalvino.blockbox.bbcommunication;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;
import com.zalvino.blockbox.bbcommon.communication.exceptions.BBServerMessageIncorrectArgumentTypeException;
import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommunication.communicationthread.BBServerCommunicationThread;
import com.zalvino.blockbox.bbcommunication.communicationthread.BBServerCommunicationThreadFactory;
import com.zalvino.blockbox.bbcommunication.exceptions.BBUnknownServiceProtocolException;
import com.zalvino.blockbox.bbsystem.BBNetwork;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BBServerStatusHandler extends BBServerCommunicationHandlerBase implements IBBServerMessageGroupProvider{
	protected final static String TAG2 = BBServerStatusHandler.class.getSimpleName();
		
	/**
	 * Values for currentTest: the callbacks store a Boolean for the first and a Long for the
	 * second, and store nothing when currentTest holds neither, as with its default of 0.
	 */
	protected static final int SERVER_ACCESSIBILITY_TEST = 1;
	protected static final int SERVER_SPEED_TEST = 2;
	protected int currentTest;
	
	
	protected BBServerCommunicationThread mCommunicationThread;
	protected String mTestingMethod;
	protected Map<String,Object> mTestingMethodArguments;
	
	/**
	 * Written by the callbacks and polled by the static check methods on the caller's thread;
	 * volatile makes that write visible to the waiting loop. Stays null until a callback runs.
	 */
	protected volatile Object testResult; 
	/**
	 * Set each time getNextMessageGroup hands out a group; the speed callback subtracts it from
	 * the reply time.
	 */
	protected Date lastMessageGroupSendTimestamp;
	
	/**
	 * Static, so one value applies to every status handler; start copies it onto each new
	 * communication thread.
	 */
	public static int TEST_MODE = 0;
	
	protected BBServerStatusHandler(
			String serviceURL,
			int serviceProtocol,
			Context context){
		//throw exception if context not provided
		if (context==null)throw new BBContextNotProvidedException();
				
		//mServiceURL is a directory, normalize it to end with a /
		if (serviceURL.length()>0 && serviceURL.charAt(serviceURL.length()-1)!='/')
			serviceURL= serviceURL + '/';		
		
		mServiceURL = serviceURL;
		mServiceProtocol = serviceProtocol;
		
		mContext = context;		
	}
		
	/**
	 * Factory to create BBServerStatusHandler

	 * @return created server status handler
	 */
	protected static BBServerStatusHandler initServerStatusHandler(
			String serviceURL,
			int serviceProtocol,
			Context context){

		return new 
		BBServerStatusHandler(serviceURL, 
				serviceProtocol, 
				context);
	}
	
	public BBServerCommunicationThread getCommunicationThread(){
		return mCommunicationThread;
	}
	
	/**
	 * Falls back to "echo" when no method was set, which is the case when the short check
	 * overloads pass null.
	 */
	protected String getTestingMethod(){
		if (mTestingMethod==null)
			mTestingMethod = "echo";
		return mTestingMethod;
	}
	
	protected void setTestingMethod(String testingMethod){
		mTestingMethod = testingMethod;
	}
	
	/**
	 * With no arguments set, creates and keeps a map with the single key "echo" mapped to "echo".
	 */
	public Map<String, Object> getTestingMethodArguments(){
		if (mTestingMethodArguments==null){
			mTestingMethodArguments = new HashMap<String, Object>();
			mTestingMethodArguments.put("echo", "echo");
		}
		return mTestingMethodArguments;
	}
	
	public void setTestingMethodArguments(Map<String, Object>testingMethodArguments){
		mTestingMethodArguments = testingMethodArguments;
	}
	
	protected void setCommunicationThread(BBServerCommunicationThread communicationThread){
		mCommunicationThread = communicationThread;
	}
	
	/**
	 * Before start no thread exists, so only the field changes and start later hands the value to
	 * the thread factory; after start the running thread is updated too.
	 */
	@Override
	public void setMaxTimeout(long maxTimeout) {
		mMaxTimeout = maxTimeout;
		if (getCommunicationThread() != null)
			getCommunicationThread().setMaxTimeout(maxTimeout);
	}
		
	/**
	 * Implemented to blocking so that timeout
	 * is handled by server success/ timeout/ error 
	 * callbacks  
	 * @param serviceURL
	 * @param serviceProtocol
	 * @param maxTimeout
	 * @param context
	 * @return
	 */
	public static boolean checkServerAccessibility(
			String serviceURL,
			int serviceProtocol,
			int maxTimeout,
			Context context) throws BBUnknownServiceProtocolException{
		// Passes null method and arguments, so the lazy getters supply the echo defaults.
		return BBServerStatusHandler.checkServerAccessibility(
				serviceURL, 
				serviceProtocol, 
				maxTimeout, 
				null, 
				null, 
				context);
	}
	
	/**
	 * design: generic method, generic parameter for method to test
	 * @param serviceURL
	 * @param serviceProtocol
	 * @param maxTimeout
	 * @param testingMethod
	 * @param testingMethodArguments
	 * @param context
	 * @return
	 */
	public static boolean checkServerAccessibility(
			String serviceURL,
			int serviceProtocol,
			int maxTimeout,
			String testingMethod,
			Map<String,Object> testingMethodArguments,
			Context context) throws BBUnknownServiceProtocolException{
		
		//check connectivity		
		if (!BBNetwork.isConnected(context)) return false;
		
		boolean result=false;
		
		// Reached only when BBNetwork reports a connection; otherwise false is returned without
		// creating a handler or thread.
		BBServerStatusHandler serverStatusHandler = initServerStatusHandler(serviceURL, serviceProtocol, context);
			
		serverStatusHandler.setTestingMethod(testingMethod);
		serverStatusHandler.setTestingMethodArguments(testingMethodArguments);						
		// Has to come before start, since the thread is built in start from getMaxTimeout(); the
		// int is widened to long.
		serverStatusHandler.setMaxTimeout(maxTimeout);
		// The callbacks read currentTest, so it must be set before start can trigger any of them.
		serverStatusHandler.currentTest=SERVER_ACCESSIBILITY_TEST;
		serverStatusHandler.start();
		
		//block until callback sets result
		while (serverStatusHandler.testResult==null)
			try {
				// Checks every 500 ms, so the method can return up to about half a second after
				// the callback stored its value.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				//keep the interrupt status and give up waiting
				Thread.currentThread().interrupt();
				// Stops the thread so nothing keeps running after the caller gives up.
				serverStatusHandler.stop();
				return false;
			}
		
		//cast to determine type
		result = (Boolean)serverStatusHandler.testResult; 
		
		//free resources
		serverStatusHandler.stop();
		
	    return result;
	}
	
	public static long checkServerSpeed(
			String serviceURL,
			int serviceProtocol,
			int maxTimeout,
			Context context) throws BBUnknownServiceProtocolException{
		// Null method and arguments make the lazy getters use the echo defaults.
		return BBServerStatusHandler.checkServerSpeed(
				serviceURL, 
				serviceProtocol, 
				maxTimeout, 
				null, 
				null, 
				context);
	}
	
	public static long checkServerSpeed(
			String serviceURL,
			final int serviceProtocol,
			int maxTimeout,
			String testingMethod,
			Map<String,Object> testingMethodArguments,
			Context context) throws BBUnknownServiceProtocolException{
		
		//check connectivity		
		if (!BBNetwork.isConnected(context)) return -1;
				
		// -1 is also returned for no connection, timeout, error and interruption, so any value of
		// 0 or more is a measured round trip in milliseconds.
		long result=0;
		
		BBServerStatusHandler serverStatusHandler = initServerStatusHandler(serviceURL, serviceProtocol, context);
		serverStatusHandler.setTestingMethod(testingMethod);
		serverStatusHandler.setTestingMethodArguments(testingMethodArguments);						
		serverStatusHandler.setMaxTimeout(maxTimeout);
		serverStatusHandler.currentTest=SERVER_SPEED_TEST;
		serverStatusHandler.start();
		
		//block until callback sets result
		while (serverStatusHandler.testResult==null)
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				//keep the interrupt status and give up waiting
				Thread.currentThread().interrupt();
				serverStatusHandler.stop();
				return -1;
			}
		
		//cast to determine type
		result = (Long)serverStatusHandler.testResult; 
		
		//free resources
		serverStatusHandler.stop();
		
		return result;
	}

	@Override
	public void start() throws BBUnknownServiceProtocolException{
		BBLog.debug(TAG2, 10, "start called");
		
		// Creates a fresh thread on every call, with the current max timeout and TEST_MODE. A
		// BBUnknownServiceProtocolException from the factory reaches the caller, while a missing
		// context is only logged and leaves no thread set, so pause and stop then do nothing.
		try{
			BBServerCommunicationThread communicationThread = BBServerCommunicationThreadFactory.createServerCommunicationThread(getServiceURL(), null, getServiceProtocol(), this, getMaxTimeout(),getContext());
			communicationThread.TEST_MODE = TEST_MODE;
			setCommunicationThread(communicationThread);
			BBLog.info(TAG2, 2, "created thread");
			communicationThread.startCommunication();
		}catch (BBContextNotProvidedException exception){
			BBLog.error(TAG, "Context not provided", exception, true);
		}
	}
	
	/**
	 * Stop polling but keep instance 
	 */
	@Override
	public void pause(){
		BBLog.debug(TAG2, 10, "pause called");
		if (getCommunicationThread() != null){
			getCommunicationThread().pauseCommunication();	
			BBLog.info(TAG2, 2, "paused thread");
		}
	}
	
	/**
	 * Stop polling and destroy instance
	 */
	@Override
	public void stop(){
		BBLog.debug(TAG2, 10, "stop called");
		
		if (getCommunicationThread() != null){
			getCommunicationThread().stopCommunication();			
			BBLog.info(TAG2, 2, "stopped thread");
		}
		
		// Clearing the reference makes later setMaxTimeout calls update only the field.
		setCommunicationThread(null);
	}
	
	@Override
	public List<BBServerMessage> getNextMessageGroup() {
		// Always returns a list; when building the message fails with an argument-type error, the
		// error is logged and the list is empty.
		List<BBServerMessage> messageGroup = new ArrayList<BBServerMessage>();
		
		BBServerMessage message = null;
		try {
			message = BBServerMessage.initServerMessage(getTestingMethod(), getTestingMethodArguments(), null);
			
			messageGroup.add(message);
		} catch (BBServerMessageIncorrectArgumentTypeException e) {
			BBLog.error(TAG2, "Incorrect argument type", e);
		}	
		
		/*
		 * set send timestamp to
		 * be used for time measure
		 */
		lastMessageGroupSendTimestamp = new Date();
			
		return messageGroup;
	}

	@Override
	public void onMessageGroupResponseReceived(List<BBServerMessage> messageGroup) {
		// Marks communication as normal and records the time before storing the test result.
		setServerCommunicationStatus(BB_SERVER_COMMUNICATION_STATUS.NORMAL);
		setLastSuccessfulConnection(new Date());
			
		/*
		 * in this version all tests check
		 * for communication success/fail 
		 */
		if (currentTest == SERVER_ACCESSIBILITY_TEST)
			testResult = true;
		else if (currentTest == SERVER_SPEED_TEST){
			Date now = new Date();
			// Date.getTime is in milliseconds, e.g. a send timestamp of 1000 and a reply at 1250
			// give testResult 250.
			long difference = now.getTime() - lastMessageGroupSendTimestamp.getTime();
			testResult = difference;
		}
	}

	/**
	 * The (long) cast on -1 makes it box to Long rather than Integer, which the (Long) cast in
	 * checkServerSpeed relies on.
	 */
	@Override
	public void onMessageGroupTimeOutOccured(List<BBServerMessage> messageGroup) {
		setServerCommunicationStatus(BB_SERVER_COMMUNICATION_STATUS.TIMEOUT);
		BBLog.info(TAG2, 1, "Timeout occured while polling server");
		
		/*
		 * in this version all tests check
		 * for communication success/fail 
		 */
		if (currentTest == SERVER_ACCESSIBILITY_TEST)
			testResult = false;
		else if (currentTest == SERVER_SPEED_TEST)
			testResult = (long)-1;
	}

	@Override
	public void onMessageGroupError(List<BBServerMessage> messageGroup,
			String errorMessage, Exception e) {
		// Unlike the timeout path, this leaves the communication status unchanged, but it stores
		// the same failure values.
		BBLog.error(TAG2, "Error occured while checking status server: "+errorMessage, e);
		
		/*
		 * in this version all tests check
		 * for communication success/fail 
		 */
		if (currentTest == SERVER_ACCESSIBILITY_TEST)
			testResult = false;
		else if (currentTest == SERVER_SPEED_TEST)
			testResult = (long)-1;
	}

}
