package com.bratefen.comboTCP.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Queue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.linespecs.ServerLineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEventFactory;
import com.bratefen.comboTCP.nio.sslPack.ssl.SSLChannel;
import com.bratefen.comboTCP.nio.stats.ChannelStatistics;
import com.bratefen.comboTCP.rmiChartSampler.ChartSampler;
import com.bratefen.softRefHolderPool.DefaultReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

/**
 * What the loss and rate figures do to a line (10000 kbit/s out: the down rate of a server line; self-tuned), applied as F2SBekhoWorker applies
 * the update requests and reevaluates the lines.
 */
public class RateAndLossAdaptationTest {
	private static final ReusableObjectAllocator<ChunkDataEvent> alloc = new DefaultReusableObjectAllocator<ChunkDataEvent>(new ChunkDataEventFactory());
	private final HashSet<SocketChannelContext> sockets = new HashSet<SocketChannelContext>();
	private F2SBekhoWorker f2s;
	private QueuesManagerSimple qMan;

	@BeforeEach
	public void settings() {
		// as setupStartupProperties sets them for SELF_TUNE_RATES=true+tc, PL_RESPONSE_ARRAY=2,0.8,5,0.5,10
		NioServer.chartSampler = new ChartSampler();
		NioServer.USE_KERNEL_LEG_PERF_METRICS = true;
		NioServer.SELF_TUNE_RATES = true;
		NioServer.SELF_TUNE_RATES_AND_TC = true;
		NioServer.plResponseArray = new double[] {2, 0.8, 5, 0.5, 10};
		NioServer.ENABLE_TC = false;
	}

	private SocketChannelContext line(int id) throws Exception {
		if (f2s == null) {
			f2s = new F2SBekhoWorker(SelectorDirector.getInstance(), 1 << 20, alloc);
			qMan = new QueuesManagerSimple(f2s, alloc, sockets);
		}
		LineSpecs ls = new ServerLineSpecs(id, "line" + id, 20, 10000, 20000, "127.0.0.1", 44000 + id, "127.0.0.1", -1, new boolean[] {true, true}, false, false);
		ls.allocateBuffers(alloc);
		SocketChannelContext ctx = new SocketChannelContext(SocketChannel.open(), ls);
		SSLEngine engine = SSLContext.getDefault().createSSLEngine();
		engine.setUseClientMode(false);
		ctx.setSslChannel(new SSLChannel(ctx, engine, null, false));
		qMan.createNewQueue(ctx, sockets);
		sockets.add(ctx);
		return ctx;
	}

	private void loss(SocketChannelContext ctx, double pl) {
		new LatRateAndPLUpdateRequest(ctx, null, pl, null, null, null).applyLatRateAndPLUpdate(f2s);
		qMan.reevaluateGlobalPacketLossState(sockets);
	}

	private static int kbps(SocketChannelContext ctx) {
		return ctx.getLineSpecs().getOutRateKbps();
	}

	@Test
	public void lossClassesDropTheRateAndExtremeLossCutsTheLineOff() throws Exception {
		SocketChannelContext a = line(1), b = line(2);
		loss(a, 3); // class 2..5: 0.8 of the loss-free 1250 KB/s
		assertEquals(8000, kbps(a));
		loss(a, 7); // class 5..10: 0.5
		assertEquals(5000, kbps(a));
		loss(a, 5); // the class edge belongs to the lower class
		assertEquals(8000, kbps(a));
		loss(a, 12); // extreme: cut off
		ChannelStatistics stats = a.getQueueImpl().getChannelStats();
		assertEquals(0, kbps(a));
		assertTrue(stats.isExtremePL());
		loss(a, 2); // not above the significant limit: the loss-free rate again
		assertEquals(10000, kbps(a));
		assertEquals(10000, kbps(b));

		loss(a, 12);
		loss(b, 15); // all lines extreme: the least lossy one stays in service at its loss-free rate
		assertEquals(10000, kbps(a));
		assertEquals(0, kbps(b));
	}

	@Test
	public void selfTuningFollowsMeasuredRates() throws Exception {
		SocketChannelContext a = line(1);
		ChannelStatistics stats = a.getQueueImpl().getChannelStats();
		stats.updateMaxRate(2_500_000); // bytes/s, higher: taken
		assertEquals(20000, kbps(a));
		stats.updateMaxRate(2_400_000); // lower by less than SELF_TUNE_SENSITIVITY (5%): kept
		assertEquals(20000, kbps(a));
		stats.updateMaxRate(2_000_000); // lower by more: taken
		assertEquals(16000, kbps(a));
		stats.updateMaxRate(1_000); // not below MINIMUM_REASONABLE_OUTRATE
		assertEquals(16, kbps(a));
		stats.updateInstRate(3_000_000); // instant rates only raise it
		assertEquals(24000, kbps(a));
		stats.updateInstRate(1_000_000);
		assertEquals(24000, kbps(a));
		loss(a, 3); // significant loss: 0.8 of the loss-free rate; higher instant rates are only kept for later
		assertEquals(19200, kbps(a));
		stats.updateInstRate(4_000_000);
		stats.updateMaxRate(5_000_000);
		assertEquals(19200, kbps(a));
		loss(a, 0);
		assertEquals(32000, kbps(a));
	}

