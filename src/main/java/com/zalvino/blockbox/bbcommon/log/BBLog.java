package com.zalvino.blockbox.bbcommon.log;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;
import com.zalvino.blockbox.bbcommon.communication.BB_SERVER_ERROR_CODE;
import com.zalvino.blockbox.bbcommon.communication.IBBServerCommunicationHandler;
import com.zalvino.blockbox.bbcommon.communication.IBBServerMessageCallback;
import com.zalvino.blockbox.bbcommon.communication.exceptions.BBServerMessageIncorrectArgumentTypeException;
import com.zalvino.blockbox.bbcommon.data.BBJsonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 
 * Class with logging functions.
 */
public class BBLog {
	protected static final String TAG = BBLog.class.getSimpleName();
	
	protected static Context mContext;
	
	/**
	 * Boolean indicating if information needs to be logged to file.
	 */
	protected static Boolean mLogToFile;
	/**
	 * Boolean indicating if information needs to be added to {@link #mLogList} upon each log method call.
	 */
	protected static Boolean mLogToList;
	
	/**
	 * File name that is used for writing log file. If {@link #mAppendDateToLogFileName} is set, current
	 * yyyyMMdd string is appended before file type part, so for instance
	 * mLogFileName = xxx.txt => file is saved to xxxyyyyMMdd.txt. Standard
	 * name is "BBLog.txt"
	 */
	protected static String mLogFileName;
	/**
	 * File path that is used for writing log file. If null, uses a folder on external storage
	 * named after the application label.
	 */
	protected static String mLogFilePath;
	/**
	 * Boolean indicating if current date string needs to be added to log file.
	 * If set, log files are created per day!
	 */
	protected static Boolean mAppendDateToLogFileName;
	
	/**
	 * Maximum log level that is logged (lower = more critical)
	 */
	protected static Integer mFilterMaxLevelToLog;
	/**
	 * Filter log line type from log list (null = all)
	 */
	protected static Integer mFilterLogType;
	/**
	 * Filter on logTag from log list (null = all)
	 */
	protected static String mFilterLogTag;
	/**
	 * Filter on timestamp from log list
	 */
	protected static Long mFilterAfterTimestamp;
	
	/**
	 * List with {@link BBLogLine} representing log lines in memory
	 */
	protected static LinkedList<BBLogLine> mLogList;
	/**
	 * Guards the contents of mLogList and is held for every add, trim and copy.
	 */
	protected final static Object mLogListSyncObj = new Object();
	
	/**
	 * Max number of entries in mLogList
	 */
	protected static Integer mLogListMaxSize;
	
	/**
	 * List with Objects implementing listener to log list
	 */
	protected static List<IBBLogListener> mLogListenerList;
	/**
	 * Guards mLogListenerList for adding, removing and notifying listeners.
	 */
	protected final static Object mLogListenerListSyncObj = new Object();
	
	/**
	 * Interface towards server communication handler. Used to send breadcrumbs to server
	 */
	protected static IBBServerCommunicationHandler mServerCommunicationHandler;
	/**
	 * Method name that is used to specify that a breadcrum needs to be send to the server
	 * Standard value is pushBreadCrumb
	 */
	protected static String mServerBreadcrumbMethod;
	
	
	/**
	 * Logging object used to print logging on NSLogger
	 */
	protected static NSLoggerClient mNsLogger;
	/**
	 * Boolean indicating whether each log-string needs to be printed on NSLogger
	 */
	protected static Boolean mNsLoggerEnabled;
	/**
	 * Bonjour service name used to find NSLoggers on network
	 */
	protected static String mNsLoggerBonjourServiceName;

	
	public static Context getContext() {
		return mContext;
	}

	public static void setContext(Context mContext) {
		BBLog.mContext = mContext;
	}
	/**
	 * The settings are nullable wrappers so that "never set" is distinct from false. Each getter
	 * stores its default on first read: file and list logging off, date suffix on, maximum level
	 * 10, list size 500.
	 */
	public static boolean isLogToFile() {
		if(mLogToFile == null)
			mLogToFile = false;
		return mLogToFile;
	}
	public static void setLogToFile(boolean logToFile) {
		BBLog.mLogToFile = logToFile;
	}


	public static boolean isLogToList() {
		if(mLogToList == null)
			mLogToList = false;
		return mLogToList;
	}
	public static void setLogToList(boolean logToList) {
		BBLog.mLogToList = logToList;
	}


	public static String getLogFileName() {
		if(mLogFileName == null)
			mLogFileName = "BBLog.txt";
		return mLogFileName;
	}
	public static void setLogFileName(String logFileName) {
		BBLog.mLogFileName = logFileName;
		if(BBLog.mLogFileName != null) {
			// Spaces and slashes are removed, so the name cannot point into a subfolder.
			BBLog.mLogFileName = logFileName.replace(" ", "").replace("/", "");
		}
	}
	
