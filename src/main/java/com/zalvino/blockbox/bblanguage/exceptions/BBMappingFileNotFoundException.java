package com.zalvino.blockbox.bblanguage.exceptions;

/**
 * exception for the mapping file not found
 */
public class BBMappingFileNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

    /**
     * Checked exception: any method that throws it must declare it, and callers must handle it.
     */
    public BBMappingFileNotFoundException() {
        super();
    }
    
    /**
     * @param message description
     */
    public BBMappingFileNotFoundException(String message) {
        super(message);
    }
}
