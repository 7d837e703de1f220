package com.bratefen.comboTCP.nio.stats.filters;

/**
 * A moving sum over the latest N samples
 */
public class MovingSum {

	private int seq = 0; 			//sequence number
	private final int N; 			//number of elements to keep
	private long sum = 0;
	private final long[] samples;
	
	/**
	 * Unused slots hold 0, so before N updates the sum covers only the samples written.
	 */
	public MovingSum(int N) {
		this.N = N;
		samples = new long[N];
		
	}
	
	public MovingSum(int N, long x) {
		this(N);
		sum = x;
		samples[seq] = x;
		seq++;
	}
	

	public void update(long observation) {
		if (seq >= N) {
			seq = 0;		//over write old data from the beginning of the array
		}
		
		// Subtracting the slot before overwriting keeps sum equal to the contents: [2,4,6] is 12,
		// and writing 1 over 2 gives 11.
		sum -= samples[seq];						//Subtract the oldest element
		samples[seq] = observation;
		sum += samples[seq];						//Add next element
		seq++;
	}


	public double getSum() {
		return sum;
	}
	
}
