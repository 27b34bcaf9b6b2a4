package com.zalvino.blockbox.bblanguage.exceptions;

/**
 * exception for element(s) not found
 */
public class BBElementNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;

    /**
     * Unchecked, unlike the other exceptions in this package, so callers need not declare or catch
     * it.
     */
    public BBElementNotFoundException() {
        super();
    }
    
    /**
     * @param message description
     */
    public BBElementNotFoundException(String message) {
        super(message);
    }
    
}
