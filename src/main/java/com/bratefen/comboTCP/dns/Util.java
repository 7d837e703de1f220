package com.bratefen.comboTCP.dns;

import java.net.UnknownHostException;

/**
 * IPv4 addresses between their 4 bytes and dotted-quad text.
 */
class Util {

	static String numericToTextFormat(byte[] ip) {
		return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
	}

	static byte[] textToNumericFormat(String ip) throws UnknownHostException {
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4)
			throw new UnknownHostException("not an IPv4 address: " + ip);
		byte[] bytes = new byte[4];
		try {
			for (int i = 0; i < 4; i++) {
				int part = Integer.parseInt(parts[i]);
				if (part < 0 || part > 255)
					throw new UnknownHostException("not an IPv4 address: " + ip);
				bytes[i] = (byte) part;
			}
		} catch (NumberFormatException e) {
			throw new UnknownHostException("not an IPv4 address: " + ip);
		}
		return bytes;
	}
}
