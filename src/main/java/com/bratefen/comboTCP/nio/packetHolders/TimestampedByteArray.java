/*
 * Pairs a byte array with a nanosecond timestamp given at construction; both are read back through
 * getters.
 */
package com.bratefen.comboTCP.nio.packetHolders;

public class TimestampedByteArray {
	private long timestamp=0;
	private byte[] byteArray;
	public boolean dbgFlag=false;

	public TimestampedByteArray (byte [] byteArray, long timeStampNanos) {
		this.byteArray=byteArray;
		this.timestamp=timeStampNanos;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public byte [] getByteArray() {
		return byteArray;
	}
}
