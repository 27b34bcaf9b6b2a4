package com.zalvino.blockbox.bbcommunication;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;
import com.zalvino.blockbox.bbcommon.communication.BB_SERVER_ERROR_CODE;
import com.zalvino.blockbox.bbcommon.communication.BB_SERVER_MESSAGE_STATUS;
import com.zalvino.blockbox.bbcommon.communication.IBBServerMessageCallback;
import com.zalvino.blockbox.bbcommon.communication.exceptions.BBServerMessageIncorrectArgumentTypeException;
import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommunication.communicationthread.BBServerCommunicationThread;
import com.zalvino.blockbox.bbcommunication.communicationthread.BBServerCommunicationThreadFactory;
import com.zalvino.blockbox.bbcommunication.exceptions.BBUnknownServiceProtocolException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Polls the server with one message per cycle and passes each method in the response to the
 * callback registered under that method name.
 */
public class BBServerPollingHandler extends BBServerCommunicationHandlerBase implements IBBServerMessageGroupProvider{
	protected final static String TAG2 = BBServerPollingHandler.class.getSimpleName();
	
	protected BBServerCommunicationThread mCommunicationThread;	
	protected String mPollingMethod;
	protected Integer mGameId;
	protected Integer mGroupId;
	protected Map<String,IBBServerMessageCallback> mPollingMessageCallbackMap; 
	protected Boolean mLongPollingEnabled; 	
	protected Integer mLongPollingServerTimeout; 
	protected Integer mPollingInterval;		
	/**
	 * Null until first read or set; read as -1 and sent to the server as "lastSQN".
	 */
	protected Long mLastReceivedSqnId;			

	/**
	 * Copied into the communication thread only when start() creates a new one, so changes after
	 * that have no effect on it.
	 */
	public int TEST_MODE = BB_SERVER_COMMUNICATION_THREAD_TEST_MODE.NO_TESTING;
	
	/**
	 * Constructor protected, initialization only allowed 
	 * with factory methods
	 * @param serviceURL
	 * @param serviceProtocol
	 * @param pollingMethod
	 * @param groupId
	 * @param gameId
	 * @param pollingMessageCallbackMap
	 * @param maxTimeout
	 * @param useLongPolling
	 * @param longPollingServerTimeout
	 * @param pollingInterval
	 * @param context
	 */
	protected BBServerPollingHandler(String serviceURL,
			int serviceProtocol,
			String pollingMethod,
			int groupId,
			int gameId,
			Map<String,IBBServerMessageCallback> pollingMessageCallbackMap, 
			Long maxTimeout,
			Boolean useLongPolling, 	
			Integer longPollingServerTimeout, 
			Integer pollingInterval,
			Context context){
		//throw exception if context not provided
		if (context==null)throw new BBContextNotProvidedException();
				
		//mServiceURL is a directory, normalize it to end with a /
		if (serviceURL.length()>0 && serviceURL.charAt(serviceURL.length()-1)!='/')
			serviceURL= serviceURL + '/';		
		
		mServiceURL = serviceURL;
		mServiceProtocol = serviceProtocol;
		
		mPollingMethod = pollingMethod;
		mGroupId = groupId;
		mGameId = gameId;
		mPollingMessageCallbackMap = pollingMessageCallbackMap;		
		mMaxTimeout = maxTimeout;
		
		mLongPollingEnabled = useLongPolling;	
		mLongPollingServerTimeout = longPollingServerTimeout;
		mPollingInterval = pollingInterval;
		
		mContext = context;		
	}
	
	/**
	 * Factory to create BBServerPollingHandler initialized 
	 * with default values for polling properties
	 * @param serviceURL 		URL address of server 
	 * @param serviceProtocol 	protocol used to communicate with server
	 * @param pollingMethod		method used in server polling
	 * @param groupId 			polling client groupId
	 * @param gameId 			polling client gameId
	 * @param pollingMessageCallbackMap 	
	 * 							map of methods to polling callback object
	 * @param context 			context
	 * @return created and initialized server polling handler
	 */
	public static BBServerPollingHandler initServerPollingHandler(String serviceURL,
			int serviceProtocol,
			String pollingMethod,
			int groupId,
			int gameId,
			Map<String,IBBServerMessageCallback> pollingMessageCallbackMap, 			
			Context context){

		// The four nulls are filled in lazily by the getters: long polling off, 90000 server
		// timeout, 3000 interval.
		return initServerPollingHandler(serviceURL, 
				serviceProtocol, 
				pollingMethod, 
				groupId, 
				gameId, 
				pollingMessageCallbackMap, 				
				null,
				null, 
				null, 
				null,
				context);
	}	
	
