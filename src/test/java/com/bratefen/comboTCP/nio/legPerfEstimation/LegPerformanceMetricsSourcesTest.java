/*
 * Drives the kernel (TCP_INFO) and iptables leg metrics sources over one loopback TCP connection
 * on PORT, where the accepted end sc writes and client reads. A one-time setup sets NioServer
 * statics, writes the line's port, appends an iptables rule that drops one packet in seven coming
 * from PORT so sc retransmits, and captures statsLogger messages. Each test builds the line's
 * context and queue, moves data and calls runPeriodicChecks. It then inspects the update requests
 * Bekho records, in place of queueing them, and the stats held by the line.
 */
package com.bratefen.comboTCP.nio.legPerfEstimation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bratefen.comboTCP.nio.F2SBekhoWorker;
import com.bratefen.comboTCP.nio.LatRateAndPLUpdateRequest;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.QueuesManagerSimple;
import com.bratefen.comboTCP.nio.SelectorDirector;
import com.bratefen.comboTCP.nio.SocketChannelContext;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.linespecs.ServerLineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEventFactory;
import com.bratefen.comboTCP.nio.stats.RawChannelStats;
import com.bratefen.comboTCP.rmiChartSampler.ChartSampler;
import com.bratefen.comboTCP.socketUtils.NativeSocketOpts;
import com.bratefen.softRefHolderPool.DefaultReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

/**
 * Both leg metrics sources on a real loopback connection of line1 (port of config/last_startup.properties,
 * which the stand-in stdioproxy.sh counts), with every 7th data packet lost on the way in so TCP retransmits.
 */
public class LegPerformanceMetricsSourcesTest {
	/**
	 * One port ties together line1.port in the written file, the dropping rule, the USAGELOGGING
	 * rule that outPacketsCounted searches for, and the line's specs.
	 */
	private static final int PORT = 44001;
	private static final ReusableObjectAllocator<ChunkDataEvent> alloc = new DefaultReusableObjectAllocator<ChunkDataEvent>(new ChunkDataEventFactory());
	/**
	 * Static and unbounded, so messages from earlier tests stay queued; this is why the kernel
	 * test polls past them.
	 */
	private static final BlockingQueue<String> statLines = new LinkedBlockingQueue<String>();

	/** The F2S worker, keeping the update requests the sources hand it. */
	static class Bekho extends F2SBekhoWorker {
		/**
		 * Both overrides append here in call order, so loss and rate requests from one pass
		 * interleave, and tests clear the list to keep only what the next pass sends.
		 */
		final List<LatRateAndPLUpdateRequest> requests = new ArrayList<LatRateAndPLUpdateRequest>();
		Bekho() throws IOException { super(SelectorDirector.getInstance(), 1 << 20, alloc); }
		public void enqueuePLUpdateRequest(LatRateAndPLUpdateRequest req) { requests.add(req); }
		public void enqueueLatAndRateUpdateRequest(LatRateAndPLUpdateRequest req) { requests.add(req); }
		/**
		 * Takes the value from the first request whose details lack field=null, cutting from after
		 * field= to the next comma: with pl=1.5,outRate=null, request("pl") gives 1.5.
		 */
		String request(String field) {
			for (LatRateAndPLUpdateRequest req : requests) {
				String d = req.getHumanReadableRequestDetails();
				if (!d.contains(field + "=null")) return d.replaceAll(".*" + field + "=([^,]*).*", "$1");
			}
			return null;
		}
	}

	private final Bekho bekho;
	private final HashSet<SocketChannelContext> sockets = new HashSet<SocketChannelContext>();
	private final ServerSocketChannel server;
	private final SocketChannel client, sc;

	/**
	 * Binding comes before connect so the client reaches a listener, and the blocking accept
	 * returns the server end that serves as the line.
	 */
	public LegPerformanceMetricsSourcesTest() throws Exception {
		bekho = new Bekho();
		server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", PORT));
		client = SocketChannel.open(server.getLocalAddress());
		sc = server.accept();
	}

	@AfterEach
	public void close() throws IOException {
		client.close();
		sc.close();
		server.close();
	}

