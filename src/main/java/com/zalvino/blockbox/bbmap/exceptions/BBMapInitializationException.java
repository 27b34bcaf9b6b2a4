/*
 * Checked exception for a failed map setup, thrown with or without a message.
 */
package com.zalvino.blockbox.bbmap.exceptions;

public class BBMapInitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public BBMapInitializationException() { }
	
	public BBMapInitializationException(String message) {
		super(message);
	}
}
