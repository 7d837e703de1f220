/*
 * Checked exception that only carries a caller-supplied message string.
 */
package com.bratefen.comboxManager.licenses.exceptions;

public class InternetDownException extends Exception {
	public InternetDownException(String msg) {
		super(msg);
	}
}
