/*
 * Checked subtype of BBCameraException, built with an optional detail message string.
 */
package com.zalvino.blockbox.bbcamera.exceptions;

public class BBNoCameraOnDeviceException extends BBCameraException {
	private static final long serialVersionUID = 1L;

	public BBNoCameraOnDeviceException() {
		super();
	}
	
	public BBNoCameraOnDeviceException(String detailMessage) {
		super(detailMessage);
	}
}