	public static void setLogFilePath(String logFilePath) {
		BBLog.mLogFilePath = logFilePath;
		if(BBLog.mLogFilePath != null) {
			// Spaces and slashes are removed, so the log folder is always a single level below
			// external storage.
			BBLog.mLogFilePath = logFilePath.replace(" ", "").replace("/", "");
		}
	}
	
	/**
	 * Gets the {@link #mLogFilePath} if set, otherwise checks if context is set. If so, uses the application label value
	 * (without spaces and slashes)
	 * @return
	 */
	public static String getLogFilePath() {
		// The derived value is cached, including the empty string left when no context is set or
		// the label lookup fails. Setting the context later does not change it; only
		// setLogFilePath does, and passing null there makes it derive again.
		if(mLogFilePath == null) {
			mLogFilePath = "";
		
			if(mContext != null
					)
				try {
					mLogFilePath = (String)mContext.getPackageManager().getApplicationLabel(
							mContext.getPackageManager().getApplicationInfo(mContext.getPackageName() , 0)
							);
					mLogFilePath = mLogFilePath.replace(" ", "").replace("/", "")
							;
				}
				catch (Exception e) {
					//do nothing; will simply not use a pathname
				};
		}
		
		return mLogFilePath;
	}
	
	
	public static boolean isAppendDateToLogFileName() {
		if(mAppendDateToLogFileName == null)
			mAppendDateToLogFileName = true;
		return mAppendDateToLogFileName;
	}
	public static void setAppendDateToLogFileName(boolean appendDateToLogFileName) {
		BBLog.mAppendDateToLogFileName = appendDateToLogFileName;
	}


	public static int getFilterMaxLevelToLog() {
		if(mFilterMaxLevelToLog == null)
			mFilterMaxLevelToLog = 10;
		return mFilterMaxLevelToLog;
	}
	public static void setFilterMaxLevelToLog(int filterMaxLevelToLog) {
		BBLog.mFilterMaxLevelToLog = filterMaxLevelToLog;
	}
	public static Integer getFilterLogType() {
		return mFilterLogType;
	}
	public static void setFilterLogType(Integer filterLogType) {
		BBLog.mFilterLogType = filterLogType;
	}
	public static int getFilterLogTypeInt() {
		if(mFilterLogType != null) {
			return mFilterLogType;
		} else {
			return -1;
		}
	}
	/**
	 * Setting -1 here filters on type -1. Only setFilterLogType(null) clears the type filter, even
	 * though getFilterLogTypeInt reports a cleared filter as -1.
	 */
	public static void setFilterLogTypeInt(int filterLogType) {
		BBLog.mFilterLogType = filterLogType;
	}
	public static String getFilterLogTag() {
		return mFilterLogTag;
	}
	public static void setFilterLogTag(String filterLogTag) {
		BBLog.mFilterLogTag = filterLogTag;
	}
	public static Long getFilterAfterTimestamp() {
		return mFilterAfterTimestamp;
	}
	public static void setFilterAfterTimestamp(Long filterAfterTimestamp) {
		BBLog.mFilterAfterTimestamp = filterAfterTimestamp;
	}
	public static long getFilterAfterTimestampLong() {
		if(mFilterAfterTimestamp != null) {
			return mFilterAfterTimestamp;
		} else {
			return 0;
		}
	}
	public static void setFilterAfterTimestampLong(long filterAfterTimestamp) {
		BBLog.mFilterAfterTimestamp = filterAfterTimestamp;
	}
	
	public static List<BBLogLine> getLogList() {
		if(mLogList == null) {
			mLogList = new LinkedList<BBLogLine>();
		}
		if(mLogList.size() > getLogListMaxSize()) {
			synchronized (mLogListSyncObj) {
				// Trimming starts only once the list exceeds the maximum, and then drops the
				// oldest lines down to 90% plus one, so the removal does not repeat on every call.
				// With the default 500 the list shrinks to 451. Trimming happens only here, so
				// after addLogLine adds, the list can hold one line over the maximum until the
				// next call.
				while(mLogList.size() > getLogListMaxSize() * 0.9 + 1) {
					mLogList.removeFirst();
				}
			}		
		}
		return mLogList;
	}
	
	/**
	 * Method returning current log list as array of strings
	 * @return
	 */
	public static String[] getLogStringArray() {
		// Java locks are reentrant, so getLogList taking the same lock while this one is held does
		// not block.
		synchronized (mLogListSyncObj) {
			List<BBLogLine> logList = getLogList();
			String[] logStringArray = new String[logList.size()];			
			
			for(int i = 0; i < logList.size(); i++) {
				BBLogLine logLine = logList.get(i);
				String line = logLine.toString();
				logStringArray[i] = line;
			}	
			return logStringArray;
		}		
	}
	
