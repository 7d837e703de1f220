/*
 * Keeps an exponentially smoothed estimate that moves a fraction alpha toward each new
 * observation.
 */
package com.bratefen.comboTCP.nio;

public class ExponentialSmoothing
{
	double alpha;
	double lastObservation;
	double smoothed;
	public ExponentialSmoothing(double alpha, double initial)
	{
		this.alpha = alpha;
		this.lastObservation = initial;
		this.smoothed = initial;
	}
	
	public void update(double observation)
	{
		this.lastObservation = observation;
		// With alpha 0.2, smoothed 100 and observation 150, the result is 100 + 0.2*50 = 110.
		this.smoothed += alpha * (this.lastObservation - this.smoothed);
	}

	public double getEstimation()
	{
		return this.smoothed;
	}
}
