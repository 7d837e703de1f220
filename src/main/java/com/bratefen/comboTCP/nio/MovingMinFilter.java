/*
 * Keeps a sliding window of the last N integer observations and reports the smallest of them as
 * the estimate. Each submitObservation appends, evicts the oldest entry once the window holds more
 * than N, and recomputes, so getEstimation returns the constructor's initial value only until the
 * first observation.
 */
package com.bratefen.comboTCP.nio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MovingMinFilter implements LatencyFilter {

	private List<Integer> obsList = new ArrayList<>();
	private int estimation;
	private int N;
	
    private static final double MinMaxCutoffRatio = 0.25;
	
	public MovingMinFilter(int N, int initialValue) {
		
		this.N = N;
		this.estimation = initialValue;
	}
	
	public void submitObservation(int observation) {
		
		obsList.add(observation);
		if (obsList.size()>N) obsList.remove(0);
		
		updateEstimate();
	}

	public int getEstimation() {
		return estimation;
	}
	
	private void updateEstimate() {
		
		int size = obsList.size();
		Integer[] obsArr = obsList.toArray(new Integer[size]);
		Arrays.sort(obsArr);
		
		// Sorting a copy leaves obsList in arrival order for eviction, and index 0 of the copy is
		// the minimum. For example, the window [40, 25, 31] gives 25.
		estimation = obsArr[0];
		
	}

	@Override
	public String getAllValues() {
        StringBuffer sb = new StringBuffer();
        for (int obs:obsList) {
            if (sb.length()>0) sb.append(", ");
            sb.append(obs);
        }
        return sb.toString();
	}

}
