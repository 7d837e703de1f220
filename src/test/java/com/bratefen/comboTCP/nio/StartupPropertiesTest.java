/*
 * Writes a properties text to config/last_startup.properties, makes a NioServer without running
 * its constructor, calls setupStartupProperties on it through reflection, and then checks the
 * static NioServer fields that call fills. Because every result is static, each assertion reads
 * what the most recent setup left, so one test can run setup twice and check the second outcome.
 */
package com.bratefen.comboTCP.nio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.rmiChartSampler.ChartSampler;

/** NioServer.setupStartupProperties on config/last_startup.properties of the tests' working folder. */
public class StartupPropertiesTest {

	/**
	 * The file must exist before the method runs, since the method reads it; Files.write replaces
	 * whatever an earlier setup wrote.
	 */
	private static void setup(String properties) throws Exception {
		Files.createDirectories(Paths.get("config"));
		Files.write(Paths.get("config/last_startup.properties"), properties.getBytes());
		// only the rules: an instance without the constructor's threads and devices
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object server = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), NioServer.class);
		NioServer.chartSampler = new ChartSampler();
		Method setup = NioServer.class.getDeclaredMethod("setupStartupProperties");
		setup.setAccessible(true);
		setup.invoke(server);
	}

	private static String line(int id, String enabled, String srcip) {
		return "line" + id + ".enabled=" + enabled + "\nline" + id + ".name=l" + id + "\nline" + id + ".srcip=" + srcip
				+ "\nline" + id + ".port=4400" + id + "\nline" + id + ".latency=20\nline" + id + ".downRate=1000\nline" + id
				+ ".upRate=1000\n";
	}

	@Test
	public void linesAreDroppedForBadSrcipCappedByMaxLegsAndGivenBackupRoles() throws Exception {
		setup("FAST_SERVER_IP=127.0.0.1\nCLASS_PRIORITIES=10%:90%\nmaxLegs=5\nlines_available=1,2,3,4,5,6\n" + line(1, "true", "127.0.0.1")
				+ line(2, "true", "127.0.0.300") + line(3, "backup", "10.0.0.3") + line(4, "backup2", "10.0.0.4")
				+ line(5, "backupX", "10.0.0.5") + line(6, "true", "10.0.0.6"));
		// A TreeMap orders entries by port, so the toString check does not depend on the hash
		// table's order; the expected roles are -1 for true, 1 for both backup and backupX, and 2
		// for backup2.
		Map<Integer, Integer> roleByPort = new TreeMap<>();
		for (LineSpecs ls : NioServer.lineHashTable.values())
			roleByPort.put(ls.getDestPort(), ls.getRole());
		// line2 dropped (not IPv4), line6 beyond maxLegs
		assertEquals("{44001=-1, 44003=1, 44004=2, 44005=1}", roleByPort.toString());
	}

	@Test
	public void propertiesPickQdiscCompressionLatencyFilterAndAllocator() throws Exception {
		// Worked parse: zlib9 gives zlib at level 9, MAX-150 gives MAXN with parameter 150, and
		// 25%:75%,FEC gives two classes whose stored first entry is 0.75 with its FEC flag set.
		setup("QDISC_TYPE=HOST_FQ_CODEL\nCOMPRESSION_OUT=packet\nCOMPRESSION_OUT_ALG=zlib9\nLATENCY_FILTER_TYPE=MAX-150\n"
				+ "PACKET_ALLOCATOR=SYNCAD\nCLASS_PRIORITIES=25%:75%,FEC\nALLOW_FEC=true\n");
		assertEquals(NioServer.QDiscType.QDISC_HOST_FQ_CODEL, NioServer.QDISC_TYPE);
		assertEquals(NioServer.CompressionType.PACKET_COMPRESSION, NioServer.COMPRESSION_OUT);
		assertEquals(NioServer.CompressionAlgorithm.COMP_ALG_ZLIB, NioServer.COMPRESSION_OUT_ALG);
		assertEquals(9, NioServer.ZLIB_LEVEL);
		assertEquals(NioServer.LatencyFilterType.MAXN, NioServer.LATENCY_FILTER_TYPE);
		assertEquals(150, NioServer.latencyFilterParam);
		assertEquals("SYNCAD", NioServer.PACKET_ALLOCATOR);
		// classes are stored in reverse order
		assertEquals(0.75, NioServer.classPriorities[0]);
		assertEquals(true, NioServer.classFEC[0]);

		// Values unlike the first file's show that each field is rewritten, and an allocator name
		// these checks do not accept comes back as DEFAULT.
		setup("QDISC_TYPE=SFQ\nCOMPRESSION_OUT=no\nLATENCY_FILTER_TYPE=MMM\nPACKET_ALLOCATOR=other\n");
		assertEquals(NioServer.QDiscType.QDISC_SFQ, NioServer.QDISC_TYPE);
		assertEquals(NioServer.CompressionType.NO_COMPRESSION, NioServer.COMPRESSION_OUT);
		assertEquals(NioServer.LatencyFilterType.MINMAXMEAN, NioServer.LATENCY_FILTER_TYPE);
		assertEquals("DEFAULT", NioServer.PACKET_ALLOCATOR);
	}

	@Test
	public void threeLinesWithoutClassPrioritiesADecimalLossLimitAndASplitMarkAtASegmentEnd() throws Exception {
		setup("MAXUPRATE_CANCEL_PL=2.5\nlines_available=1,2,3\n" + line(1, "true", "127.0.0.1") + line(2, "true", "127.0.0.1")
				+ line(3, "true", "127.0.0.1"));
		assertEquals(3, NioServer.lineHashTable.size());
		assertEquals(2.5, NioServer.MAXUPRATE_CANCEL_PL);

		// line 1 serves the 10% class alone: its mark ends that class's segment
		setup("ALLOW_SPL=true\nCLASS_PRIORITIES=10%,S1:90%\nlines_available=1,2\n" + line(1, "true", "127.0.0.1")
				+ line(2, "true", "127.0.0.1"));
		// With the classes stored in reverse, index 1 is the 10% class marked S1, so the first row
		// admits only that class while the second row admits both.
		assertArrayEquals(new boolean[] {false, true}, NioServer.splPurpose[0]);
		assertArrayEquals(new boolean[] {true, true}, NioServer.splPurpose[1]);
	}
}
