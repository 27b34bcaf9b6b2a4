/*
 * Checked exception with an optional detail message; it adds only its own type to Exception.
 */
package com.zalvino.blockbox.bbcommunication.exceptions;

public class BBCallbackClassNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public BBCallbackClassNotFoundException() {
		super();
	}

	public BBCallbackClassNotFoundException(String detailMessage) {
		super(detailMessage);
	}

}