	/**
	 * The copy is taken under the lock, so later trims and additions do not affect it, but the
	 * BBLogLine objects are shared with the live list.
	 */
	public static List<BBLogLine> getLogListCopy() {
		List<BBLogLine> logList = getLogList();		
		
		List<BBLogLine> logListCopy = new LinkedList<BBLogLine>();
		synchronized (mLogListSyncObj) {
	        for(BBLogLine logLine : logList) {
	            logListCopy.add(logLine);
	        }	
		
			return logListCopy;			
		}
	}
	
	
	/**
	 * loggedToFile is only stored on the line. Writing to the file is decided again by
	 * isLogToFile() below.
	 */
	protected static void addLogLine(int logType, String logTag, int logLevel, boolean showPopup, boolean loggedToFile, long timestamp, String logMessage, Throwable exception, Map<String, String> metaData) {
		// These filters gate the whole line, not only the in-memory list. A line that fails them
		// reaches neither logcat, NSLogger, the file, a toast nor the listeners. A null filter
		// skips that check. The timestamp must be strictly later than the filter value, and the
		// level at most the maximum, where lower is more critical. When a tag filter is set,
		// logTag must be non-null.
		if((getFilterLogType() == null || logType == getFilterLogType())
				&& (getFilterLogTag() == null || logTag.equals(getFilterLogTag()))
				&& logLevel <= getFilterMaxLevelToLog()
				&& (getFilterAfterTimestamp() == null || timestamp > getFilterAfterTimestamp())) {
		
			BBLogLine logLine = BBLogLine.initLogLine(logType, logTag, logLevel, showPopup, loggedToFile, timestamp, logMessage, exception, metaData);
			
			// Type codes are 0 error, 1 warning, 2 info, 3 debug and 4 breadcrumb, while -1 and
			// any other value count as unknown. The letter chosen here becomes the type column in
			// the log file.
			String logTypeString = "u";
			//unknown
			if(logLine.getLogType() == -1) {
				logTypeString = "u";					
				
				printLogDebug(logLine.getLogTag(), logLine.getLogMessage());
				// getNsLogger() is called before the enabled flag is checked, so the client is
				// created on the first logged line after setContext even when NSLogger output is
				// off.
				if(getNsLogger() != null && isNsLoggerEnabled()) {
					printLogToNsLogger(logLine.getLogTag(), logLine.getLogLevel(), logTypeString + ": " + logLine.getLogMessage());
				}
			} else
			//breadcrumb
			if(logLine.getLogType() == 4) {
				logTypeString = "b";					
				
				printLogInfo(logLine.getLogTag(), "breadcrumb: " + logLine.getLogMessage());
				if(getNsLogger() != null && isNsLoggerEnabled()) {
					// Breadcrumbs appear in logcat and NSLogger as info lines, but keep "b" in the
					// file.
					printLogToNsLogger(logLine.getLogTag(), logLine.getLogLevel(), "i" + ": " + logLine.getLogMessage());
				}
			} else
			//debug
			if(logLine.getLogType() == 3) {
				logTypeString = "d";					
				
				printLogDebug(logLine.getLogTag(), logLine.getLogMessage());
				if(getNsLogger() != null && isNsLoggerEnabled()) {
					printLogToNsLogger(logLine.getLogTag(), logLine.getLogLevel(), "d" + ": " + logLine.getLogMessage());
				}
			} else
			//error
			if(logLine.getLogType() == 0) {				
				logTypeString = "e";
				if(logLine.getException() != null) {
					printLogError(logLine.getLogTag(), logLine.getLogMessage(), logLine.getException());
					if(getNsLogger() != null && isNsLoggerEnabled()) {
						printLogToNsLogger(logLine.getLogTag(), logLine.getLogLevel(), "e" + ": " + logLine.getLogMessage());
						
						StringWriter errors = new StringWriter();
						logLine.getException().printStackTrace(new PrintWriter(errors));
						String stackTraceString = errors.toString();
						
						printLogToNsLogger(logLine.getLogTag(), logLine.getLogLevel(), "exception = " + logLine.getException().getMessage());
						printLogToNsLogger(logLine.getLogTag(), logLine.getLogLevel(), stackTraceString);								
					}
				} else {
					printLogError(logLine.getLogTag(), logLine.getLogMessage());						
					if(getNsLogger() != null && isNsLoggerEnabled()) {
						printLogToNsLogger(logLine.getLogTag(), logLine.getLogLevel(), "e" + ": " + logLine.getLogMessage());
					}
				}
			} else
			//info
			if(logLine.getLogType() == 2) {
				logTypeString = "i";
				
				printLogInfo(logLine.getLogTag(), logLine.getLogMessage());
				if(getNsLogger() != null && isNsLoggerEnabled()) {
					printLogToNsLogger(logLine.getLogTag(), logLine.getLogLevel(), "i" + ": " + logLine.getLogMessage());
				}
			} else
			//warning
			if(logLine.getLogType() == 1) {
				logTypeString = "w";					
				
				printLogWarning(logLine.getLogTag(), logLine.getLogMessage());
				if(getNsLogger() != null && isNsLoggerEnabled()) {
					printLogToNsLogger(logLine.getLogTag(), logLine.getLogLevel(), "w" + ": " + logLine.getLogMessage());
				}
			} else {
				logTypeString = "u";					
				
				printLogDebug(logLine.getLogTag(), logLine.getLogMessage());
				if(getNsLogger() != null && isNsLoggerEnabled()) {
					printLogToNsLogger(logLine.getLogTag(), logLine.getLogLevel(), "u" + ": " + logLine.getLogMessage());
				}
			}
			
			if(isLogToFile()) {
				String message = logLine.getLogMessage();
				if(logLine.getException() != null) {
					StringWriter errors = new StringWriter();
					logLine.getException().printStackTrace(new PrintWriter(errors));
					String stackTraceString = errors.toString();
					// File lines carry the exception message and the full stack trace after the
					// log text.
					message = logLine.getLogMessage() + ": " + logLine.getException().getMessage() + ": " + stackTraceString;
				}		
				printLogToFile(logLine.getLogTag(), message, logTypeString);
			}
			
			
			// The popup is shown only when the context is an Activity. Any other Context makes the
			// cast throw, which is caught and reported to logcat without a toast. The toast is
			// posted with runOnUiThread because it must be shown from the UI thread, while logging
			// can come from any thread.
			if(logLine.isShowPopup() && getContext() != null) {
				try {
					final Activity activity = (Activity)mContext; 
					activity.runOnUiThread(new Runnable() 
				    {
				        public void run() 
				        {
				        	Toast.makeText(activity, logLine.getLogMessage(), Toast.LENGTH_SHORT).show();
				        }
				    });
				}
				catch (Exception ex) {
					printLogError(logLine.getLogTag(), "Not able to show error toast message, exception:" + ex);
				}		
			}			
			
			if(isLogToList()) {
				List<BBLogLine> logList = getLogList();
				synchronized(mLogListSyncObj) {
					logList.add(logLine);
				}		
			}
			
			// Listeners are notified whether or not list logging is on, and are called while
			// holding the listener lock. A listener that adds or removes a listener from inside
			// onLogLineAdded changes the ArrayList during this loop, which throws
			// ConcurrentModificationException. An exception from a listener reaches the logging
			// caller.
			synchronized (mLogListenerListSyncObj) {
				List<IBBLogListener> listenerList = getLogListenerList();
				for(IBBLogListener listener : listenerList) {
					listener.onLogLineAdded(logLine);
				}
			}
		}
	}
	
