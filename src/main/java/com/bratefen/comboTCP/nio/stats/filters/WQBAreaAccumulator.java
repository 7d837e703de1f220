package com.bratefen.comboTCP.nio.stats.filters;

/**
 * Accumulates the areas below the curve produced by WQB vs time graph
 */

public class WQBAreaAccumulator {

	/**
	 * Explicit ticks start at 0, so the first submit measures its interval from 0.
	 * Clock-based submits start from the first clock reading instead.
	 */
	private long roundFirstTick;
	private long lastTick;
	private double lastHalfWQB;
	private double areaAcc = 0;
	private double lastAreaAcc = 0;
	private long lastRoundDuration;
	
	public WQBAreaAccumulator() {}
	
	
	
	public void submit(int wqbBef) {
		submit(wqbBef, wqbBef);
	}
	
	/**
	 * wqbBef is the WQB before the new location
	 * wqbAft is the WQB after the new location
	 * 
	 * @param wqbBef
	 * @param wqbAft
	 */
	public void submit(int wqbBef, int wqbAft) {
		long tick = clockTick();
		submit(tick, wqbBef, wqbAft);
	}
	
	/**
	 * wqb before the decrease kept for duration, and AFTER the decrease of duration length
	 * 
	 * @param tick
	 * @param wqbBef
	 * @param wqbAft
	 */
	public void submit(long tick, int wqbBef, int wqbAft) {
		
		/* add the current interval to the accumulator (trapezoid area) */
		long lastInterval = tick - lastTick;
		double thisHalfWQB = (double) wqbBef / 2;
		// Trapezoid area: 10 ns from WQB 4 to 6 gives 10*(2+3)=50.
		areaAcc += lastInterval * (lastHalfWQB + thisHalfWQB);
	
		/* update state values*/
		lastTick = tick;
		// The after-value becomes the left edge of the next trapezoid, so a step at this tick is
		// captured.
		lastHalfWQB = wqbAft / 2.0;
		
	}
	
	public void submitFinal(int wqbNow) {
		long tick = clockTick();
		submit(tick, wqbNow, wqbNow);				//Assume final WQB will stay until eternity
		
		/* compute final stuff */
		lastAreaAcc = areaAcc;
		areaAcc = 0;
		lastRoundDuration = tick - roundFirstTick;
		// lastTick already equals this tick, so the next round's first interval starts here.
		roundFirstTick = tick;
	}

	private long clockTick() {
		long tick = System.nanoTime();
		if (lastTick == 0) {
			lastTick = tick;
			roundFirstTick = tick;
		}
		return tick;
	}

	
	public double getLastResult() {
		// Time-weighted average WQB over the last round. Before the first submitFinal this is 0/0,
		// which is NaN.
		return lastAreaAcc / lastRoundDuration;
	}
	
	
}
