/*
 * Checked exception raised while creating selecting threads; it offers the usual message, cause,
 * and message-plus-cause constructors.
 */
package com.bratefen.comboTCP.nio.exceptions;

public class SelectingThreadFactoryException extends Exception{
	
	private static final long serialVersionUID = 1L;

    public SelectingThreadFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
	
    public SelectingThreadFactoryException(String message) {
        super(message);
    }
	
	public SelectingThreadFactoryException(Throwable cause) {
        super(cause);
    }
	
}
