package com.bratefen.comboTCP.nio;

/* Measurements are considered to be taken with fixed period.
 * Each observation has equal weight, simple average updated with each new incoming value 
 */

public class MovingAverage {
	private int seq = 0;
	private int N; 
	private double x;
	private double s; // The Average
	
	private double samples[];
	
	private boolean full = false;
	
	/**
	 * Nhistory must be at least 1, or storing the first sample fails.
	 */
	public MovingAverage(int Nhistory, double initialObservation) {
		this.N = Nhistory;
		x = initialObservation;
		s = x;
		samples = new double [N];
		samples[seq] = x;
		seq ++ ;		
	}
	
	public void update(double observation) {
		
		x = observation;
		
		// seq is the next slot to write. Once N samples exist the buffer wraps and the average
		// covers all N.
		if (seq >= N ) {
			full = true;
			seq = 0;
		}
		
		samples[seq] = x;
		seq ++ ;
		
		double acc = 0;
		if (full) {
		
			for (int i = 0; i < N; i++)
				acc = acc + samples[i];
			
			s = acc / N ;
		
		}
		else {
			
			// Before wrapping, only the seq samples written so far are averaged. Example: initial
			// 10 then 20 gives 15.
			for (int i = 0; i < seq; i++)
				acc = acc + samples[i];

			s = acc / seq ;
		}
	}
	
	public double getEstimation(){
		return s;
	}
}
