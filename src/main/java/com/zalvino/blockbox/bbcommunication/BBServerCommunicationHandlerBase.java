/*
 * Abstract base that holds the handler's connection settings: service URL, protocol, timeout, last
 * successful connection time and context. It also holds a communication status with its listeners.
 * Subclasses supply start, pause, stop and setMaxTimeout, and call setServerCommunicationStatus
 * and setLastSuccessfulConnection as results arrive. Listeners are notified only when the status
 * value actually changes, under a lock shared with adding and removing listeners.
 */
package com.zalvino.blockbox.bbcommunication;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommunication.exceptions.BBUnknownServiceProtocolException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BBServerCommunicationHandlerBase {
	protected static final String TAG = BBServerCommunicationHandlerBase.class.getSimpleName();

	/***********************************************************************
	 * Service URL
	 ***********************************************************************/
	
	protected String mServiceURL;
	
	public String getServiceURL() {
		return mServiceURL;
	}

	public void setServiceURL(String serviceURL) {
		mServiceURL = serviceURL;
	}
	
	/***********************************************************************
	 * Service protocol
	 ***********************************************************************/
	
	protected int mServiceProtocol;

	public int getServiceProtocol() {
		return mServiceProtocol;
	}

	public void setServiceProtocol(int serviceProtocol) {
		mServiceProtocol = serviceProtocol;
	}

	/***********************************************************************
	 * Timeout
	 ***********************************************************************/
	
	protected Long mMaxTimeout;

	/**
	 * Falls back to 120000 ms (two minutes) when never set.
	 */
	public long getMaxTimeout() {
		if (mMaxTimeout == null) { 
			mMaxTimeout = 120000L;
		}
		return mMaxTimeout;
	}

	public abstract void setMaxTimeout(long maxTimeout);

	
	/***********************************************************************
	 * Last Successful Connection
	 ***********************************************************************/
	
	protected Date mLastSuccessfulConnection;

	/**
	 * Null until setLastSuccessfulConnection is first called, which the handler does on each
	 * received group response.
	 */
	public Date getLastSuccessfulConnection() {
		return mLastSuccessfulConnection;
	}

	protected void setLastSuccessfulConnection(Date lastSuccessfulConnection) {
		mLastSuccessfulConnection = lastSuccessfulConnection;
	}
	
	/***********************************************************************
	 * Context
	 ***********************************************************************/

	protected Context mContext;

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}			
	
	
	/***********************************************************************
	 * Communication status
	 ***********************************************************************/
	
	protected List<IBBServerCommunicationListener> mServerCommunicationListenerList;
	protected final Object mServerCommunicationListenerListSyncObj = new Object();
	
	/**
	 * Created lazily and not synchronized itself; add, remove and the notify loop call it while
	 * holding mServerCommunicationListenerListSyncObj.
	 */
	public List<IBBServerCommunicationListener> getServerCommunicationListenerList() {
		if (mServerCommunicationListenerList == null) {
			mServerCommunicationListenerList = new ArrayList<IBBServerCommunicationListener>();
		}
		return mServerCommunicationListenerList;
	}

	protected void setServerCommunicationListenerList(
			List<IBBServerCommunicationListener> serverCommunicationListenerList) {
		mServerCommunicationListenerList = serverCommunicationListenerList;
	}

	protected Integer mServerCommunicationStatus;
	
	/**
	 * UNKNOWN until a status is first set.
	 */
	public int getServerCommunicationStatus() {
		if (mServerCommunicationStatus == null) {
			mServerCommunicationStatus = BB_SERVER_COMMUNICATION_STATUS.UNKNOWN;
		}
		return mServerCommunicationStatus;
	}
	
	/**
	 * Compares with the current value, which is UNKNOWN if unset, so repeats are silent. Example:
	 * UNKNOWN, then NORMAL notifies once, a second NORMAL notifies nobody, and TIMEOUT notifies
	 * again. Listeners run on the caller's thread while the lock is held.
	 */
	protected void setServerCommunicationStatus(int serverCommunicationStatus) {
		boolean statusChanged = false;
		
		if (getServerCommunicationStatus() != serverCommunicationStatus) {
			statusChanged = true;
		}

		mServerCommunicationStatus = serverCommunicationStatus;

		if (statusChanged) {
			// Uses the same lock as add/remove, so the list cannot change during the loop. The
			// loop runs over a copy, so a listener that adds or removes listeners from inside its
			// callback does not disturb the iteration.
			synchronized (mServerCommunicationListenerListSyncObj) {
				BBLog.info(TAG, 5, "status changed: " + serverCommunicationStatus);
				
				List<IBBServerCommunicationListener> listenerList = new ArrayList<IBBServerCommunicationListener>(getServerCommunicationListenerList());
				
				for (IBBServerCommunicationListener listener : listenerList) {
					listener.onServerCommunicationStatusChanged(mServerCommunicationStatus);
				}
			}
		}
	}

	
	/***********************************************************************
	 * IBBServerCommunicationHandler
	 ***********************************************************************/
	
	public abstract void start() throws BBUnknownServiceProtocolException;
	public abstract void pause();
	public abstract void stop();

	/**
	 * Duplicates are allowed, so a listener added twice is notified twice per change.
	 */
	public void addServerCommunicationListener(IBBServerCommunicationListener listener) {
		synchronized (mServerCommunicationListenerListSyncObj) {
			BBLog.debug(TAG, 3, "adding server communication listener");
			
			List<IBBServerCommunicationListener> listenerList = getServerCommunicationListenerList();
			listenerList.add(listener);
		}
	}
	
	/**
	 * List.remove drops only the first equal entry, so a listener added twice needs two calls;
	 * removing one never added changes nothing.
	 */
	public void removeServerCommunicationListener(IBBServerCommunicationListener listener) {
		synchronized (mServerCommunicationListenerListSyncObj) {
			BBLog.debug(TAG, 3, "removing server communication listener");
		
			List<IBBServerCommunicationListener> listenerList = getServerCommunicationListenerList();
			listenerList.remove(listener);
		}
	}	
}
