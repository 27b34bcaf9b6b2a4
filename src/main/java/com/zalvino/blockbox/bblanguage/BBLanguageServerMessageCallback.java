/*
 * Collects the outcome of one language service request for a caller that polls it. The success
 * flag stays null until a callback fires, and the reply is kept only for successful replies whose
 * error code is 0. BBLanguage waits on getSuccessful, then reads getServerReply.
 */
package com.zalvino.blockbox.bblanguage;

import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;
import com.zalvino.blockbox.bbcommon.communication.IBBServerMessageCallback;

import java.util.Map;

public class BBLanguageServerMessageCallback implements IBBServerMessageCallback
{
	/**
	 * Null means no callback yet; the polling loops in BBLanguage wait on exactly this.
	 */
	protected Boolean mSuccessful;
	protected Map<String, Object> mServerReply;

	public Boolean getSuccessful()
	{
		return mSuccessful;
	}

	protected void setSuccessful(Boolean successful)
	{
		this.mSuccessful = successful;
	}

	public Map<String, Object> getServerReply()
	{
		return mServerReply;
	}

	protected void setServerReply(Map<String, Object> serverReply)
	{
		this.mServerReply = serverReply;
	}

	@Override
	public void onSuccessCallback(BBServerMessage message)
	{
		this.mSuccessful = true;
		// an error reply arrives here too, with its error code and without the language data
		this.mServerReply = message.getResponseErrorCode() == 0 ? message.getResponseArguments() : null;
	}

	@Override
	public void onFailureCallback(BBServerMessage message)
	{
		// Failure and timeout leave the reply null, which callers treat as no response.
		this.mSuccessful = false;
	}

	@Override
	public void onTimeoutCallback(BBServerMessage message)
	{
		this.mSuccessful = false;
	}
}
