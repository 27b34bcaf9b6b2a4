/*
 * Receives the recorded file path, or an error code and message.
 */
package com.zalvino.blockbox.bbvideo;

public interface IBBNativeVideoRecorderDelegate {
	public void onVideoRecorded(String outputFilePath, int errorCode, String errorMessage);
}