	/***
	 * Global method to print an error via the standard Android "Log".
	 * @param tag
	 * @param message
	 */
	public static void printLogError(String tag, String message) {
		Log.e(tag, message);
	}
	
	/***
	 * Global method to print an error via the standard Android "Log".
	 * @param tag
	 * @param message
	 * @param e
	 */
	public static void printLogError(String tag, String message, Throwable e) {
		Log.e(tag, message, e);
	}
	
	/***
	 * Global method to print a debug message via the standard Android "Log".
	 * @param tag
	 * @param message
	 */
	public static void printLogDebug(String tag, String message) {
		Log.d(tag, message);
	}
	
	/***
	 * Global method to print an info message via the standard Android "Log".
	 * @param tag
	 * @param message
	 */
	public static void printLogInfo(String tag, String message) {
		Log.i(tag, message);
	}
	
	/***
	 * Global method to print a warning via the standard Android "Log".
	 * @param tag
	 * @param message
	 */
	public static void printLogWarning(String tag, String message) {
		Log.w(tag, message);
	}
	
	/***
	 * Global method to print a log string to NSLogger
	 */
	public static void printLogToNsLogger(String tag, int level, String message) {
		if(getNsLogger() != null) {
			getNsLogger().log(tag, level, message);
		}
	}
	
