package com.bratefen.comboTCP.nio.stats.filters;

/**
 * Keep track of a moving sum in a circular array.
 * Keep deleting values as long as the MINSAMPLES and MINSUM conditions are met.
 * Also delete values if the MAXSAMPLES condition is true
 * We want to set a minimum sample number, and also a minimum sum for the observations
 */

public class ConditionalMovingSum {
	
	private int writeIndex = 0;
	private int deleteIndex = 0;
	private final int MAXSAMPLES;
	private final int MINSAMPLES;
	private final long MINSUM;
	
	
	private long sum = 0;
	private final long[] samples;
	
	
	public ConditionalMovingSum(int maxSamples, int minSamples, long minSum) {
		this.MAXSAMPLES = maxSamples;
		this.MINSAMPLES = minSamples;
		this.MINSUM = minSum;
		samples = new long[MAXSAMPLES];
	}
	
	
	public int updateConditionally(long observation) {
		int deletedSamples = 0;
		
		// Read before writing: when writeIndex equals deleteIndex, the new observation overwrites
		// the oldest slot, whose value must still be subtracted.
		long lastValue = samples[deleteIndex];
		
		samples[writeIndex] = observation;
		sum += samples[writeIndex];
		
		int indexDistance = distance(writeIndex, deleteIndex);
		
		// Always drop the oldest when the indexes span MAXSAMPLES slots. Otherwise drop it only
		// while the sum without it still reaches MINSUM and the distance is at least MINSAMPLES.
		while(indexDistance == MAXSAMPLES || (sum - lastValue >= MINSUM && indexDistance >= MINSAMPLES)) {
			sum -= lastValue;
			deleteIndex = increaseIndex(deleteIndex);
			lastValue = samples[deleteIndex];
			
			// Tracks the distance locally instead of recomputing it after each deletion.
			indexDistance--;
			deletedSamples++;
		}
		
		writeIndex = increaseIndex(writeIndex);
		
		return deletedSamples;
	}
	
	/**
	 * Deletes exactly deleteSamples oldest values with no condition checked. The caller must not
	 * ask for more than are held.
	 */
	public void updateExplicitly(long observation, int deleteSamples) {
		
		long lastValue = samples[deleteIndex];
		
		samples[writeIndex] = observation;
		sum += samples[writeIndex];
		
		for (int i = 0; i < deleteSamples; i++) {
			sum -= lastValue;
			deleteIndex = increaseIndex(deleteIndex);
			lastValue = samples[deleteIndex];
		}

		writeIndex = increaseIndex(writeIndex);
		
	}
	
	private int increaseIndex(int index) {
		if (++index >= MAXSAMPLES) {
			return 0;
		} else return index;
	}
	
	
	/**
	 * This is the distance between the potentially allocated slots in the circular Queue
	 * 
	 * @return distance between the two indexes in the circular array, with wrap-around
	 */
	private int distance(int from, int to) {
		// With MAXSAMPLES 5: from 1, to 3 gives 3; from 3, to 1 gives 2; equal indexes give 5.
		if (to >= from) {
			return MAXSAMPLES + from - to;
		} else return from - to;
	}
	
	
	public double getSum() {
		return sum;
	}
	
	
	public String toPrettyString() {
		StringBuilder sb = new StringBuilder();
		sb.append("=|");
		for(int i = 0; i < MAXSAMPLES; i++) {
			sb.append(samples[i] + "|");
		}
		sb.append("= writeIndex=" + writeIndex + ", deleteIndex=" + deleteIndex + ", distance=" + distance(writeIndex, deleteIndex) + ", SUM=" + sum);
		return sb.toString();
	}

}
