package com.bratefen.comboTCP.nio.latency;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.SocketChannelContext;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.linespecs.ServerLineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEventFactory;
import com.bratefen.comboTCP.rmiChartSampler.ChartSampler;
import com.bratefen.softRefHolderPool.DefaultReusableObjectAllocator;

/** The filter a line's probe session takes for LATENCY_FILTER_TYPE, on made-up round-trip times (ms). */
public class LatencyFiltersTest {

	@BeforeAll
	public static void sampler() {
		NioServer.chartSampler = new ChartSampler();
	}

	/** estimations after each measurement, with LATENCY_FILTER_TYPE and LATENCY_FILTER_HISTORY_N as setupStartupProperties sets them */
	private static int[] estimations(NioServer.LatencyFilterType type, int param, int n, int... rtts) throws Exception {
		NioServer.LATENCY_FILTER_TYPE = type;
		NioServer.latencyFilterParam = param;
		NioServer.latencyFilterHistory_N = n;
		LineSpecs ls = new ServerLineSpecs(1, "lineA", 20, 20000, 10000, "127.0.0.1", 44001, "127.0.0.1", -1, new boolean[] {true, true}, false, false);
		ls.allocateBuffers(new DefaultReusableObjectAllocator<>(new ChunkDataEventFactory()));
		LatencyProbeSession lps = new LatencyProbeSession(null, new SocketChannelContext(SocketChannel.open(), ls));
		int[] est = new int[rtts.length];
		for (int i = 0; i < rtts.length; i++) est[i] = lps.submitMeasurement(rtts[i]);
		return est;
	}

	@Test
	public void minTakesTheLowestOfTheLastN() throws Exception {
		// the configured latency (20) is no observation; the lowest leaves the window after N more
		assertEquals("[30, 25, 25, 25, 25, 40]", Arrays.toString(estimations(NioServer.LatencyFilterType.MIN, 0, 4, 30, 25, 40, 50, 60, 70)));
	}

	@Test
	public void minMaxMeanAveragesAllButTheLowestAndHighestQuarter() throws Exception {
		// nothing is cut below 4 values; integer mean; the outliers 1000 and 1 are cut
		assertEquals("[10, 15, 20, 25, 30, 25]", Arrays.toString(estimations(NioServer.LatencyFilterType.MINMAXMEAN, 0, 8, 10, 20, 30, 40, 1000, 1)));
	}

	@Test
	public void maxNTakesTheHighestAfterSkippingNPlusOne() throws Exception {
		// MAX-1: the highest but one, plus 1 ms; with no more values than skipped, the lowest plus 1 ms
		assertEquals("[11, 11, 21, 31, 41, 51]", Arrays.toString(estimations(NioServer.LatencyFilterType.MAXN, 1, 5, 10, 20, 30, 100, 40, 50)));
	}
}