	@BeforeAll
	public static void settings() throws Exception {
		// as NioServer's constructor and setupStartupProperties set them
		NioServer.chartSampler = new ChartSampler();
		NioServer.USE_KERNEL_LEG_PERF_METRICS = true; // the worker's own source stays idle; the tests make theirs
		// The kernel test's timestamps and the too-soon test's threshold are both computed from
		// this interval.
		NioServer.STAT_INTERVAL = 300;
		NioServer.PL_MIN_RETRANS_SUM = 1;
		NioServer.INSTRATE_MOVING_MINIMUM_N = 1;
		Files.createDirectories(Paths.get("config")); // the line port the stand-in script counts
		Files.write(Paths.get("config/last_startup.properties"), ("line1.port=" + PORT + "\n").getBytes());
		// In nth mode with every 7 and packet 3, one in seven packets arriving from PORT is
		// dropped, which is the data sc sends to client, so TCP_INFO shows retransmissions.
		sh("iptables -A INPUT -p tcp --sport " + PORT + " -m statistic --mode nth --every 7 --packet 3 -j DROP");
		Logger.getLogger("statsLogger").addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) { statLines.add(String.valueOf(e.getMessage())); }
			public void close() { }
			public boolean requiresLayout() { return false; }
		});
	}

	/**
	 * Reads all output before waiting, so a full pipe cannot stall the process, and fails the test
	 * with the command and its output on a nonzero exit.
	 */
	private static String sh(String cmd) throws Exception {
		Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), cmd + ": " + out);
		return out;
	}

	/** The accepted line as SelectingWorker.accept makes it, with the queue F2S gives it at handshake. */
	private SocketChannelContext line() throws IOException {
		// Id 1 and name lineA match the stats files under line1 and the stat line checked later;
		// the native descriptor lets TCP_INFO be read, and adding the context to sockets lets the
		// sources see it.
		LineSpecs ls = new ServerLineSpecs(1, "lineA", 20, 20000, 10000, "127.0.0.1", PORT, "127.0.0.1", -1, new boolean[] {true, true}, false, false);
		ls.allocateBuffers(alloc);
		SocketChannelContext ctx = new SocketChannelContext(sc, ls);
		ctx.setFileDescriptor(NativeSocketOpts.getSocketFD(sc.socket()));
		new QueuesManagerSimple(bekho, alloc, sockets).createNewQueue(ctx, sockets);
		sockets.add(ctx);
		return ctx;
	}

	/**
	 * The server end writes mib zeroed MiB buffers on its own thread while this thread reads until
	 * mib << 20 bytes arrive (4 MiB is 4194304), so neither side blocks on full socket buffers.
	 */
	private void transfer(int mib) throws Exception {
		Thread writer = new Thread(() -> {
			try {
				for (int i = 0; i < mib; i++) sc.write(ByteBuffer.allocate(1 << 20));
			} catch (IOException e) { }
		});
		writer.start();
		ByteBuffer buf = ByteBuffer.allocate(1 << 16);
		for (long got = 0; got < mib << 20; buf.clear()) got += client.read(buf);
		writer.join();
		Thread.sleep(50); // the last acks
	}

	/** [retransmissions, segments out] from TCP_INFO */
	private static long[] tcpInfo(SocketChannelContext ctx) {
		int fd = ctx.getFileDescriptor();
		return new long[] {Long.parseLong(NativeSocketOpts.getSocketStats(fd).split(",")[0]), NativeSocketOpts.getOutSegments(fd)};
	}

	/**
	 * Lines of iptables-save -c begin with [packets:bytes], so [1234:567890] -A USAGELOGGING -p
	 * tcp -m tcp --sport 44001 yields 1234; -1 means the rule is absent.
	 */
	private static long outPacketsCounted() throws Exception {
		for (String l : sh("iptables-save -c -t filter").split("\n"))
			if (l.endsWith("-A USAGELOGGING -p tcp -m tcp --sport " + PORT)) return Long.parseLong(l.substring(1, l.indexOf(':')));
		return -1;
	}

	private static void pass(LegPerformanceMetricsSource src) throws InterruptedException {
		// The time passed is one second past the millisecond clock, and the sleep lets the reply
		// arrive before the next step.
		src.runPeriodicChecks(System.nanoTime() / 1000000 + 1000);
		Thread.sleep(150); // the stand-in script answers
	}

	@Test
	public void kernelSourceTurnsTcpInfoIntoLossAndRateForTheLine() throws Exception {
		KernelPerformanceMetricsSource src = new KernelPerformanceMetricsSource(bekho, sockets);
		SocketChannelContext ctx = line();
		// The first call at t only takes a baseline, and clearing the requests afterwards keeps
		// just those from the later call.
		long t = System.nanoTime() / 1000000 + NioServer.STAT_INTERVAL + 1;
		long[] before = tcpInfo(ctx);
		src.runPeriodicChecks(t);
		bekho.requests.clear();
		transfer(4);
		long[] after = tcpInfo(ctx);
		long deliveryRate = NativeSocketOpts.getDeliveryRate(ctx.getFileDescriptor());
		src.runPeriodicChecks(t + 300_001); // also a stats log and a 5-minute mean loss pass

		assertTrue(after[0] > before[0]);
		// Expected loss uses cumulative totals, not interval differences: 40 retransmissions over
		// 4000 segments out give 1.0 percent.
		double pl = 100.0 * after[0] / after[1];
		assertEquals(pl, Double.parseDouble(bekho.request("pl")), 1e-9);
		// an app-limited delivery rate (negative) gives no rate
		assertEquals(deliveryRate > 0 ? String.valueOf((double) deliveryRate) : null, bekho.request("outRate"));
		for (LatRateAndPLUpdateRequest req : bekho.requests) req.applyLatRateAndPLUpdate(bekho);
		// Applying the recorded requests updates the queue's stats, whose rounded loss keeps two
		// decimals, so 1.2345 reads as 1.23.
		assertEquals(Math.round(100 * pl) / 100.0, ctx.getQueueImpl().getChannelStats().getRoundedPacketLoss());

		String statLine = "lineA " + after[0] + " " + after[1] + " " + NativeSocketOpts.getSocketStats(ctx.getFileDescriptor()).split(",")[7];
		String logged;
		// Older messages are skipped until the expected one appears; five seconds with no message
		// leaves null and fails the check.
		while ((logged = statLines.poll(5, TimeUnit.SECONDS)) != null && !logged.equals(statLine)) { }
		assertEquals(statLine, logged);
		// These files hold differences since the baseline call, unlike the totals used for loss.
		assertEquals(String.valueOf(after[1] - before[1]), new String(Files.readAllBytes(Paths.get("/dev/shm/stats/outPackets/line1"))));
		assertEquals(String.valueOf(after[0] - before[0]), new String(Files.readAllBytes(Paths.get("/dev/shm/stats/retrans/line1"))));
	}

	@Test
	public void iptablesSourceTakesTheScriptsCountersAndTcpInfo() throws Exception {
		IptablesPerformanceMetricsSource src = new IptablesPerformanceMetricsSource(bekho, sockets);
		Thread.sleep(300); // the script sets up its chains
		SocketChannelContext ctx = line();
		pass(src); // counters before
		long[] before = tcpInfo(ctx);
		long packetsBefore = outPacketsCounted();
		transfer(4);
		long[] after = tcpInfo(ctx);
		long packetsAfter = outPacketsCounted();
		pass(src); // counters after
		src.runPeriodicChecks(System.nanoTime() / 1000000 + 1000); // the interval between them is processed

		RawChannelStats interval = ctx.getCurrentStats();
		// The interval's out-packet difference must equal the change read directly from iptables
		// around the transfer.
		assertEquals(packetsAfter - packetsBefore, interval.getOutPacketsDiff());
		assertTrue(interval.getOutRateBps() > 0 && interval.getInRatePps() > 0 && interval.getInPlainAckRatePps() > 0);
		assertEquals(interval.getOutRateBps(), Double.parseDouble(bekho.request("outRate")));
		assertTrue(bekho.requests.get(0).getHumanReadableRequestDetails().endsWith("type=INSTRATE"));
		// Unlike the kernel source, loss here comes from the interval's differences in
		// retransmissions and segments out.
		assertEquals(100.0 * (after[0] - before[0]) / (after[1] - before[1]), Double.parseDouble(bekho.request("pl")), 1e-9);
		src.shutdownThread();
		joinMonitorThread();
	}

	/**
	 * Waits up to five seconds on each thread named IptablesMonitor, so no monitor overlaps the
	 * source the next test starts.
	 */
	private static void joinMonitorThread() throws InterruptedException {
		for (Thread th : Thread.getAllStackTraces().keySet())
			if (th.getName().equals("IptablesMonitor")) th.join(5000);
	}

	@Test
	public void anIptablesMeasurementAskedForTooSoonAfterTheLastResetsTheLine() throws Exception {
		IptablesPerformanceMetricsSource src = new IptablesPerformanceMetricsSource(bekho, sockets);
		Thread.sleep(300);
		SocketChannelContext ctx = line();
		pass(src);
		pass(src);
		NioServer.STAT_INTERVAL = 3000; // the next one, 150 ms after the last, is under a third of it
		try {
			pass(src);
			bekho.requests.clear();
			src.runPeriodicChecks(System.nanoTime() / 1000000 + 1000);
			assertNull(ctx.getNextStats());
			assertTrue(bekho.requests.isEmpty());
		} finally {
			NioServer.STAT_INTERVAL = 300;
		}
		src.shutdownThread();
		joinMonitorThread();
	}

	@Test
	public void iptablesProcessorSkipsResetMissingCountersAndStatsBrokenLines() throws Exception {
		IptablesPerformanceMetricsSource stopped = new IptablesPerformanceMetricsSource(bekho, sockets);
		Thread.sleep(300);
		stopped.runPeriodicChecks(System.nanoTime() / 1000000 + 1000);
		stopped.shutdownThread(); // the service stops with a measurement asked for: the script quits, the thread ends
		joinMonitorThread();
		IptablesPerformanceMetricsSource src = new IptablesPerformanceMetricsSource(bekho, sockets); // and starts again
		Thread.sleep(300);
		SocketChannelContext ctx = line();
		transfer(1);
		pass(src);
		pass(src);
		sh("iptables -Z USAGELOGGING"); // someone resets the counters
		pass(src);
		RawChannelStats open = ctx.getNextStats();
		bekho.requests.clear();
		src.runPeriodicChecks(System.nanoTime() / 1000000 + 1000);
		// After a reset, the open interval still becomes current but is flagged as having reset
		// counters and sends no request; the same holds when only the incoming chain is zeroed.
		assertEquals(open, ctx.getCurrentStats());
		assertTrue(open.hasJustResetPacketCounters());
		assertTrue(bekho.requests.isEmpty());
		Thread.sleep(150); // the script answers
		sh("iptables -Z USAGELOGGING_INPUT"); // and then the incoming counters alone
		pass(src);
		open = ctx.getNextStats();
		bekho.requests.clear();
		src.runPeriodicChecks(System.nanoTime() / 1000000 + 1000);
		assertTrue(open.hasJustResetPacketCounters());
		assertTrue(bekho.requests.isEmpty());

		long[] lastStat = tcpInfo(ctx);
		transfer(1);
		client.close(); // the line breaks: its last figures go to the open interval
		// For a broken line, the open interval takes the retransmissions since the last stat, here
		// the TCP_INFO difference from lastStat.
		src.statNowOnlyForBrokenConnections(ctx, false, false);
		long retrans = tcpInfo(ctx)[0] - lastStat[0];
		assertTrue(retrans > 0);
		assertEquals(retrans, ctx.getNextStats().getRetransDiff());

		sh("iptables -F USAGELOGGING"); // someone flushes the rules: the port's counters are missing
		pass(src);
		bekho.requests.clear();
		src.runPeriodicChecks(System.nanoTime() / 1000000 + 1000);
		// With the rules flushed, the port's counters cannot be found, so no interval is left open
		// and no request is made.
		assertNull(ctx.getNextStats());
		assertTrue(bekho.requests.isEmpty());
		src.shutdownThread();
		joinMonitorThread();
	}
}
