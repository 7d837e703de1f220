/*
 * Pairs a byte array with a caller-supplied timestamp, both fixed once built, plus a public
 * dbgFlag.
 */
package com.bratefen.comboTCP.nio;

public class TimestampedByteArray {
	private long timestamp = 0;
	private byte[] byteArray;
	public boolean dbgFlag = false;
	
	public TimestampedByteArray(byte[] byteArray, long timestamp) {
		this.byteArray = byteArray;
		this.timestamp = timestamp;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public byte[] getByteArray() {
		return byteArray;
	}
}
