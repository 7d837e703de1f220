package com.bratefen.commonUtils;

/**
 * Plain hexadecimal text to bytes and back.
 */
public class BinToHexToBin {
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	public static String bytesToHex(byte[] bytes) {
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
			hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xF];
		}
		return new String(hex);
	}

	/**
	 * @throws IllegalArgumentException if s has an odd length or a character that is not a hex digit
	 */
	public static byte[] hexToBytes(String s) {
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("hex text of odd length: " + s.length());
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(s.charAt(2 * i), 16);
			int low = Character.digit(s.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
				throw new IllegalArgumentException("not a hex digit at " + 2 * i);
			bytes[i] = (byte) ((high << 4) + low);
		}
		return bytes;
	}
}
