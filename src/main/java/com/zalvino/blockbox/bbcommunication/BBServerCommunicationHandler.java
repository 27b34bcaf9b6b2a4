/*
 * Runs a pool of communication threads over a queue of server messages and turns group results
 * into per-message callbacks. start fills the thread list up to the configured count, passing the
 * handler itself to each thread, and starts them all. getNextMessageGroup hands out work, and the
 * three onMessageGroup methods take the outcomes. Responses remove messages and restart threads
 * unless paused; timeouts pause all but the main thread and requeue the group; errors fail and
 * remove the group. The queue, thread list, main thread and paused flag are shared, and several
 * methods synchronize on the handler to guard them.
 */
package com.zalvino.blockbox.bbcommunication;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;
import com.zalvino.blockbox.bbcommon.communication.BB_SERVER_ERROR_CODE;
import com.zalvino.blockbox.bbcommon.communication.BB_SERVER_MESSAGE_STATUS;
import com.zalvino.blockbox.bbcommon.communication.IBBServerCommunicationHandler;
import com.zalvino.blockbox.bbcommon.communication.IBBServerMessageCallback;
import com.zalvino.blockbox.bbcommon.communication.exceptions.BBServerMessageIncorrectArgumentTypeException;
import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommunication.communicationthread.BBServerCommunicationThread;
import com.zalvino.blockbox.bbcommunication.communicationthread.BBServerCommunicationThreadFactory;
import com.zalvino.blockbox.bbcommunication.exceptions.BBUnknownServiceProtocolException;
import com.zalvino.blockbox.bbcommunication.messagequeue.BBServerMessageQueueSortedTree;
import com.zalvino.blockbox.bbcommunication.messagequeue.IBBServerMessageQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BBServerCommunicationHandler
		extends BBServerCommunicationHandlerBase
		implements IBBServerMessageGroupProvider,
		IBBServerCommunicationHandler {
	protected static final String TAG2 = BBServerCommunicationHandler.class.getSimpleName();
	
	/**
	 * Copied into each thread only when start creates it; changing it later does not reach threads
	 * already in the list.
	 */
	public int TEST_MODE = BB_SERVER_COMMUNICATION_THREAD_TEST_MODE.NO_TESTING;
	
	/***********************************************************************
	 * Constructor
	 ***********************************************************************/
	
	protected BBServerCommunicationHandler(String serviceURL, String fileUploadServiceURL, int serviceProtocol, Long maxTimeout, Integer numberOfParallelThreads, Integer numberOfMessagesInGroup, Context context) {
		if (context == null) {
			throw new BBContextNotProvidedException();
		}
		
		// serviceURL must be non-null. A trailing slash is added when missing, so "api" becomes
		// "api/" while an empty string stays empty; the upload URL may be null and gets the same
		// treatment.
		if (serviceURL.length() > 0 && serviceURL.charAt(serviceURL.length()-1) != '/') {
			serviceURL += '/';
		}
		
		if (fileUploadServiceURL != null && fileUploadServiceURL.length() > 0 && fileUploadServiceURL.charAt(fileUploadServiceURL.length()-1) != '/') {
			fileUploadServiceURL += '/';
		}
		
		mServiceURL = serviceURL;
		mFileUploadServiceURL = fileUploadServiceURL;
		mServiceProtocol = serviceProtocol;
		
		// Null timeout, thread count or group size stay null, so the getters later fall back to
		// 120000 ms, 3 threads and 3 messages.
		mMaxTimeout = maxTimeout;
		
		mNumberOfParallelThreads = numberOfParallelThreads;
		mNumberOfMessagesInGroup = numberOfMessagesInGroup;

		mContext = context;
		
		if (mMessageQueue != null) {
			BBLog.info(TAG2, 3, "clearing old server message queue");
			clearAllServerMessages();
		}
	}

	/**
	 * Each overload passes null for what it omits, so those settings take the getter defaults.
	 */
	public static BBServerCommunicationHandler initServerCommunicationHandler(String serviceURL, int serviceProtocol, Context context) {
		return initServerCommunicationHandler(serviceURL, null, serviceProtocol, null, null, null, context);
	}
	
	public static BBServerCommunicationHandler initServerCommunicationHandler(String serviceURL, String fileUploadServiceURL, int serviceProtocol, Context context) {
		return initServerCommunicationHandler(serviceURL, fileUploadServiceURL, serviceProtocol, null, null, null, context);
	}
	
	public static BBServerCommunicationHandler initServerCommunicationHandler(String serviceURL, int serviceProtocol, Long maxTimeout, Integer numberOfParallelThreads, Integer numberOfMessagesInGroup, Context context) {
		return initServerCommunicationHandler(serviceURL, null, serviceProtocol, maxTimeout, numberOfParallelThreads, numberOfMessagesInGroup, context);
	}
	
	public static BBServerCommunicationHandler initServerCommunicationHandler(String serviceURL, String fileUploadServiceURL, int serviceProtocol, Long maxTimeout, Integer numberOfParallelThreads, Integer numberOfMessagesInGroup, Context context) {
		return new BBServerCommunicationHandler(serviceURL, fileUploadServiceURL, serviceProtocol, maxTimeout, numberOfParallelThreads, numberOfMessagesInGroup, context);
	}
	
	/***********************************************************************
	 * FileUploadServiceURL
	 ***********************************************************************/
	
	protected String mFileUploadServiceURL;
	
	public String getFileUploadServiceURL() {
		return mFileUploadServiceURL;
	}

	public void setFileUploadServiceURL(String fileUploadServiceURL) {
		mFileUploadServiceURL = fileUploadServiceURL;
	}
	
	/***********************************************************************
	 * Server message threads
	 ***********************************************************************/
	
	protected Integer mNumberOfParallelThreads;
	
	/**
	 * start uses this value as the target size of the thread list; it defaults to 3 when never
	 * set.
	 */
	public int getNumberOfParallelThreads() {
		if(mNumberOfParallelThreads == null) {
			mNumberOfParallelThreads = 3;
		}
		return mNumberOfParallelThreads;
	}

	protected void setNumberOfParallelThreads(int numberOfParallelThreads) {
		mNumberOfParallelThreads = numberOfParallelThreads;
	}

	protected Integer mNumberOfMessagesInGroup;
	
	/**
	 * Upper bound on how many messages getNextMessageGroup puts in one group.
	 */
	public int getNumberOfMessagesInGroup() {
		if(mNumberOfMessagesInGroup == null) {
			mNumberOfMessagesInGroup = 3;
		}
		return mNumberOfMessagesInGroup;
	}

	public void setNumberOfMessagesInGroup(int numberOfMessagesInGroup) {
		mNumberOfMessagesInGroup = numberOfMessagesInGroup;
	}

	protected IBBServerMessageQueue mMessageQueue;

	/**
	 * Synchronized so two first callers cannot each create a queue and push messages into one that
	 * is then replaced.
	 */
	public synchronized IBBServerMessageQueue getMessageQueue() {
		if (mMessageQueue == null) {
			mMessageQueue = BBServerMessageQueueSortedTree.initServerMessageQueueSortedTree();
		}
		
		return mMessageQueue;
	}
	
	protected void setMessageQueue(IBBServerMessageQueue messageQueue) {
		mMessageQueue = messageQueue;
	}

	protected List<BBServerCommunicationThread> mCommunicationThreadList;
	
	/**
	 * Created lazily; stop sets the field to null, so after stop this returns a new empty list and
	 * start builds fresh threads.
	 */
	public List<BBServerCommunicationThread> getCommunicationThreadList() {
		if (mCommunicationThreadList == null) {
			mCommunicationThreadList = new ArrayList<BBServerCommunicationThread>();
		}
		return mCommunicationThreadList;
	}

	protected void setCommunicationThreadList(
			List<BBServerCommunicationThread> communicationThreadList) {
		mCommunicationThreadList = communicationThreadList;
	}

	protected BBServerCommunicationThread mMainThread;

	/**
	 * The first thread start creates, or the first in the list when a timeout finds none set;
	 * after a timeout it is the only thread left running.
	 */
	public BBServerCommunicationThread getMainThread() {
		return mMainThread;
	}

	public void setMainThread(BBServerCommunicationThread mainThread) {
		mMainThread = mainThread;
	}
	
	protected Boolean mPaused;

	/**
	 * True until start is called; onMessageGroupResponseReceived restarts threads only while this
	 * is false.
	 */
	protected boolean isPaused() {
		if (mPaused == null) {
			mPaused = true;
		}
		return mPaused;
	}

	protected void setPaused(boolean paused) {
		mPaused = paused;
	}

			
	/***********************************************************************
	 * Timeout
	 ***********************************************************************/
	
	@Override
	public void setMaxTimeout(long maxTimeout) {
		// Stored for threads that start creates later, and pushed to every thread already in the
		// list.
		mMaxTimeout = maxTimeout;
		
		for (BBServerCommunicationThread thread : getCommunicationThreadList()) {
			thread.setMaxTimeout(maxTimeout);
		}
	}
	

	/***********************************************************************
	 * IBBServerCommunicationHandler
	 ***********************************************************************/
	
	@Override
	public void pushServerMessage(BBServerMessage message) {
		BBLog.debug(TAG2, 10, "pushServerMessage called");
		
		// Clears every response field and the send date, so a message that was sent before is
		// queued again as if new.
		message.setResponseErrorCode(null);
		message.setResponseArgumentsString(null);
		try {
			message.setResponseArguments(null);
		} catch (BBServerMessageIncorrectArgumentTypeException e) {
			BBLog.error(TAG, "error while setting response arguments to null", e);
		}
		message.setResponseReceivedDate(null);
		message.setResponseErrorMessage(null);
		message.setSendDate(null);
		
		getMessageQueue().pushServerMessage(message);
	}
	
	public void clearAllServerMessages() {
		getMessageQueue().removeAllServerMessages();
	}
	
	/**
	 * Synchronized, so concurrent calls cannot both top up the list. Example: with 3 parallel
	 * threads and 1 already listed, the loop creates 2 more, then every listed thread, old or new,
	 * gets startCommunication. If the factory throws BBUnknownServiceProtocolException, start
	 * exits before any thread is started, and threads created so far stay in the list.
	 */
	@Override
	public synchronized void start() throws BBUnknownServiceProtocolException {
		BBLog.debug(TAG2, 10, "start called");
		
		setPaused(false);
		
		while(getCommunicationThreadList().size() < getNumberOfParallelThreads()) {
			try {
				BBServerCommunicationThread thread = BBServerCommunicationThreadFactory.createServerCommunicationThread(getServiceURL(), getFileUploadServiceURL(), getServiceProtocol(), this, getMaxTimeout(), getContext());
				
				thread.TEST_MODE = TEST_MODE;
				
				getCommunicationThreadList().add(thread);
				BBLog.info(TAG2, 2, "created thread");
				
				if (getMainThread() == null) {
					setMainThread(thread);
					BBLog.info(TAG2, 2, "set main thread");
				}
			} catch (BBContextNotProvidedException e) {
				//should never occur
				BBLog.error(TAG, "Context not provided", e, true);
			}
		}
		
		for (BBServerCommunicationThread thread : getCommunicationThreadList()) {
			thread.startCommunication();
			
			BBLog.info(TAG2, 2, "started thread");
		}
	}
	
	@Override
	public void pause() {
		BBLog.debug(TAG2, 10, "pause called");
		
		// The flag is set first, so a response handled after this point does not restart the
		// threads paused below.
		setPaused(true);
		
		for (BBServerCommunicationThread thread : getCommunicationThreadList()) {
			thread.pauseCommunication();
			
			BBLog.info(TAG2, 2, "paused thread");
		}
	}
	
	@Override
	public void stop() {
		BBLog.debug(TAG2, 10, "stop called");
		
		// Paused is set first so onMessageGroupResponseReceived, which checks it, does not restart
		// threads while they are being stopped. The queue is emptied before the threads stop, and
		// the list and main thread are dropped last so the next start creates new threads.
		synchronized (this) {
			setPaused(true);
		}
		clearAllServerMessages();
		stopAllThreads();
		
		synchronized (this) {
			setCommunicationThreadList(null);
			setMainThread(null);
		}
	}
	
	protected void stopAllThreads() {
		BBLog.debug(TAG2, 10, "stopAllThreads called");
		
		for (BBServerCommunicationThread thread : getCommunicationThreadList()) {
			thread.stopCommunication();
			
			BBLog.info(TAG2, 2, "stopped thread");
		}
	}
	
	
	/***********************************************************************
	 * IBBServerMessageGroupProvider
	 ***********************************************************************/
	
	@Override
	public synchronized List<BBServerMessage> getNextMessageGroup() {
		// Synchronized so two callers cannot interleave their pulls from the queue. Returns an
		// empty list when the queue has nothing to give; with a group size of 3 and five plain
		// messages waiting, it returns a group of three and leaves two.
		List<BBServerMessage> messageGroup = new ArrayList<BBServerMessage>();
		
		while (messageGroup.size() < getNumberOfMessagesInGroup()) {
			BBServerMessage message = getMessageQueue().getNextServerMessage();

			if (message == null) {
				break;
			}
			
			// ungrouped messages and file uploads are only sent alone; otherwise they are put back for a later group
			if (message.isForceUngrouped() || message.isFileUpload()) {
				if (messageGroup.size() == 0) {
					messageGroup.add(message);
				}
				else {
					message.setStatus(BB_SERVER_MESSAGE_STATUS.QUEUED);
				}
				// Either way the group ends at an ungrouped message or upload. Example: with queue [A, U, B],
				// this call returns [A] and U is reset; the next call returns [U].
				break;
			}

			messageGroup.add(message);
		}

		return messageGroup;
	}

	@Override
	public synchronized void onMessageGroupResponseReceived(
			List<BBServerMessage> messageGroup) {
		// Any response counts as contact: status becomes NORMAL, and listeners hear of it only if
		// it was something else, such as TIMEOUT. The time of the response is recorded.
		setServerCommunicationStatus(BB_SERVER_COMMUNICATION_STATUS.NORMAL);
		setLastSuccessfulConnection(new Date());

		BBLog.info(TAG2, 15, "Response for message group with " + messageGroup.size() + " messages");
		
		for (BBServerMessage message : messageGroup) {
			IBBServerMessageCallback callback = message.getCallback();

			// Only REPLY_RECEIVED counts as success; any other status gets the failure callback,
			// with UNKNOWN filled in when no error code was set.
			if (message.getStatus() == BB_SERVER_MESSAGE_STATUS.REPLY_RECEIVED) {
				if (callback != null) {
					callback.onSuccessCallback(message);
				}
				
				message.setStatus(BB_SERVER_MESSAGE_STATUS.PROCESSED);
			}
			else {
				if (message.getResponseErrorCode() == null) {
					message.setResponseErrorCode(BB_SERVER_ERROR_CODE.UNKNOWN);
					message.setResponseErrorMessage("Unknown error");
				}
				
				if (callback != null) {
					callback.onFailureCallback(message);
				}
			}

			// Removed on success and failure alike, so no message of an answered group is handed
			// out again.
			getMessageQueue().removeServerMessage(message);
		}
		
		// This resumes threads that a timeout paused; it is skipped after pause or stop.
		if (!isPaused()) {
			for (BBServerCommunicationThread thread : getCommunicationThreadList()) {
				thread.startCommunication();
			}
		}
	}

	
	@Override
	public synchronized void onMessageGroupTimeOutOccured(
			List<BBServerMessage> messageGroup) {
		setServerCommunicationStatus(BB_SERVER_COMMUNICATION_STATUS.TIMEOUT);

		BBLog.info(TAG2, 5, "Timeout for message group with " + messageGroup.size() + " messages");		
		
		// With an empty list no main thread is chosen and the loop below pauses nothing.
		if (getMainThread() == null && getCommunicationThreadList().size() > 0) {
			setMainThread(getCommunicationThreadList().get(0));
		}
		
		// Every thread except the main one is paused, so after a timeout one thread keeps trying
		// until a response restarts all of them.
		for (BBServerCommunicationThread thread : getCommunicationThreadList()) {
			if (thread != getMainThread()) {
				thread.pauseCommunication();
			}
		}

		for (BBServerMessage message : messageGroup) {
			IBBServerMessageCallback callback = message.getCallback();
			if (callback != null) {
				callback.onTimeoutCallback(message);
			}
			
			// Unlike the other two outcomes, messages are not removed from the queue here;
			// resetting them to QUEUED makes them eligible for a later group.
			message.setStatus(BB_SERVER_MESSAGE_STATUS.QUEUED);
		}
	}

	@Override
	public synchronized void onMessageGroupError(
			List<BBServerMessage> messageGroup, String errorMsg, Exception e) {
		// Each message ends with a failure callback and is removed from the queue, so it is not
		// retried; status and threads are left as they are. A null group is only logged.
		BBLog.error(TAG2, errorMsg, e);
		
		if (messageGroup != null) {
			for (BBServerMessage message : messageGroup) {
				if (message.getResponseErrorCode() == null) {
					message.setResponseErrorCode(BB_SERVER_ERROR_CODE.UNKNOWN);
					message.setResponseErrorMessage("Unknown error");
				}
				
				IBBServerMessageCallback callback = message.getCallback();
				
				if (callback != null) {
					callback.onFailureCallback(message);
				}

				getMessageQueue().removeServerMessage(message);
			}
		}
	}
	
}
