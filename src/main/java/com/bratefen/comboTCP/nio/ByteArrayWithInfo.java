/*
 * Pairs a byte array with a flag that says whether its contents still need decompression.
 */
package com.bratefen.comboTCP.nio;

public class ByteArrayWithInfo {

	private byte[] data;
	private boolean needsDecompression;
	
	
	public ByteArrayWithInfo(byte[] data, boolean needsDecompression) {
		super();
		this.data = data;
		this.needsDecompression = needsDecompression;
	}
	
	public byte[] getData() {
		return data;
	}
	public boolean isNeedsDecompression() {
		return needsDecompression;
	}
	
	
}
