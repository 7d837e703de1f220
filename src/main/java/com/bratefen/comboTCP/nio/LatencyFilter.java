package com.bratefen.comboTCP.nio;

public interface LatencyFilter {
	
	/* Submit a new latency measurement to the filter */
	public void submitObservation(int observation);
	
	/* Return the current filtered estimation */
	public int getEstimation();
	
	/**
	 * Text of the held values, written to the trace log for each measurement.
	 */
	public String getAllValues();

}
