/*
 * Checked subtype of BBCameraException, created with or without a detail message.
 */
package com.zalvino.blockbox.bbcamera.exceptions;

public class BBCameraDoesNotSupportZoomException extends BBCameraException {
	private static final long serialVersionUID = 1L;

	public BBCameraDoesNotSupportZoomException() {
		super();
	}
	
	public BBCameraDoesNotSupportZoomException(String detailMessage) {
		super(detailMessage);
	}
}
