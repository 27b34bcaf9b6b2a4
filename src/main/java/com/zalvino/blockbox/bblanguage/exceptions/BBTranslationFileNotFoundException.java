package com.zalvino.blockbox.bblanguage.exceptions;

/**
 * exception for translation files not found
 */
public class BBTranslationFileNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

    /**
     * Checked exception: any method that throws it must declare it, and callers must handle it.
     */
    public BBTranslationFileNotFoundException() {
        super();
    }
    
    /**
     * @param message description
     */
    public BBTranslationFileNotFoundException(String message) {
        super(message);
    }
}
