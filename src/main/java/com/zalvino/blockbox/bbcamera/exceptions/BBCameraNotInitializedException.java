/*
 * Checked subtype of BBCameraException, created either bare or with a detail message string.
 */
package com.zalvino.blockbox.bbcamera.exceptions;

public class BBCameraNotInitializedException extends BBCameraException {
	private static final long serialVersionUID = 1L;

	public BBCameraNotInitializedException() {
		super();
	}
	
	public BBCameraNotInitializedException(String detailMessage) {
		super(detailMessage);
	}
}
