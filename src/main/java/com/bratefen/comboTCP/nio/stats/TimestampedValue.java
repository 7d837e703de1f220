package com.bratefen.comboTCP.nio.stats;

/**
 * An observation and the time it was made.
 */
public class TimestampedValue {
	private final double value;
	private final long timestamp;

	public TimestampedValue(double value, long timestamp) {
		this.value = value;
		this.timestamp = timestamp;
	}

	public double getValue() {
		return value;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
