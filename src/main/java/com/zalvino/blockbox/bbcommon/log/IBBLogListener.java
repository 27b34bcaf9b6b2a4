package com.zalvino.blockbox.bbcommon.log;

/**
 * The interface to be implemented in order to be notified for new BBLog log line added to the BBLog.
 */
public interface IBBLogListener {
	/**
	 * Called when a new log line is appended to the BBLog.
	 * 
	 * @param logLine The actual log line as object of type {@link BBLogLine}. 
	 */
	public void onLogLineAdded(BBLogLine logLine);
}