	/** A measurement of the line on the port (null: not measured), handed to F2SBekhoWorker as a metrics source hands it. */
	@SuppressWarnings("unchecked")
	private static void measured(Lines s, int port, Double pl, Double maxRate) throws Exception {
		for (SocketChannelContext ctx : (HashSet<SocketChannelContext>) Lines.get(s.f2S, "bekhosAllActiveSlowSockets"))
			if (ctx.getLineSpecs() == NioServer.lineHashTable.get(port)) {
				LatRateAndPLUpdateRequest req = new LatRateAndPLUpdateRequest(ctx, null, pl, maxRate, null, LatRateAndPLUpdateRequest.OutRateType.MAXRATE);
				if (pl != null)
					s.f2S.enqueuePLUpdateRequest(req);
				else
					s.f2S.enqueueLatAndRateUpdateRequest(req);
			}
		// until F2SBekhoWorker takes it: a wake-up between its last look at the queue and its wait is lost
		Queue<?> queue = Lines.get(s.f2S, pl != null ? "pLRequestQueue" : "latAndRateRequestQueue");
		for (int i = 0; i < 100 && !queue.isEmpty(); i++, Thread.sleep(50))
			s.f2S.notifyF2SBekho();
	}

	@Test
	public void theServerShapesTheTunDeviceToItsLinesSelfTunedRates() throws Exception {
		// no measurements of the server's own while the test runs: it hands F2SBekhoWorker one as a metrics source does
		try (Lines s = new Lines("SELF_TUNE_RATES=true+tc\nENABLE_TC=true\nSTAT_INTERVAL=600000\n")) {
			Lines.Line b = s.connect(44002, 65536); // lineB: 10000 kbit/s out
			// tc-tun-ack.sh setup tunup <0.78 of the lines' sum> <a tenth> <nine tenths> <all>
			awaitTc("class htb 1:1 root rate 7800Kbit ceil 7800Kbit");
			measured(s, 44002, null, 2_500_000.0); // bytes/s
			Lines.Unit rate;
			while ((rate = b.read()).header.getLength() != NioServer.CMD_ISETSENDRATE) { } // past heartbeats
			assertEquals(20000, rate.arg());
			String tc = awaitTc("class htb 1:1 root rate 15600Kbit ceil 15600Kbit");
			assertTrue(tc.contains("class htb 1:10 parent 1:1 prio 0 rate 1560Kbit ceil 15600Kbit"), tc);
			assertTrue(tc.contains("class htb 1:20 parent 1:1 prio 1 rate 14040Kbit ceil 15600Kbit"), tc);
		}
	}

	private static String awaitTc(String htbClass) throws Exception {
		String tc = "";
		for (int i = 0; i < 100 && !tc.contains(htbClass); i++, Thread.sleep(50)) {
			Process p = new ProcessBuilder("tc", "class", "show", "dev", "tunup").start();
			tc = new String(p.getInputStream().readAllBytes());
		}
		assertTrue(tc.contains(htbClass), tc);
		return tc;
	}

	@Test
	public void aRestartTakesTheLossLimitsOfItsNewPlResponseArray() throws Exception {
		// 3% loss on lineB (10000 kbit/s out): extreme under PL_RESPONSE_ARRAY=2 (the default), 0.8 of the rate under the next start's
		String[][] starts = { { "2", "0" }, { "2,0.8,5,0.5,10", "8000" } };
		for (String[] start : starts)
			try (Lines s = new Lines("SELF_TUNE_RATES=true\nSTAT_INTERVAL=600000\nPL_RESPONSE_ARRAY=" + start[0] + "\n")) {
				s.connect(44001, 65536);
				s.connect(44002, 65536);
				LineSpecs b = NioServer.lineHashTable.get(44002);
				measured(s, 44002, 3.0, null);
				for (int i = 0; i < 100 && b.getOutRateKbps() != Integer.parseInt(start[1]); i++)
					Thread.sleep(50);
				assertEquals(Integer.parseInt(start[1]), b.getOutRateKbps(), start[0]);
			}
	}
}
