/*
 * Checked exception for the auth client that pairs the usual message and cause with an optional
 * BackoffReaction value.
 */
package com.bratefen.combox.authority.exceptions;

public class AuthException extends Exception {
	public enum BackoffReaction {
		RESET,
		DOUBLE,
		NEVER;
	}
	
	/**
	 * This stays null when a constructor without a reaction argument is used, so callers of
	 * getBackoffReaction must handle null.
	 */
	private BackoffReaction reaction = null;
	
	private static final long serialVersionUID = 1L;

	public AuthException(BackoffReaction reaction, String message, Throwable cause) {
		super(message, cause);
		this.reaction = reaction;
	}

	public AuthException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthException(BackoffReaction reaction, String message) {
		super(message);
		this.reaction = reaction;
	}
	
	public AuthException(String message) {
		super(message);
	}

	public AuthException(BackoffReaction reaction, Throwable cause) {
		super(cause);
		this.reaction = reaction;
	}

	public AuthException(Throwable cause) {
		super(cause);
	}
	
	public BackoffReaction getBackoffReaction() {
		return reaction;
	}
}
