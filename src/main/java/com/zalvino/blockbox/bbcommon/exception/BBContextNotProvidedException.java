/*
 * Unchecked exception, with an optional message, signalling that an Android Context was not
 * provided.
 */
package com.zalvino.blockbox.bbcommon.exception;

public class BBContextNotProvidedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BBContextNotProvidedException() {
        super();
    }

    public BBContextNotProvidedException(String detailMessage) {
        super(detailMessage);
    }

}