	/**
	 * Method returning current log list with extra filters applied (non-null applied)
	 * @param filterLogType
	 * @param filterLogTag
	 * @param filterMaxLogLevel
	 * @param filterAfterTimestamp
	 * @return
	 */
	public static LinkedList<BBLogLine> getLogListWithExtraFilter(Integer filterLogType, String filterLogTag, Integer filterMaxLogLevel, Long filterAfterTimestamp) {
		// Reads the list without taking mLogListSyncObj. Callers that may run while other threads
		// log need to hold that lock, as getLogStringArrayWithExtraFilter does.
		List<BBLogLine> logList = getLogList();
		Iterator<BBLogLine> it= logList.iterator();
		LinkedList<BBLogLine> filteredLogList = new LinkedList<BBLogLine>();
		while(it.hasNext()) {
			BBLogLine logLine = it.next();
			if(filterLogType != null
					&& logLine.getLogType() != filterLogType) {
						//skip this log line
			} else if(filterLogTag != null
					&& !filterLogTag.equals(logLine.getLogTag())) {
						//skip this log line
			} else if(filterMaxLogLevel != null
					&& logLine.getLogLevel() > filterMaxLogLevel) {
						//skip this log line
			} else if(filterAfterTimestamp != null
					&& logLine.getTimestamp() <= filterAfterTimestamp) {
						//skip this log line
			} else {
				filteredLogList.add(logLine);
			}
		}
		
		return filteredLogList;
	}
	
	/**
	 * Method returning current log list with extra filters applied (non-null applied)
	 * @param filterLogType
	 * @param filterLogTag
	 * @param filterMaxLogLevel
	 * @param filterAfterTimestamp
	 * @return
	 */
	public static String[] getLogStringArrayWithExtraFilter(int filterLogType, String filterLogTag, int filterMaxLogLevel, long filterAfterTimestamp) {
		synchronized(mLogListSyncObj) {
			// The int and long parameters box to non-null values, so every filter here always
			// applies except a null tag. Passing -1 as type keeps only lines of type -1, not all
			// types.
			List<BBLogLine> logList = getLogListWithExtraFilter(filterLogType, filterLogTag, filterMaxLogLevel, filterAfterTimestamp);
			String[] logStringArray = new String[logList.size()];			
			
			for(int i = 0; i < logList.size(); i++) {
				BBLogLine logLine = logList.get(i);
				String line = logLine.toString();
				logStringArray[i] = line;
			}	
			return logStringArray;
		}		
	}
		
	protected static void setLogList(LinkedList<BBLogLine> logList) {
		BBLog.mLogList = logList;
	}
	
	
	public static int getLogListMaxSize() {
		if(mLogListMaxSize == null)
			mLogListMaxSize = 500;
		
		return mLogListMaxSize;
	}
	public static void setLogListMaxSize(int logListMaxSize) {
		BBLog.mLogListMaxSize = logListMaxSize;
	}

	
	public static List<IBBLogListener> getLogListenerList() {
		if(mLogListenerList == null) {
			mLogListenerList = new ArrayList<IBBLogListener>();
		}
		return mLogListenerList;
	}
	protected static void setLogListenerList(List<IBBLogListener> logListenerList) {
		BBLog.mLogListenerList = logListenerList;
	}

	
	public static IBBServerCommunicationHandler getServerCommunicationHandler() {
		return mServerCommunicationHandler;
	}
	public static void setServerCommunicationHandler(
			IBBServerCommunicationHandler serverCommunicationHandler) {
		BBLog.mServerCommunicationHandler = serverCommunicationHandler;
	}

	
	public static String getServerBreadcrumbMethod() {
		if(mServerBreadcrumbMethod == null)
			mServerBreadcrumbMethod = "pushBreadCrumb";
		
		return mServerBreadcrumbMethod;
	}
	public static void setServerBreadcrumbMethod(String serverBreadcrumbMethod) {
		BBLog.mServerBreadcrumbMethod = serverBreadcrumbMethod;
	}
	
	
	
	/**
	 * The client is created lazily, and only once a context is set. Until then this returns null
	 * and NSLogger output is skipped.
	 */
	protected static NSLoggerClient getNsLogger() {
		if(mNsLogger == null
				&& getContext() != null) {
			mNsLogger = new NSLoggerClient(getContext());
			mNsLogger.setRemoteHost(null, 0, false);
			mNsLogger.setupBonjour(null, getNsLoggerBonjourServiceName(), false);
		}
		return mNsLogger;
	}
	protected static void setNsLogger(NSLoggerClient nsLogger) {
		BBLog.mNsLogger = nsLogger;
	}

	public static boolean isNsLoggerEnabled() {
		if(mNsLoggerEnabled == null) {
			mNsLoggerEnabled = false;
		}
		return mNsLoggerEnabled;
	}
	public static void setNsLoggerEnabled(boolean nsLoggerEnabled) {
		BBLog.mNsLoggerEnabled = nsLoggerEnabled;
	}
	
