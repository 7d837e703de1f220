/*
 * Checked exception with no message or cause, used only as a signal that a chunk length was
 * invalid.
 */
package com.bratefen.comboTCP.nio.exceptions;

public class InvalidChunkLenException extends Exception {

	private static final long serialVersionUID = 1L;

}
