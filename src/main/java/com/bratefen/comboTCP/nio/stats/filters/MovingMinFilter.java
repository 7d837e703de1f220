/*
 * Keeps the latest N integer observations in a FIFO deque and, after each submission, sets the
 * estimate to their smallest value; until the first observation arrives, the constructor's initial
 * value is returned.
 */
package com.bratefen.comboTCP.nio.stats.filters;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Minimum latency filter considering latest N observations
 */
public class MovingMinFilter implements LatencyFilter {
	
	private final ArrayDeque<Integer> obsList = new ArrayDeque<Integer>();
	private int estimation;
	
	private final int N;
	
	public MovingMinFilter(int N, int initialValue) {
		super();
		this.N = N;
		this.estimation = initialValue;
	}
	
	
	@Override
	public void submitObservation(int observation) {
		obsList.add(observation);
		// Drops the oldest observation once the window exceeds N, so at most N values are kept.
		if (obsList.size() > N) {
			obsList.poll();
		}
		updateEstimate();
	}
	
	@Override
	public int getEstimation() {
		return estimation;
	}
	
	
	private void updateEstimate() {
		//TODO: Change this to perform smart list, not N * log N with sort !!!
		int size = obsList.size();
		Integer[] obsArr = obsList.toArray(new Integer[size]);
		Arrays.sort(obsArr);
		
		// After the ascending sort, index 0 holds the minimum: for the window [7, 3, 5], the
		// estimate is 3.
		estimation = (obsArr[0]);
	}
	
	@Override
	public String getAllValues() {
		StringBuffer sb = new StringBuffer();
		// Values are listed in arrival order, oldest first.
		for (int obs: obsList) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(obs);
		}
		return sb.toString();
	}


}
