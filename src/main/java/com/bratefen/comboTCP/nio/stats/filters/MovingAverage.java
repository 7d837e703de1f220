package com.bratefen.comboTCP.nio.stats.filters;

/**
 * A simple moving average filter
 */
public class MovingAverage {

	private int seq = 0; 			//sequence number
	private final int N; 			//number of elements to keep
	private double x;				//latest value
	private double s;				//latest average value
	private final double[] samples;
	private boolean full = false;
	
	public MovingAverage(int N, double x) {
		this.N = N;
		this.x = x;
		this.s = x;
		samples = new double[N];
		// The constructor's x counts as a real sample until it is overwritten. N must be at least
		// 1.
		samples[seq] = x;
		seq++;
	}
	

	public void update(double observation) {
		x = observation;
		
		// Wrap is checked before writing, so after slot N-1 is filled the next update overwrites
		// slot 0.
		if (seq >= N) {
			full = true;
			seq = 0;		//over write old data from the beginning of the array
		}
		
		samples[seq] = x;
		seq++;
		
		if (full) {
			double acc = 0;
			for (int i = 0; i < N; i++) { //N additions, no need to be smart
				acc += samples[i];
			}
			s = acc / N;
		} else {
			double acc = 0;
			for (int i=0; i<seq; i++) {
				acc += samples[i];
			}
			// Before the array fills, only the seq written slots are averaged: N=4, initial 2,
			// then 4 gives 3.
			s = acc / seq;
		}
		
	}


	public double getEstimation() {
		return s;
	}
	
}
