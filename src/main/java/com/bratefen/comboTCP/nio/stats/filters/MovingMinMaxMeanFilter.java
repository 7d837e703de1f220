package com.bratefen.comboTCP.nio.stats.filters;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Latency filter considering latest N observations: mean of the values left after
 * cutting off the lowest and highest quarter
 */
public class MovingMinMaxMeanFilter implements LatencyFilter {
	
	private final ArrayDeque<Integer> obsList = new ArrayDeque<Integer>();
	private int estimation;
	
	private final int N;
	private static final double MinMaxCutoffRatio = 0.25;
	
	public MovingMinMaxMeanFilter(int N, int initialValue) {
		super();
		this.N = N;
		this.estimation = initialValue;
	}
	
	
	@Override
	public void submitObservation(int observation) {
		obsList.add(observation);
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
		
		// With size 10 the cutoff is (int)2.5=2, so indices 2 to 7 are averaged (6 values). Below
		// size 4 the cutoff is 0 and all values are averaged.
		int cutoffObservationsMin = (int) (MinMaxCutoffRatio * size);
		int cutoffObservationsMax = size - cutoffObservationsMin;
		int acc = 0;
		for (int i = cutoffObservationsMin; i < cutoffObservationsMax; i++) {
			acc += (obsArr[i]);
		}
		// Integer division truncates: a sum of 7 over 2 values gives 3. The kept values must sum
		// within int range.
		estimation = acc / (cutoffObservationsMax - cutoffObservationsMin);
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
