package com.bratefen.comboTCP.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class PLDelayCalculatorTest {

	@Test
	public void approximatesExpectedDelayMultiplierInEachPiece() {
		// Ends and middles of the pieces up to 97%; the multiplier is (1+p)/(1-p) for loss fraction p.
		double[] losses = {0, 1.5, 3, 3.5, 6, 10, 10.5, 20, 30, 30.5, 40, 50, 50.5, 60, 70, 70.5, 80, 90, 90.5, 94, 97};
		for (double loss : losses) {
			double p = loss / 100.0;
			double expected = (1 + p) / (1 - p);
			assertEquals(expected, PLDelayCalculator.solve(loss), expected * 0.01, "loss " + loss);
		}
	}
}
