/*
 * Integrates a sampled value over time by the trapezoid rule; each submitFinal closes a round and
 * stores its area divided by its duration as a time-weighted average.
 */
package com.bratefen.comboTCP.nio;

public class WQBAreaAccumulator {
	
	private long roundFirstTick; //first delay value is not significant
	private long lastTick;
	private double lastHalfWQB;
	private double areaAcc = 0;
	private double lastAreaAcc = 0;
	private long lastRoundDuration;
	
	public void submit(int wqbBef) {
		submit(wqbBef, wqbBef);
	}
	
	public void submit(int wqbBef, int wqbAft) {
		long tick = System.nanoTime();
		submit(tick, wqbBef, wqbAft);
	}

	public void submit(long tick, int wqbBef, int wqbAft) {
		long lastInterval = tick-lastTick;
		double thisHalfWQB = wqbBef/2D;
		// Trapezoid between the previous and this sample: 100 ns going from 4 to 6 adds
		// 100*(2+3)=500.
		areaAcc += lastInterval*(lastHalfWQB+thisHalfWQB);
		lastTick = tick;
		lastHalfWQB = wqbAft/2D;
	}

	public void submitFinal(int wqbNow) {
		long tick = System.nanoTime();
		submit(tick, wqbNow, wqbNow);
		lastAreaAcc = areaAcc;
		areaAcc = 0;
		lastRoundDuration = tick-roundFirstTick;
		roundFirstTick = tick;
	}
	
	public double getLastResult() {
		return lastAreaAcc / lastRoundDuration;
	}

}