	public static String getNsLoggerBonjourServiceName() {
		return mNsLoggerBonjourServiceName;
	}
	public static void setNsLoggerBonjourServiceName(
			String nsLoggerBonjourServiceName) {
		BBLog.mNsLoggerBonjourServiceName = nsLoggerBonjourServiceName;
	}
	
	


	
	
	/**
	 * Method for adding a listener to log list
	 * @param listener
	 */
	public static void addLogListener(IBBLogListener listener) {
		synchronized (mLogListenerListSyncObj) {
			List<IBBLogListener> listenerList = getLogListenerList();
			listenerList.add(listener);
		}
	}
	/**
	 * Method for removing a listener to log list
	 * @param listener
	 */
	public static void removeLogListener(IBBLogListener listener) {
		synchronized (mLogListenerListSyncObj) {
			List<IBBLogListener> listenerList = getLogListenerList();
			listenerList.remove(listener);
		}
	}
	
	
		
	/**
	 * Method for logging to be called from application to log a message (to file and in-memory list) with error status
	 * @param logTag		(source of message)
	 * @param message
	 */
	public static void error(String logTag, String message) {
		error(logTag, message, null, false);
	}
	
	/**
	 * Method for logging to be called from application to log a message (to file and in-memory list) with error status
	 * @param logTag		(source of message)
	 * @param message
	 * @param exception		(additional exception)
	 */
	public static void error(String logTag, String message, Throwable exception) {
		error(logTag, message, exception, false);
	}
	
	/**
	 * Method for logging to be called from application to log a message (to file and in-memory list) with error status
	 * @param logTag		(source of message)
	 * @param message
	 * @param showPopup		(whether an Android popup (toast) should be shown for this error
	 */
	public static void error(String logTag, String message, boolean showPopup) {
		error(logTag, message, null, showPopup);
	}
	
	/**
	 * Method for logging to be called from application to log a message (to file and in-memory list) with error status
	 * @param logTag		(source of message)
	 * @param message
	 * @param exception		(additional exception)
	 * @param showPopup		(whether an Android popup (toast) should be shown for this error
	 */
	public static void error(String logTag, String message, Throwable exception, boolean showPopup) {
		String logMsg = "";
		if(exception != null) {
			logMsg = message + ":" + exception.getMessage();
		} else {
			logMsg = message;
		}
		
		// Errors are always logged at level 1, so they pass the level filter unless its maximum is
		// set below 1. The exception message is appended to the text, and the Throwable itself is
		// passed on for stack traces.
		addLogLine(0, logTag, 1, showPopup, isLogToFile(), System.currentTimeMillis(), logMsg, exception, null);
	}
	
	/**
	 * Method for logging to be called from application to log a message (to file and in-memory list) with warning status
	 * @param logTag		(source of message)
	 * @param logLevel		(level of log, used for filtering, where lower = more critical)
	 * @param message
	 */
	public static void warning(String logTag, int logLevel, String message) {
		warning(logTag, logLevel, message, false);
	}
	
	/**
	 * Method for logging to be called from application to log a message (to file and in-memory list) with warning status
	 * @param logTag		(source of message)
	 * @param logLevel		(level of log, used for filtering, where lower = more critical)
	 * @param message
	 * @param showPopup		(whether an Android popup (toast) should be shown for this warning
	 */
	public static void warning(String logTag, int logLevel, String message, boolean showPopup) {
		addLogLine(1, logTag, logLevel, showPopup, isLogToFile(), System.currentTimeMillis(), message, null, null);
	}

	
	/**
	 * Method for logging to be called from application to log a message (to file and in-memory list) with info status
	 * @param logTag		(source of message)
	 * @param logLevel		(level of log, used for filtering, where lower = more critical)
	 * @param message
	 */
	public static void info(String logTag, int logLevel, String message) {
		info(logTag, logLevel, message, false);
	}
	
	/**
	 * Method for logging to be called from application to log a message (to file and in-memory list) with info status
	 * @param logTag		(source of message)
	 * @param logLevel		(level of log, used for filtering, where lower = more critical)
	 * @param message
	 * @param showPopup		(whether an Android popup (toast) should be shown for this warning
	 */
	public static void info(String logTag, int logLevel, String message, boolean showPopup) {
		addLogLine(2, logTag, logLevel, showPopup, isLogToFile(), System.currentTimeMillis(), message, null, null);
	}

	
	/**
	 * Method for logging to be called from application to log a message (to file and in-memory list) with debug status
	 * @param logTag		(source of message)
	 * @param logLevel		(level of log, used for filtering, where lower = more critical)
	 * @param message
	 */
	public static void debug(String logTag, int logLevel, String message) {
		debug(logTag, logLevel, message, false);
	}
	
