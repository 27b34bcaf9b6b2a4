/*
 * Checked exception the factory throws, with the protocol value in its message, for any protocol
 * other than HTTP_JSON.
 */
package com.zalvino.blockbox.bbcommunication.exceptions;

public class BBUnknownServiceProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	public BBUnknownServiceProtocolException() {
		super();
	}

	public BBUnknownServiceProtocolException(String detailMessage) {
		super(detailMessage);
	}

}
