/*
 * Estimates a trimmed mean over the last N integer observations. After sorting a copy, the lowest
 * and highest quarter are dropped and the rest are averaged. The constructor's initial value
 * stands until the first submitObservation, which appends, evicts the oldest beyond N and
 * recomputes.
 */
package com.bratefen.comboTCP.nio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MovingMinMaxMeanFilter implements LatencyFilter {

	private List<Integer> obsList = new ArrayList<Integer>();
	private int estimation;
	private int N;
	
    private static final double MinMaxCutoffRatio = 0.25;
	
	public MovingMinMaxMeanFilter(int N, int initialValue) {
		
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
		
		// Each side cuts floor(0.25 * size). For size 10 that is 2, so indices 2 to 7 (six values)
		// are averaged; below size 4 nothing is cut. Because size is at least 1 here, the
		// denominator below is never zero.
		int cutoffObservationsMin = (int)(MinMaxCutoffRatio * size);
		int cutoffObservationsMax = size - cutoffObservationsMin;
		int acc=0;
		for (int i=cutoffObservationsMin; i<cutoffObservationsMax; i++) {
			acc += obsArr[i];
		}

		// Integer division truncates, so a sum of 100 over 6 values gives 16.
		estimation = acc/(cutoffObservationsMax-cutoffObservationsMin); 
		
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
