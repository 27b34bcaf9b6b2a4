/*
 * Checked exception with an optional message; the Unity wrappers turn it into a "-5;Incorrect HTML
 * status: message" result.
 */
package com.zalvino.blockbox.bbcommunication.exceptions;

public class BBConnectionIncorrectStatusCodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public BBConnectionIncorrectStatusCodeException() {
		super();
	}

	public BBConnectionIncorrectStatusCodeException(String detailMessage) {
		super(detailMessage);
	}

}
