/*
 * Checked exception with an optional detail message, so callers must catch or declare it.
 */
package com.zalvino.blockbox.bbcommon.communication.exceptions;

public class BBServerMessageIncorrectArgumentTypeException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Leaves the detail message null.
     */
    public BBServerMessageIncorrectArgumentTypeException()
    {

    }

    public BBServerMessageIncorrectArgumentTypeException(String message)
    {
        super(message);
    }

}
