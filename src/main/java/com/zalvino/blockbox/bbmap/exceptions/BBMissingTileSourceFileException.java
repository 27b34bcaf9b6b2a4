package com.zalvino.blockbox.bbmap.exceptions;

/**
 * Exception thrown when a tile source file is missing.
 */
public class BBMissingTileSourceFileException extends BBMapInitializationException {

	private static final long serialVersionUID = 1L;

	public BBMissingTileSourceFileException() { }
	
	/**
	 * As a subclass, it is also caught by any handler for BBMapInitializationException.
	 */
	public BBMissingTileSourceFileException(String message) {
		super(message);
	}
}
