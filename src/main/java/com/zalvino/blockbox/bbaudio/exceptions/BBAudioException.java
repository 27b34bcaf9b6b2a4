/*
 * Checked exception for audio setup failures; the cause is attached through initCause.
 */
package com.zalvino.blockbox.bbaudio.exceptions;

public class BBAudioException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public BBAudioException() {
		super();
	}

	public BBAudioException(String detailMessage) {
		super(detailMessage);
	}

}
