/*
 * Checked exception for bad startup properties; it offers the usual message, cause, and
 * message-plus-cause constructors.
 */
package com.bratefen.comboTCP.nio.exceptions;

public class InvalidStartupPropertiesException extends Exception{

	private static final long serialVersionUID = 1L;

	public InvalidStartupPropertiesException(String message, Throwable cause) {
        super(message, cause);
    }
	
    public InvalidStartupPropertiesException(String message) {
        super(message);
    }

	public InvalidStartupPropertiesException(Throwable cause) {
        super(cause);
    }
	
}
