/*
 * Checked exception with an optional detail message; since it extends Exception, callers must
 * declare or catch it.
 */
package com.zalvino.blockbox.bblocation.exception;

public class BBUnknowLocationSourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public BBUnknowLocationSourceException() {
		super();
	}

	public BBUnknowLocationSourceException(String message) {
		super(message);
	}
}
