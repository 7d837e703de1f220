package com.bratefen.comboTCP.nio.stats.filters;

/**
 * Common interface for all filter estimators
 */

public interface LatencyFilter {
	
	
	/**
	 * In the implementations here, getEstimation returns the constructor's initial value until the
	 * first submission.
	 */
	public void submitObservation(int observation);
	public int getEstimation();
	public String getAllValues();

}
