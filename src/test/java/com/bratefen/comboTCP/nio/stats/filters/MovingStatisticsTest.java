package com.bratefen.comboTCP.nio.stats.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The moving statistics the leg metrics keep per line, on made-up series. */
public class MovingStatisticsTest {

	@Test
	public void conditionalMovingSumsKeepTheFewestLatestSamplesReachingTheMinimums() {
		// at most 5 samples; older ones go while 2 samples summing to 100 remain
		ConditionalMovingSum segments = new ConditionalMovingSum(5, 2, 100);
		ConditionalMovingSum retrans = new ConditionalMovingSum(5, 2, 100);
		long[] segs = {50, 60, 70, 80, 10, 10, 10, 10, 10};
		double[] sums = {50, 110, 130, 150, 160, 100, 110, 120, 50};
		double[] retransSums = {1, 3, 5, 7, 12, 15, 22, 30, 35};
		for (int i = 0; i < segs.length; i++) {
			// the retransmissions of an interval leave with its segments, as the leg metrics sources pair them
			retrans.updateExplicitly(i + 1, segments.updateConditionally(segs[i]));
			assertEquals(sums[i], segments.getSum(), "segments " + i);
			assertEquals(retransSums[i], retrans.getSum(), "retransmissions " + i);
		}
	}

	@Test
	public void movingMaximumNeedsNFreshSamples() {
		MovingMaximum max = new MovingMaximum(3, 1000);
		long[] t = {0, 10, 20, 30, 40, 1035, 1040};
		double[] v = {5, 7, 6, 4, 3, 2, 1};
		// none before 3 samples; at 1035 the samples of 30 and older have expired; one exactly 1000 ms old stays
		double[] est = {-1, -1, 7, 7, 6, -1, 3};
		for (int i = 0; i < t.length; i++) {
			max.update(v[i], t[i]);
			assertEquals(est[i], max.getEstimation(), "at " + t[i]);
		}
	}

	@Test
	public void movingMinimumOfInstantRatesNeedsNSamples() {
		MovingMinimumInstRate min = new MovingMinimumInstRate(3);
		double[] v = {5, 7, 6, 8, 9};
		double[] est = {-1, -1, 5, 6, 6};
		for (int i = 0; i < v.length; i++) {
			min.update(v[i]);
			assertEquals(est[i], min.getEstimation(), "sample " + i);
		}
	}
}
