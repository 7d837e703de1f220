package com.bratefen.comboTCP.nio;

/**
 * Big-endian (network order) int encoding, as the sequence numbers and command operands travel on
 * the lines.
 */
public class IntegerByteArrayConverter {

	public static final void intToByteArray(byte[] dst, int offset, int value) {
		dst[offset] = (byte) (value >>> 24);
		dst[offset + 1] = (byte) (value >>> 16);
		dst[offset + 2] = (byte) (value >>> 8);
		dst[offset + 3] = (byte) value;
	}

	public static final int byteArrayToInt(byte[] src, int offset) {
		return (src[offset] << 24) + ((src[offset + 1] & 0xFF) << 16) + ((src[offset + 2] & 0xFF) << 8)
				+ (src[offset + 3] & 0xFF);
	}

	/**
	 * Writes the low 16 bits of value into the 2-byte salt, high byte first.
	 */
	public static final void intTo2ByteSalt(byte[] salt2, int value) {
		salt2[0] = (byte) (value >>> 8);
		salt2[1] = (byte) value;
	}
}