	/**
	 * factory to create a BBServerPollingHandler initialized 
	 * with given polling properties
	 * @param serviceURL 		URL address of server 
	 * @param serviceProtocol 	protocol used to communicate with server
	 * @param pollingMethod		method used in server polling
	 * @param groupId 			polling client groupId
	 * @param gameId 			polling client gameId
	 * @param pollingMessageCallbackMap 	
	 * 							map of methods to polling callback object
	 * @param maxTimeout		maximum timeout for server communication
	 * @param useLongPolling	boolean: long polling enabled
	 * @param longPollingServerTimeout
	 * 							timeout for the server when doing long polling
	 * @param pollingInterval
	 * 							interval between the arrival of a response and 
	 * 							the sending of the next polling check
	 * @param context			
	 * @return initialized server object
	 */	
	public static BBServerPollingHandler initServerPollingHandler(String serviceURL,
			int serviceProtocol,
			String pollingMethod,
			int groupId,
			int gameId,
			Map<String,IBBServerMessageCallback> pollingMessageCallbackMap,
			Long maxTimeout,
			Boolean useLongPolling, 	
			Integer longPollingServerTimeout, 
			Integer pollingInterval,
			Context context){
		
		return new BBServerPollingHandler(
				serviceURL, 
				serviceProtocol, 
				pollingMethod, 
				groupId,
				gameId, 
				pollingMessageCallbackMap, 
				maxTimeout, 
				useLongPolling, 
				longPollingServerTimeout, 
				pollingInterval, 
				context);
	}

	public String getPollingMethod(){
		return mPollingMethod;
	}
	
	protected void setPollingMethod(String pollingMethod){
		mPollingMethod = pollingMethod;
	}

	public int getGroupId(){
		if (mGroupId==null)
			mGroupId=0;
		return mGroupId;
	}
	
	public void setGroupId(int groupId){
		mGroupId = groupId;
	}

	public int getGameId(){
		if (mGameId==null)
			mGameId=0;
		return mGameId;
	}
	
	public void setGameId(int gameId){
		mGameId = gameId;
	}
	
	public Map<String, IBBServerMessageCallback> getPollingMessageCallbackMap(){
		return mPollingMessageCallbackMap;
	}
	
	public void setPollingMessageCallbackMap(
	Map<String, IBBServerMessageCallback> pollingMessageCallbackMap){
		mPollingMessageCallbackMap = pollingMessageCallbackMap;
	}
	
	public boolean isLongPollingEnabled(){
		if (mLongPollingEnabled==null)
			mLongPollingEnabled = false;
		return mLongPollingEnabled;
	}
	
	public void setLongPollingEnabled(boolean longPollingEnabled){
		mLongPollingEnabled = longPollingEnabled;
	}
	
	/**
	 * Sent as "timeout" on every poll, even when long polling is off.
	 */
	public int getLongPollingServerTimeout(){
		if (mLongPollingServerTimeout==null)
			mLongPollingServerTimeout = 90000;
		return mLongPollingServerTimeout;
	}
	
	public void setLongPollingServerTimeout(int longPollingServerTimeout){
		mLongPollingServerTimeout = longPollingServerTimeout;
	}	

	/**
	 * Used as the sleep in milliseconds between short polls.
	 */
	public int getPollingInterval(){
		if (mPollingInterval==null)
			mPollingInterval = 3000;
		return mPollingInterval;
	}
	
	public void setPollingInterval(int pollingInterval){
		mPollingInterval = pollingInterval;
	}
	
	public BBServerCommunicationThread getCommunicationThread(){
		return mCommunicationThread;
	}
	
	protected void setCommunicationThread(BBServerCommunicationThread communicationThread){
		mCommunicationThread = communicationThread;
	}

	/**
	 * -1 means no sequence number has been received yet.
	 */
	public long getLastReceivedSqnId(){
		if (mLastReceivedSqnId==null)
			mLastReceivedSqnId=(long)-1;
		return mLastReceivedSqnId;
	}
	
	public void setLastReceivedSqnId(long lastReceivedSqnId){
		mLastReceivedSqnId = lastReceivedSqnId;
	}
	
	@Override
	public void setMaxTimeout(long maxTimeout) {
		// Keeps a running thread in step; without a thread the value applies only when start()
		// creates one.
		mMaxTimeout = maxTimeout;
		if (getCommunicationThread() != null)
			getCommunicationThread().setMaxTimeout(maxTimeout);
	}
		
