/*
 * Converts IPv4 addresses between their 4 raw bytes and dotted-quad text.
 */
package com.bratefen.comboTCP.dns;

import java.net.UnknownHostException;

import com.bratefen.commonUtils.BasicValidations;
import com.bratefen.commonUtils.IPv4Utils;

/**
 * IPv4 addresses between their 4 bytes and dotted-quad text.
 */
class Util {

	static String numericToTextFormat(byte[] ip) {
		// The & 0xFF undoes Java's signed bytes, so byte -64 prints as 192.
		return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
	}

	static byte[] textToNumericFormat(String ip) throws UnknownHostException {
		// Text that fails isIPv4 is reported as UnknownHostException before any conversion.
		if (!BasicValidations.isIPv4(ip))
			throw new UnknownHostException("not an IPv4 address: " + ip);
		return IPv4Utils.stringToRawIPAddress(ip);
	}
}
