/*
 * Checked exception that only carries a caller-supplied message string.
 */
package com.bratefen.comboxManager.licenses.exceptions;

public class InternalErrorException extends Exception {
	public InternalErrorException(String msg) {
		super(msg);
	}
}