	/**
	 * Method for logging to be called from application to log a message (to file and in-memory list) with debug status
	 * @param logTag		(source of message)
	 * @param logLevel		(level of log, used for filtering, where lower = more critical)
	 * @param message
	 * @param showPopup		(whether an Android popup (toast) should be shown for this warning
	 */
	public static void debug(String logTag, int logLevel, String message, boolean showPopup) {
		addLogLine(3, logTag, logLevel, showPopup, isLogToFile(), System.currentTimeMillis(), message, null, null);
	}

	
	/**
	 * Method for logging to be called from application to log a breadcrumb (to file and in-memory list)
	 * @param logTag 		(source of message)
	 * @param logLevel		(level of log, used for filtering, where lower = more critical)
	 * @param breadcrumb
	 */
	public static void breadcrumb(String logTag, int logLevel, final String breadcrumb) {
		breadcrumb(logTag, logLevel, breadcrumb, null);
	}
	
	/**
	 * Method for logging to be called from application to log a breadcrumb (to file and in-memory list)
	 * @param logTag 		(source of message)
	 * @param logLevel		(level of logg, used for filtering, where lower = more critical)
	 * @param breadcrumb
	 * @param metaData 
	 */
	public static void breadcrumb(String logTag, int logLevel, final String breadcrumb, Map<String, String> metaData) {
		// Breadcrumbs never show a toast. The line is logged locally before any send is attempted,
		// so it is kept even when the server send fails or no handler is set.
		addLogLine(4, logTag, logLevel, false, isLogToFile(), System.currentTimeMillis(), breadcrumb, null, metaData);
		
		if(getServerCommunicationHandler() != null) {
			Map<String, Object> methodArguments = new LinkedHashMap<String, Object>();
			methodArguments.put("uuid", "android_id");
			methodArguments.put("logTag", logTag);
			methodArguments.put("logLevel", logLevel);
			methodArguments.put("breadcrumb", breadcrumb);
			// A null map is replaced by an empty one, so the server message always carries a
			// metaData JSON value. If the conversion fails, the message is still sent without that
			// key.
			if(metaData == null) {
				metaData = new HashMap<String, String>();
			}
			try {
				methodArguments.put("metaData", BBJsonUtil.toJSON(metaData));
			} catch(JSONException e1) {
				error(TAG, "exception putting metaData of breadcrumb in server message", e1);
			}
			
			
			try {
				// The callbacks report through debug and error, not breadcrumb, so reporting a
				// send result never starts another server message. breadcrumb is final so the
				// anonymous callback can capture it.
				BBServerMessage message = BBServerMessage.initServerMessage(getServerBreadcrumbMethod(), methodArguments, new IBBServerMessageCallback() {
					
					@Override
					public void onTimeoutCallback(BBServerMessage message) {					
						BBLog.debug(BBLog.TAG, 10, "breadcrumb (" + breadcrumb + ") timeout while being sent to server");
					}
					
					@Override
					public void onSuccessCallback(BBServerMessage message) {
						// A response error code of 0 counts as success. Any other code is logged
						// as an error together with the server's message.
						if(message.getResponseErrorCode().intValue() == BB_SERVER_ERROR_CODE.OK) {
							BBLog.debug(BBLog.TAG, 10, "breadcrumb (" + breadcrumb + ") succesfully send to server");
						} else {
							BBLog.error(BBLog.TAG, "breadcrumb (" + breadcrumb + ") failed while being sent to server: (" + message.getResponseErrorCode() + ") " + message.getResponseErrorMessage());
						}					
					}
					
					@Override
					public void onFailureCallback(BBServerMessage message) {
						BBLog.error(BBLog.TAG, "breadcrumb (" + breadcrumb + ") failed while being sent to server");
					}
				});
				getServerCommunicationHandler().pushServerMessage(message);
			}
			catch (BBServerMessageIncorrectArgumentTypeException e) {
				error(TAG, "incorrect argument type in breadcrumb server message", e);
			}
		} else {
			warning(TAG, 1, "server communication handler not set, so not sending breadcrumb to server");
		}
		
		String metaDataString = null;
		// metaData is an empty map here when it was null and a server handler is set
		if(metaData != null && !metaData.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for(String key : metaData.keySet()) {
				if(first) {
					first = false;
				} else {
					sb.append(";");
				}
				sb.append(key + ":" + metaData.get(key));
			}
			metaDataString = sb.toString();
		}
		sendBreadCrumbToFlurry(breadcrumb, metaDataString);
	}
	/**
	 * Method for sending a flurry breadcrumb (without any meta data)
	 * @param breadcrumb
	 */
	public static void sendBreadCrumbToFlurry(String breadcrumb) {
		sendBreadCrumbToFlurry(breadcrumb, null);
	}
	
