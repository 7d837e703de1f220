package com.bratefen.comboTCP.nativeTuntap.exceptions;

/**
 * Thrown by the libjnituntap natives for a failed system call other than EAGAIN.
 */
public class ErrnoException extends Exception {

	private static final long serialVersionUID = 1L;

	public ErrnoException(String message) {
		super(message);
	}
}
