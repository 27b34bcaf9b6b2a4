/*
 * Captures the outcome of one server request. A success stores the reply and sets mSuccessful to
 * true. A failure or timeout only logs the error code and message and sets it to false.
 * mSuccessful stays null until a callback fires, so a caller polling getSuccessful() can tell "no
 * answer yet" from "failed".
 */
package com.zalvino.blockbox.bbtime;

import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;
import com.zalvino.blockbox.bbcommon.communication.IBBServerMessageCallback;
import com.zalvino.blockbox.bbcommon.log.BBLog;

public class BBTimeServerMessageCallback implements IBBServerMessageCallback {
	protected static final String TAG = BBTimeServerMessageCallback.class.getSimpleName();
	
	protected BBServerMessage mCallbackMessage = null;
	public BBServerMessage getCallbackMessage() {
		return mCallbackMessage;
	}
	protected void setCallbackMessage(BBServerMessage callbackMessage) {
		mCallbackMessage = callbackMessage;
	}

	/**
	 * Three states: null while pending, true after a reply, false after a failure or timeout.
	 */
	protected Boolean mSuccessful = null;
	public Boolean getSuccessful() {
		return mSuccessful;
	}
	protected void setSuccessful(Boolean successful) {
		mSuccessful = successful;
	}

	@Override
	public void onSuccessCallback(BBServerMessage message) {
		mCallbackMessage = message;
		mSuccessful = true;
		BBLog.debug(TAG, 10, "reply received from server");
	}

	@Override
	public void onFailureCallback(BBServerMessage message) {
		// The failing message is only logged, so getCallbackMessage() keeps whatever it held
		// before, which is null if nothing has succeeded.
		BBLog.debug(TAG, 10, "failure received from server: " + message.getResponseErrorCode() + "(" + message.getResponseErrorMessage() + ")");
		mSuccessful = false;
	}

	@Override
	public void onTimeoutCallback(BBServerMessage message) {
		BBLog.debug(TAG, 10, "timeout received from server: " + message.getResponseErrorCode() + "(" + message.getResponseErrorMessage() + ")");
		mSuccessful = false;
	}
}
