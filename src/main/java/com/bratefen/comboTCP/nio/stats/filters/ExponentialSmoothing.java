package com.bratefen.comboTCP.nio.stats.filters;

/**
 * A simple exponential filter with a single latest value weight
 */
public class ExponentialSmoothing {

	private final double a;		//latest value weight
	private double x;			//latest value
	private double s;			//latest smoothed value
	
	public ExponentialSmoothing(double a, double x) {
		this.a = a;
		this.x = x;
		this.s = x;
	}
	
	public void update(double observation) {
		x = observation;
		// Moves s a fraction a toward the observation: a=0.2, s=10, x=20 gives 12. a=1 follows the
		// latest value; a=0 never changes.
		s += a * (x - s);
	}
	
	
	public double getEstimation() {
		return s;
	}
	
}
