package com.bratefen.comboTCP.nio.stats.filters;

import com.bratefen.comboTCP.nio.stats.TimestampedValue;

import java.util.ArrayDeque;

/**
 * Compute the maximum value from a bank of samples in a given retrieval timestamp
 * If the oldest sample is too old, then throw it
 * 	-keep it that way until the list is sufficiently full again, to mimic the least number of elements to compute the final max from
 * 
 * Not self cleaning, old samples are only thrown out when a new observation arrives
 * getEstimation returns ESTIMATION_NOT_AVAILABLE = -1 if not enough data to provide an actual estimation
 */
public class MovingMaximum {
	
	
	private final int N;				//number of observations to keep
	private double s;					//latest maximum
	private final ArrayDeque<TimestampedValue> observationList = new ArrayDeque<TimestampedValue>();
	/**
	 * Callers compare against this value to tell that fewer than N samples are held.
	 */
	protected static final double ESTIMATION_NOT_AVAILABLE = -1;
	private final long validityDuration;
	
	public MovingMaximum(int N, long validityDuration) {
		super();
		this.N = N;
		this.validityDuration = validityDuration;
	}
	
	
	/**
	 * Receive an new observation
	 * If the oldest sample is too old, then throw it
	 * 	-keep it that way until the list is sufficiently full again, to mimic the least number of elements to compute the final max from
	 * 
	 * @param observation
	 * @param timestampNow	The current timestamp, in the same unit as validityDuration
	 */
	public void update(double observation, long timestampNow) {
		
		/* first discard the oldest samples to make room for the new one */
		int curSize = observationList.size();
		// Trims to N-1 so the list holds at most N after the add. N must be at least 1 or this
		// loop never ends.
		while (curSize >= N) {
			observationList.poll();
			curSize--;
		}
		
		/* before adding, delete those too old, if they are needed */
		if (curSize > 0) {
			// Removes from the front, oldest first, and stops at the first sample still valid. A
			// sample exactly validityDuration old is kept.
			for (int i = 0; i < curSize; i++) {
				TimestampedValue tv = observationList.peek();
				if (timestampNow <= tv.getTimestamp() + validityDuration) {
					break;
				} else {
					observationList.poll();
				}
			}
		}
		
		observationList.add(new TimestampedValue(observation, timestampNow));
		
		curSize = observationList.size();
		// The maximum is recomputed only with N samples. After expiry shrinks the list, s keeps
		// its old value but getEstimation reports -1.
		if (curSize >= N) {
			/* compute maximum value */
			double maxVal = 0;
			for (TimestampedValue tv: observationList) {
				double val = tv.getValue();
				if (maxVal < val) {
					maxVal = val;
				}
			}
			this.s = maxVal;
		}
	}

	
	
	public double getEstimation() {
		if (observationList.size() >= N) {
			return s;
		} else {
			return ESTIMATION_NOT_AVAILABLE;
		}
		
	}
	
}
