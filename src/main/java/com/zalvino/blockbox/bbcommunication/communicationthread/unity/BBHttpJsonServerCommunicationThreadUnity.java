/*
 * Static entry points that call the HTTP/JSON post and file-upload methods and never let an
 * exception escape: every outcome becomes one "code;content" string. Success gives "0;" followed
 * by the server response. Failures give a negative code and a short message, using the codes
 * listed above doHttpFileUploadPost. An inner try maps the known exception types, and an outer try
 * catches anything thrown while that mapping runs.
 */
package com.zalvino.blockbox.bbcommunication.communicationthread.unity;

import com.zalvino.blockbox.bbcommunication.communicationthread.BBHttpJsonServerCommunicationThread;

public class BBHttpJsonServerCommunicationThreadUnity {
	protected static final String TAG = BBHttpJsonServerCommunicationThreadUnity.class.getSimpleName();

	public static String doHttpPost  (String serviceURL, String requestContent, int maxTimeout) {
		String result = null;
		try {
			String responseContent = "";
			String errorflag = "0";
			// Catch order matters here: SocketTimeoutException and UnknownHostException are both
			// IOException subclasses. They must come before the IOException catch to be reported
			// as "-9;Timeout" rather than -3.
			try {
				responseContent = BBHttpJsonServerCommunicationThread.doHttpPost (serviceURL, requestContent, maxTimeout);
			} catch (java.net.SocketTimeoutException ste) {
				errorflag = "-9";
				responseContent = "Timeout";
				ste = null;
			} catch (java.net.SocketException se) {
				// The error text chooses between a timeout and some other socket error, e.g. a
				// message containing "ECONNRESET" gives "-9;Timeout". If getMessage() is null,
				// contains() throws, and the outer catch then returns a -3 result.
				if (se.getMessage().contains("ETIMEDOUT") || 
						se.getMessage().contains("EHOSTUNREACH") ||
						se.getMessage().contains("ECONNRESET")) {
					errorflag = "-9";
					responseContent = "Timeout";
				} else {
					errorflag = "-2"; // other socket error
					responseContent = "SocketException: " + se.getMessage();
				}
				se = null;
			} catch (java.net.UnknownHostException uhe) {
				errorflag = "-9"; // consider the unknown host as timeout
				responseContent = "Timeout";
				uhe = null;
			} catch (java.io.IOException ioe) {
				errorflag = "-3";
				responseContent = "IOException: " + ioe.getMessage();
				ioe = null;
			} catch (org.json.JSONException je) {
				errorflag = "-4";
				responseContent = "JSONException: " + je.getMessage();
				je = null;
			} catch (com.zalvino.blockbox.bbcommunication.exceptions.BBConnectionIncorrectStatusCodeException ce) {
				errorflag = "-5";
				responseContent = "Incorrect HTML status: " + ce.getMessage();
				ce = null;
			} catch (java.lang.Exception e) {
				errorflag = "-3";
				responseContent = "IOException: " + e.getMessage();
				e = null;
			}
			result = errorflag + ";" + responseContent;
		} catch (java.lang.Exception outerException) {
			result = "-3;IOException: " + outerException.getMessage();
		}
		return result;
	}
	/*
	 * 
	 * Returns errno;content string
	 * 0 => ok
	 * -2 => SocketException (other than timeout)
	 * -3 => IOException (other than above) or anything else
	 * -4 => JSONException
	 * -5 => ConnectionIncorrectStatusCode
	 * -9 => Timeout
	 */
	public static String doHttpFileUploadPost(String serviceURL, String fileName, String subfolderName, int replyId, int maxTimeout) {
		String result = null;
		try {
			String responseContent = "";
			String errorflag = "0";
			// Unlike doHttpPost, this method has no UnknownHostException catch, so an unknown host
			// lands in the IOException catch and yields -3, not -9. Exceptions outside the listed
			// types reach the outer catch, which also gives -3.
			try {
				responseContent = BBHttpJsonServerCommunicationThread.doHttpFileUploadPost (serviceURL, fileName,
																						  subfolderName, replyId, maxTimeout);
			} catch (java.net.SocketTimeoutException ste) {
				errorflag = "-9";
				responseContent = "Timeout";
				ste = null;
			} catch (java.net.SocketException se) {
				if (se.getMessage().contains("ETIMEDOUT") || 
						se.getMessage().contains("EHOSTUNREACH") ||
						se.getMessage().contains("ECONNRESET")) {
					errorflag = "-9";
					responseContent = "Timeout";
				} else {
					errorflag = "-2"; // other socket error
					responseContent = "SocketException: " + se.getMessage();
				}
				se = null;
			} catch (java.io.IOException ioe) {
				errorflag = "-3";
				responseContent = "IOException: " + ioe.getMessage();
				ioe = null;
			} catch (org.json.JSONException je) {
				errorflag = "-4";
				responseContent = "JSONException: " + je.getMessage();
				je = null;
			} catch (com.zalvino.blockbox.bbcommunication.exceptions.BBConnectionIncorrectStatusCodeException ce) {
				errorflag = "-5";
				responseContent = "Incorrect HTML status: " + ce.getMessage();
				ce = null;
			}
			result = errorflag + ";" + responseContent;
		} catch (java.lang.Exception outerException) {
			result = "-3;IOException: " + outerException.getMessage();
		}
		return result;
	}
}