	@Override
	public void start() throws BBUnknownServiceProtocolException{
		BBLog.debug(TAG2, 10, "start called");

		// An existing thread is reused, so start() after pause() resumes the same thread and keeps
		// its settings.
		if (getCommunicationThread() == null)
			try{
				BBServerCommunicationThread communicationThread = BBServerCommunicationThreadFactory.createServerCommunicationThread(getServiceURL(), null, getServiceProtocol(), this, getMaxTimeout(),getContext());
				communicationThread.TEST_MODE = TEST_MODE;
				setCommunicationThread(communicationThread);
				BBLog.info(TAG2, 2, "created thread");
			}catch (BBContextNotProvidedException exception){
				// On failure the thread stays null, so the block below does not start anything.
				BBLog.error(TAG, "Context not provided", exception, true);
			}

		if (getCommunicationThread() != null){			
			getCommunicationThread().startCommunication();
			BBLog.info(TAG2, 2, "started thread");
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
		
		// Dropping the reference makes the next start() build a fresh thread.
		setCommunicationThread(null);
	}
	
	@Override
	public synchronized List<BBServerMessage> getNextMessageGroup() {
		List<BBServerMessage> messageGroup = null;
		
		// Only short polling waits here; with long polling the request itself waits on the server.
		// An interrupt just makes the poll go out early.
		if (!isLongPollingEnabled()){
			try{			
				Thread.sleep(getPollingInterval());
			}catch (InterruptedException interruptedException){}
		}

		Map<String,Object> methodArguments = new HashMap<String,Object>();
		methodArguments.put("lastSQN", getLastReceivedSqnId());
		methodArguments.put("longPolling", isLongPollingEnabled());
		methodArguments.put("timeout", getLongPollingServerTimeout());
		methodArguments.put("groupId", getGroupId());
		methodArguments.put("gameId", getGameId());
		
		messageGroup = new ArrayList<BBServerMessage>();
		
		BBServerMessage message = null;
		try {
			// If building the message fails, an empty group is returned.
			message = BBServerMessage.initServerMessage(mPollingMethod, methodArguments, null);				
			messageGroup.add(message);
		} catch (BBServerMessageIncorrectArgumentTypeException e) {
			BBLog.error(TAG2, "Incorrect argument type", e);
		}
		
		return messageGroup;
	}

	@Override
	public synchronized void onMessageGroupResponseReceived(List<BBServerMessage> messageGroup) {
		setServerCommunicationStatus(BB_SERVER_COMMUNICATION_STATUS.NORMAL);
		setLastSuccessfulConnection(new Date());
		
		for (BBServerMessage message:messageGroup){
			
			Map<String,Object> responseMap = message.getResponseArguments();
			
			// Expected shape: "SQN" maps to an Integer, and every other key is a numeric sequence
			// id mapping method names to argument maps, e.g. {"SQN":12, "12":{"move":{...}}}.
			if (responseMap.size()>0){							
			
				Iterator<String>iterator = responseMap.keySet().iterator();				
				
				while (iterator.hasNext()){
					boolean exceptionOccured = false;
					IBBServerMessageCallback callback = null;
					Map<String, Object> argsMap=null;
					String key = iterator.next();
					
					// The value must be an Integer or the cast throws. It overwrites lastSQN
					// without comparison, so the final value depends on which key the iterator
					// reaches last.
					if (key.equals("SQN")){
						/*
						 * value of SQN field is number of last received
						 * event from server
						 */
						setLastReceivedSqnId((Integer)responseMap.get(key));							
					}else {
						//get Id of message and corresponding list of events
						long receivedSqnId = Long.parseLong(key);
						
						// Only raises lastSQN, e.g. last 12 and key "11" leaves 12.
						if (getLastReceivedSqnId()<receivedSqnId)
							setLastReceivedSqnId(receivedSqnId);
																	
						//get list of returned methods
						Map<String,Object> methodMap = (Map<String,Object>) responseMap.get(key);
													
						for (String method:methodMap.keySet()){
							BBServerMessage responseMessage = null;
							exceptionOccured = false;
							
							try {
								responseMessage = BBServerMessage.initServerMessage();
								responseMessage.setStatus(BB_SERVER_MESSAGE_STATUS.REPLY_RECEIVED);
								responseMessage.setResponseErrorCode(BB_SERVER_ERROR_CODE.OK);
								responseMessage.setResponseErrorMessage("OK");
								responseMessage.setMethod(method);
							}catch (BBServerMessageIncorrectArgumentTypeException initException){
								BBLog.error(TAG2, "Error while initializing server message ", initException);							
								exceptionOccured=true;
							}
							
							// Methods with no registered callback are logged and skipped.
							if (!getPollingMessageCallbackMap().containsKey(method)){
								BBLog.error(TAG2, "Unmapped method returned from server polling: "+method);
								exceptionOccured=true;
							}
							
							if (!exceptionOccured){
								callback = getPollingMessageCallbackMap().get(method);
								argsMap= (Map<String, Object>) methodMap.get(method);
								
								BBLog.info(TAG2, 3, "Doing success callback to"+ method);
								try {
									// If the arguments are rejected, the callback still runs with
									// a message that has no arguments.
									responseMessage.setResponseArguments(argsMap);
								} catch (BBServerMessageIncorrectArgumentTypeException e) {
									BBLog.error(TAG2, "Incorrect argument type", e);
								}
								// Callbacks run while this handler's lock is held, so
								// getNextMessageGroup waits until they return.
								callback.onSuccessCallback(responseMessage);
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public synchronized void onMessageGroupTimeOutOccured(List<BBServerMessage> messageGroup) {
		// Timeouts are only logged; status and lastSQN stay as they were, so the next poll repeats
		// the same lastSQN.
		BBLog.info(TAG2, 5, "Timeout occured while polling server");		
	}

	@Override
	public synchronized void onMessageGroupError(List<BBServerMessage> messageGroup,
			String errorMessage, Exception e) {
		BBLog.error(TAG2, "Error occured while polling server: "+errorMessage, e);
	}

}
