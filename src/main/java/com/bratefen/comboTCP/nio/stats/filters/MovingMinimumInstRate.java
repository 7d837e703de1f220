package com.bratefen.comboTCP.nio.stats.filters;

import java.util.ArrayDeque;

/**
 * Compute the minimum value from a bank of the latest N samples
 *
 * getEstimation returns ESTIMATION_NOT_AVAILABLE = -1 if not enough data to provide an actual estimation
 */
public class MovingMinimumInstRate {
	
	
	private final int N;				//number of observations to keep
	private double s;					//latest minimum
	private final ArrayDeque<Double> observationList = new ArrayDeque<Double>();
	public static final double ESTIMATION_NOT_AVAILABLE = -1;
	
	public MovingMinimumInstRate(int N) {
		super();
		this.N = N;
	}
	
	
	/**
	 * Receive an new observation
	 * Add to list
	 * 
	 * @param observation
	 */
	public void update(double observation) {
		
		/* first discard the oldest samples to make room for the new one */
		int curSize = observationList.size();
		// Trims to N-1 before adding, so at most N remain. N must be at least 1 or this loop never
		// ends.
		while (curSize >= N) {
			observationList.poll();
			curSize--;
		}
		
		observationList.add(observation);
		
		curSize = observationList.size();
		if (curSize >= N) {
			/* compute minimum value */
			double minVal = Double.MAX_VALUE;
			for (double val: observationList) {
				if (val < minVal) {
					minVal = val;
				}
			}
			this.s = minVal;
		}
	}

	
	
	public double getEstimation() {
		// Returns -1 until N observations have arrived. After that the list never drops below N.
		if (observationList.size() >= N) {
			return s;
		} else {
			return ESTIMATION_NOT_AVAILABLE;
		}
		
	}
	
}
