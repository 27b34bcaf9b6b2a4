/*
 * Builds the communication runnable for a requested protocol code. The shorter overload delegates
 * to the longer one, which first requires a Context and then chooses an implementation by
 * protocol. Only HTTP_JSON is handled; any other code is logged and rejected with
 * BBUnknownServiceProtocolException.
 */
package com.zalvino.blockbox.bbcommunication.communicationthread;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommunication.BB_SERVER_COMMUNICATON_PROTOCOL;
import com.zalvino.blockbox.bbcommunication.IBBServerMessageGroupProvider;
import com.zalvino.blockbox.bbcommunication.exceptions.BBUnknownServiceProtocolException;

public class BBServerCommunicationThreadFactory {
	protected static final String TAG = BBServerCommunicationThreadFactory.class.getSimpleName();
	public static BBServerCommunicationThread createServerCommunicationThread(String serviceURL, int serviceProtocol, IBBServerMessageGroupProvider serverMessageGroupProvider, long maxTimeout, Context context) throws BBUnknownServiceProtocolException {
		// Passes null as the file-upload URL through to the HTTP/JSON initializer.
		return createServerCommunicationThread (serviceURL, null, serviceProtocol, serverMessageGroupProvider, maxTimeout, context);
	}
	public static BBServerCommunicationThread createServerCommunicationThread(String serviceURL, String fileUploadServiceURL, int serviceProtocol, IBBServerMessageGroupProvider serverMessageGroupProvider, long maxTimeout, Context context) throws BBUnknownServiceProtocolException {
		// This exception is not in the throws clause, so it must be unchecked; a null Context
		// fails before any protocol check or logging.
		if (context == null) throw new BBContextNotProvidedException();
		BBServerCommunicationThread instance = null;
		// 0 => http_json protocol
		if (serviceProtocol == BB_SERVER_COMMUNICATON_PROTOCOL.HTTP_JSON) {
			BBLog.info(TAG, 3, "creating http_json communication thread");
			instance = BBHttpJsonServerCommunicationThread.initHttpJsonServerCommunicationThread(serviceURL, fileUploadServiceURL, serverMessageGroupProvider, maxTimeout, context);
		} else {
			BBLog.error(TAG, "Unknown service (or not implemented) protocol: " + serviceProtocol);
			throw new BBUnknownServiceProtocolException ("Unknown service (or not implemented) protocol: " + serviceProtocol);
		}
		return instance;
	}
}
