/*
 * Root checked exception that the other exception classes in this package extend, so catching it
 * catches them too.
 */
package com.zalvino.blockbox.bbcamera.exceptions;

public class BBCameraException extends Exception {
	private static final long serialVersionUID = 1L;

	public BBCameraException() {
		super();
	}
	
	public BBCameraException(String detailMessage) {
		super(detailMessage);
	}
}
