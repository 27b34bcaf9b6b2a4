package com.zalvino.blockbox.bbcommon.log;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * This class represents a single line/element in the log.<br>
 * For each line received by the log(or added to the log) an object of this type is created and added to the log.<br>
 * If your application is registered as a {@link BBLog} listener each time a new line is added to the log your application will receive a callback with this object as a parameter in 
 * {@link IBBLogListener#onLogLineAdded(BBLogLine)} method.
 */
public class BBLogLine {
	/**	
	 * The log type. 
	 */
	protected Integer              mLogType;
	/**
	 * The tag or in this case the module, class or other description which tells where the log line was added.<br> 
	 * In Android is a sort of class and method indication as the tag is usually passed as BlockBoxLog.log(TAG, ...) and TAG is usually the name of the class and the code the log line. 
	 */
	protected String               mLogTag;
	/**
	 * The log level. This is useful to have different verbose levels for the log and let you specify which level you want to see in the log. 
	 */
	protected Integer              mLogLevel;
	/**
	 * If notified via UI
	 */
	protected Boolean               mShowPopup;
	/**
	 * If logged also to file
	 */
	protected Boolean               mLoggedToFile;
	/**
	 * The timestamp when this line was logged. 
	 */
	protected Long                 mTimestamp;
	/**
	 * The actual log message. 
	 */
	protected String               mLogMessage;
	/**
	 * An optional exception object to be logged.<br>
	 * Can be null. 
	 */
	protected Throwable			  mException;
	/**
	 * An optional {@link Map} of metadata key/value. 
	 */
	protected Map<String, String>  mMetaData;
	
	
	/**
	 * Fields stay null here; each getter fills in its default on first read.
	 */
	protected BBLogLine() {
	}

	protected BBLogLine(int logType, String logTag, int logLevel, boolean showPopup, boolean loggedToFile, long timestamp, String logMessage, Throwable exception, Map<String, String> metaData) {
        mLogType =         logType;
        mLogTag =          logTag;
        mLogLevel =        logLevel;
        mShowPopup =       showPopup;
        mLoggedToFile =       loggedToFile;        
        mTimestamp =       timestamp;
        mLogMessage =      logMessage;
        mException =       exception;
        mMetaData =        metaData;
	}

	public static BBLogLine initLogLine() {
		return new BBLogLine();
	}
	
	public static BBLogLine initLogLine(int logType, String logTag, int logLevel, boolean showPopup, boolean loggedToFile, long timestamp, String logMessage, Throwable exception, Map<String, String> metaData) {
		return new BBLogLine(logType, logTag, logLevel, showPopup, loggedToFile, timestamp, logMessage, exception, metaData);
	}
	
	/**
     * Returns the current log type.
     * @return The log type for this current log line.
     */
	public int getLogType() {
		// -1 is the unknown type, which toString prints as "u".
		if (mLogType == null) mLogType =    -1;
		return mLogType;
	}
	public void setLogType(int logType) {
		mLogType =    logType;
	}

    /**
     * Returns the current log tag.
     * @return The log tag for this current log line.
     */
	public String getLogTag() {
		if (mLogTag == null) mLogTag =    "";
		return mLogTag;
	}
	public void setLogTag(String logTag) {
		mLogTag =    logTag;
	}

    /**
     * Returns the current log level.
     * @return The log level for this current log line.
     */
	public int getLogLevel() {
		// An unset level defaults to 1. The default is stored, so later reads return the same
		// value.
		if (mLogLevel == null) mLogLevel =    1;
		return mLogLevel;
	}
	public void setLogLevel(int logLevel) {
		mLogLevel =    logLevel;
	}	

    /**
     * Returns true if message needs to be popup visually.
     * @return true if message needs to be popup visually.
     */
	public boolean isShowPopup() {
		// Boxed fields let an empty line tell "unset" from false; the first read fixes the field
		// to false.
		if (mShowPopup == null) mShowPopup =    false;
		return mShowPopup;
	}
	public void setShowPopup(boolean showPopup) {
		mShowPopup =    showPopup;
	}
    /**
     * Returns true if message was logged to file
     * @return true if message was logged to file
     */
	public boolean isLoggedToFile() {
		if (mLoggedToFile == null) mLoggedToFile =    false;
		return mLoggedToFile;
	}
	public void setLoggedToFile(boolean loggedToFile) {
		mLoggedToFile =   loggedToFile;
	}	
	
    /**
     * Returns the timestamp in milliseconds of this log line.
     * @return The timestamp in milliseconds of this log line.
     */
	public Long getTimestamp() {
		// An unset timestamp becomes 0, which toString formats as the epoch in the local time
		// zone.
		if (mTimestamp == null) mTimestamp =    0L;
		return mTimestamp;
	}
	public void setTimestamp(Long timestamp) {
		mTimestamp =    timestamp;
	}

    /**
     * Returns the current log message.
     * @return The log message for this current log line.
     */
	public String getLogMessage() {
		if (mLogMessage == null) mLogMessage =    "";
		return mLogMessage;
	}
	public void setLogMessage(String logMessage) {
		mLogMessage =    logMessage;
	}

    /**
     * Returns the exception object of this log line.<br>
     * Can be null.
     * @return The exception object of this log line.
     */
	public Throwable getException() {
		return mException;
	}
	public void setException(Throwable e) {
		mException =    e;
	}

    /**
     * Returns the map of metadata associated with this log line.<br>
     * Can be null.
     * @return The map of metadata in key/value format, null if no metadata associated with the log line.
     */
	public Map<String, String> getMetaData() {
		return mMetaData;
	}
	public void setMetaData(Map<String, String> metaData) {
		mMetaData =    metaData;
	}
	
	/**
	 * Produces "yyyy-MM-dd HH:mm:ss.SSS - e (1) - Tag - message"; the exception and metadata are
	 * left out.
	 */
	@Override
	@SuppressLint("SimpleDateFormat")
	public String toString() {
		// A new formatter is built on every call because SimpleDateFormat is not thread-safe and
		// must not be shared.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String currentDateTimeString = sdf.format(getTimestamp());
        
        String logTypeString = "u";
        		
        // Type codes map 0 to e, 1 to w, 2 to i, 3 to d and 4 to b; -1 and any other value print
        // "u".
        if        (getLogType() == -1) {
        	logTypeString = "u";
        } else if (getLogType() == 4) {
        	logTypeString = "b";
        } else if (getLogType() == 3) {
        	logTypeString = "d";
        } else if (getLogType() == 0) {
        	logTypeString = "e";
        } else if (getLogType() == 2) {
        	logTypeString = "i";
        } else if (getLogType() == 1) {
        	logTypeString = "w";
        } else {
        	logTypeString = "u";
        }
		
        return new StringBuilder(currentDateTimeString).append(" - ").append(logTypeString).append(" (").append(getLogLevel()).append(") - ").append(getLogTag()).append(" - ").append(getLogMessage()).toString();
	}
}
