package com.bratefen.comboTCP.nio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is not a proper filter but is used here just for in order to convert proper measurements to something usable by comboTCP
 * the maxCutoffElements
 * <ul><li>0: we keep the max value out of the last N
 * <li>1: we keep the second max value out of the last N (one cut off)
 * <li>4: we keep the 5th max value out of the last N (four cut off)
 * </ul>
 */ 
public class MovingMaxNFilter implements LatencyFilter {

	private List<Integer> obsList = new ArrayList<Integer>();
	private int estimation;
	private int N;
	private int maxCutoffElements;

	
	private static final int LAT_OFFSET = 1;
	
	public MovingMaxNFilter(int N, int maxCutoffElements, int initialValue) {	
		this.N = N;
		this.maxCutoffElements = maxCutoffElements;
		this.estimation = initialValue;
	}
	
	public void submitObservation(int observation) {
		obsList.add(observation);
		// Appends go to the end, so index 0 is always the oldest and the window never holds more
		// than N observations.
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
		
		// The sort is ascending, so index size-1-maxCutoffElements skips the top maxCutoffElements
		// values: N=10 and cutoff 1 give obsArr[8]. With too few samples the minimum is used
		// instead, and LAT_OFFSET adds 1 either way.
		if (size>maxCutoffElements) estimation = obsArr[size-1-maxCutoffElements] +LAT_OFFSET;
		else estimation = obsArr[0] +LAT_OFFSET;		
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
