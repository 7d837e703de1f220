/*
 * Common type for server responses, each of which can render itself as readable text.
 */
package com.bratefen.combox.authority.returnObjects;

public interface AuthServerResponse {
	public String getHumanReadableString();
}