	/***
	 * Method used for sending breadcrumb to Flurry. If meta data if set, needs to be in format key:value;key2:value2, so for instance paths:x,y,z;id:1
	 * @param breadcrumb
	 * @param metaDataString
	 */
	public static void sendBreadCrumbToFlurry(String breadcrumb, String metaDataString) {
		try {
			if(metaDataString != null) {
				Map<String, String> metaData = new HashMap<String, String>();
				// Expects key:value pairs separated by semicolons, so "paths:x,y,z;id:1" gives
				// {paths=x,y,z, id=1}. A pair without a colon throws
				// ArrayIndexOutOfBoundsException, which is caught below, and no event is sent.
				// Text after a second colon in a pair is dropped.
				String[] metaDataSplit = metaDataString.split(";");
				for(int i=0; i<metaDataSplit.length; i++) {
					String[] keyValue = metaDataSplit[i].split(":");
					metaData.put(keyValue[0], keyValue[1]);
				}
				FlurryAgent.logEvent(breadcrumb, metaData);
			} else {
				FlurryAgent.logEvent(breadcrumb);
			}
		}
		catch (Exception e) {
			BBLog.printLogError(TAG, "Error while sending breadcrumb to flurry: " + e.getMessage());
		}
	}

	public static void breadcrumbWithMetaDataArray(String logTag, int logLevel,
			String breadcrumb, String[] metaData) {
		Map<String, String> map = new HashMap<String, String>();
		// The array alternates key and value, so {"id","1","mode","a"} gives {id=1, mode=a}. An
		// odd length throws ArrayIndexOutOfBoundsException on the last key, and a repeated key
		// keeps its last value.
		for (int i = 0; i < metaData.length; i += 2) {
			map.put(metaData[i], metaData[i + 1]);
		}
		
		breadcrumb(logTag, logLevel, breadcrumb, map);
	}
	
	@SuppressLint("SimpleDateFormat")
	protected static void printLogToFile(String logTag, String message, String logType) {
		try {
			Date currentDate = new Date();
			
			// A new SimpleDateFormat is built on each call because its instances are not
			// thread-safe and logging can come from several threads. The Z pattern adds the zone
			// offset, for example +0100.
			SimpleDateFormat dateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
			String currentDateTimeString = dateFormatFull.format(currentDate);
			
			String txtLine = currentDateTimeString + " - " + logType + " - " + logTag + " - " + message;
			
			String fileName = getLogFileName();
			if(isAppendDateToLogFileName()) {
				String extension = "";
				String fileNameWithoutExtension = fileName;
				if(fileName.contains(".")) {
					// Only the text before the first dot and the text between the first and second
					// dots are kept. "BBLog.txt" becomes "BBLog" + yyyyMMdd + ".txt", while
					// "a.b.txt" becomes "a" + yyyyMMdd + ".b".
					fileNameWithoutExtension = fileName.split("\\.")[0];
					extension = "." + fileName.split("\\.")[1];
				}
				SimpleDateFormat dateFormatShort = new SimpleDateFormat("yyyyMMdd");
				String currentDateString = dateFormatShort.format(currentDate);
				
				fileName = fileNameWithoutExtension + currentDateString + extension;
			}
			
			// With an empty log path this resolves to the external storage root. A failed mkdirs
			// is only reported; the write below still runs and any IOException is caught.
			File dir = new File(Environment.getExternalStorageDirectory() + "/" + getLogFilePath());
			if(!dir.exists()
					&& !dir.mkdirs()) {
				BBLog.printLogError(TAG, "log directory not created");
			}
			
			
			File logFile = new File(Environment.getExternalStorageDirectory() + "/" + getLogFilePath() + "/" + fileName);
			
			//if the text file does not exist => create
			if(!logFile.exists())
			{
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					BBLog.printLogError(TAG, "error while creating log file: " + e.getMessage());
				}
			}
			BufferedWriter buf = null;
			try {
				//BufferedWriter, true to set append to true
				buf = new BufferedWriter(new FileWriter(logFile, true)); 
				buf.append(txtLine);
				buf.newLine();
				buf.close();
				buf = null;
			} catch (IOException e) {
				BBLog.printLogError(TAG, "Error while writing log line: " + e.getMessage());
			} finally {
				if(buf != null) {
					try {
						buf.close();
					} catch (IOException e) {
						BBLog.printLogError(TAG, "Error while closing log file: " + e.getMessage());
					}
				}
			}		
		} catch(Exception e) {
			BBLog.printLogError(TAG, "Error while writing log line: " + e.getMessage());
		}
		
	}
	
	

}
