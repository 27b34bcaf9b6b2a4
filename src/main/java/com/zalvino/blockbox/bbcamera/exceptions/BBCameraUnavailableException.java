/*
 * Checked subtype of BBCameraException, built with an optional detail message string.
 */
package com.zalvino.blockbox.bbcamera.exceptions;

public class BBCameraUnavailableException extends BBCameraException {
	private static final long serialVersionUID = 1L;

	public BBCameraUnavailableException() {
		super();
	}
	
	public BBCameraUnavailableException(String detailMessage) {
		super(detailMessage);
	}
}
