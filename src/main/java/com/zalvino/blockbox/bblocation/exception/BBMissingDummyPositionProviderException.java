/*
 * Checked exception with an optional detail message; callers must declare or catch it because it
 * extends Exception.
 */
package com.zalvino.blockbox.bblocation.exception;

public class BBMissingDummyPositionProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public BBMissingDummyPositionProviderException() {
		super();
	}

	public BBMissingDummyPositionProviderException(String message) {
		super(message);
	}
}
