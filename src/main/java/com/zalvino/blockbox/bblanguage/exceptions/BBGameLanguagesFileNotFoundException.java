package com.zalvino.blockbox.bblanguage.exceptions;

/**
 * exception for the game languages file not found
 */
public class BBGameLanguagesFileNotFoundException extends Exception {
	
	private static final long serialVersionUID = 1L;

    /**
     * Checked exception: any method that throws it must declare it, and callers must handle it.
     */
    public BBGameLanguagesFileNotFoundException() {
        super();
    }
    
    /**
     * @param message description
     */
    public BBGameLanguagesFileNotFoundException(String message) {
        super(message);
    }
    
}
