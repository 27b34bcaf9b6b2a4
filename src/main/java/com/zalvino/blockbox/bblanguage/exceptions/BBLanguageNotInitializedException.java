/*
 * Checked exception with no fields of its own; it offers a no-argument constructor and one that
 * passes a message to Exception.
 */
package com.zalvino.blockbox.bblanguage.exceptions;

/**
 * exception for language not initialized
 */
public class BBLanguageNotInitializedException extends Exception {
	private static final long serialVersionUID = 1L;

    public BBLanguageNotInitializedException() {
        super();
    }
    
    /**
     * @param message description
     */
    public BBLanguageNotInitializedException(String message) {
        super(message);
    }
    
    
}
