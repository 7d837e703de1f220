package com.bratefen.comboTCP.nio.stats.filters;

import java.util.Arrays;

/**
 * A simple moving median filter
 */
public class MovingMedian {

	private int seq = 0; 			//sequence number
	private final int N; 			//number of elements to keep
	private double x;				//latest value
	private double s;				//latest median value
	private final double[] samples;
	private boolean full = false;
	
	public MovingMedian(int N, double x) {
		this.N = N;
		this.x = x;
		this.s = x;
		samples = new double[N];
		samples[seq] = x;
		seq++;
	}

	
	public void update(double observation) {
		x = observation;
		
		if (seq >= N) {
			full = true;
			seq = 0;		//over write old data from the beginning of the array
		}
		
		samples[seq] = x;
		seq++;
		
		if (full) {
			// N log(N). TODO: make smarter. Can be done with a Red-Black tree too.
			double[] sortedArr = samples.clone();
			Arrays.sort(sortedArr);
			// N odd ? elem N/2 : ((elem N/2  + elem N/2 + 1) / 2) ->Choose int cast = first one
			s = sortedArr[(N - 1) / 2];
		} else {
			double[] sortedArr = Arrays.copyOf(samples, seq);
			Arrays.sort(sortedArr);
			if ((seq & 0x1) == 1) { // seq odd ? elem seq/2
				s = sortedArr[(seq - 1) / 2];
			} else {
				// While filling, even counts average the two middle values: [1,2,5,9] gives
				// (2+5)/2=3.5.
				s = (sortedArr[seq / 2 - 1] + sortedArr[seq / 2]) / 2;
			}
		}
		
	}


	public double getEstimation() {
		return s;
	}
	
}
