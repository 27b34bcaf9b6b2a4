/*
 * Checked exception with an optional detail message; it adds only its own type to Exception.
 */
package com.zalvino.blockbox.bbcommunication.exceptions;

public class BBUnknownReplyIdException extends Exception {

	private static final long serialVersionUID = 1L;

	public BBUnknownReplyIdException() {
		super();
	}

	public BBUnknownReplyIdException(String detailMessage) {
		super(detailMessage);
	}

}
