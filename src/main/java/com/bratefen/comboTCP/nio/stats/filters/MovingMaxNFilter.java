package com.bratefen.comboTCP.nio.stats.filters;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Latency filter considering latest N observations: takes the largest one after
 * skipping the maxCutoffElements highest values, plus an offset
 */
public class MovingMaxNFilter implements LatencyFilter {
	
	private static final int LAT_OFFSET = 1;
	
	private final ArrayDeque<Integer> obsList = new ArrayDeque<Integer>();
	private int estimation;
	
	private final int N;
	private final int maxCutoffElements;

	
	public MovingMaxNFilter(int N, int maxCutoffElements, int initialValue) {
		super();
		this.N = N;
		this.maxCutoffElements = maxCutoffElements;
		// initialValue is returned as is until the first submission; LAT_OFFSET is not added to
		// it.
		this.estimation = initialValue;
	}

	
	
	@Override
	public void submitObservation(int observation) {
		obsList.add(observation);
		// Keeps at most N observations and drops the oldest first.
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
		
		if (size > maxCutoffElements) {
			// Skips the maxCutoffElements largest values: sorted [3,5,7,9,20] with cutoff 1 gives
			// index 3, so 9+1=10.
			estimation = (obsArr[size - 1 - maxCutoffElements]) + LAT_OFFSET;
		} else {
			// With no more observations than the cutoff, falls back to the smallest one plus the
			// offset.
			estimation = (obsArr[0]) + LAT_OFFSET;
		}
	}
	
	@Override
	public String getAllValues() {
		StringBuffer sb = new StringBuffer();
		for (int obs: obsList) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(obs);
		}
		return sb.toString();
	}


}
