package com.bratefen.comboTCP.nio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.zip.Inflater;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.xerial.snappy.Snappy;

import com.bratefen.comboTCP.nio.Lines.Line;
import com.bratefen.comboTCP.nio.Lines.Unit;

/** Upstream, tun to lines, through the service Lines starts behind the licence and peer-certificate checks. */
public class UpstreamTest {

	/** The flow id PacketFace gives: the low 8 bits of the hash of protocol, addresses, ports and class. */
	static int flowId(byte[] p, int trafficClass) {
		byte[] h = new byte[15];
		h[0] = p[9];
		System.arraycopy(p, 12, h, 1, 8);
		System.arraycopy(p, 20, h, 9, 4);
		h[14] = (byte) trafficClass;
		return Math.abs(Arrays.hashCode(h)) & 255;
	}

	static void assertUnit(Unit u, int seq, byte[] packet, int trafficClass, boolean fec) {
		assertFalse(u.header.isCommand());
		assertEquals(seq, u.seq);
		assertEquals(flowId(packet, trafficClass), u.header.getFlowId());
		assertEquals(fec, u.header.isHasBeenFECd());
		assertTrue(u.header.isNeedOrderedDelivery());
		assertFalse(u.header.isCompressed());
		assertArrayEquals(Lines.forwarded(packet), u.data);
	}

	/** true when the line drops the client instead of opening its queue (which starts with CMD_ISETSENDRATE) */
	private static boolean refused(SSLContext tls) {
		try (Line l = new Line(tls, 44001, 65536)) {
			return l.in.read() == -1;
		} catch (Exception e) {
			return true;
		}
	}

	@Test
	public void linesRefuseUntrustedOrMisnamedPeersAndListenAgain() throws Exception {
		try (Lines s = new Lines("")) {
			assertTrue(refused(Lines.untrustedTls)); // no certificate the server trusts: the handshake fails
			Lines.awaitListening(44001);
			assertTrue(refused(Lines.strangerTls)); // trusted, but not a common name the node expects
			Lines.awaitListening(44001);
			s.connect(44001, 65536);
		}
	}

	@Test
	public void packetsLeaveAsUnitsByFlowClassAndLine() throws Exception {
		// class 1 (IP precedence 7, the first of CLASS_PRIORITIES) is sent with FEC
		try (Lines s = new Lines("ALLOW_FEC=true\nCLASS_PRIORITIES=10%,FEC:90%\n")) {
			Line a = s.connect(44001, 4096); // lineA: latency 20 ms, 20000 kbit/s, reads little at a time
			Line b = s.connect(44002, 1 << 20); // lineB: latency 40 ms, 10000 kbit/s
			byte[] udp = Lines.ipv4(17, 0x00, 2, 5000, 6000, new byte[1400]);
			s.send(udp); // dropped: no licence yet
			Thread.sleep(300);
			s.forwarding();

			s.send(udp); // class 0, to the line of least latency while the lines are empty
			assertUnit(a.read(), 1, udp, 0, false);
			byte[] tcp = Lines.ipv4(6, 0xE0, 3, 7000, 80, "control".getBytes());
			s.send(tcp); // class 1: one copy on each line, with the same sequence number
			assertUnit(a.read(), 1, tcp, 1, true);
			assertUnit(b.read(), 1, tcp, 1, true);

			// lineA is not read: its socket, TLS leftovers and queue fill up and lineB takes over
			List<byte[]> burst = new ArrayList<>();
			for (int i = 0; i < 60; i++) {
				byte[] payload = new byte[1400];
				payload[0] = (byte) i;
				burst.add(Lines.ipv4(17, 0x00, 2, 5000, 6000, payload));
				s.send(burst.get(i));
			}
			TreeSet<Integer> onA = new TreeSet<>(), onB = new TreeSet<>();
			readData(b, onB, burst, 100);
			readData(a, onA, burst, 60 - onB.size());
			assertEquals(2, (int) onA.first());
			assertTrue(onB.size() > 0 && onA.size() > 1, onA + " " + onB);
			onA.addAll(onB);
			assertEquals(60, onA.size());
			assertEquals(61, (int) onA.last());
		}
	}

	/** Reads up to n data units (or until the line stays quiet), each the burst packet of its sequence, in order. */
	private static void readData(Line l, TreeSet<Integer> seqs, List<byte[]> burst, int n) throws Exception {
		l.socket.setSoTimeout(500);
		try {
			while (seqs.size() < n) {
				Unit u = l.read();
				if (u.header.isCommand())
					continue;
				assertTrue(seqs.isEmpty() || u.seq > seqs.last());
				assertUnit(u, u.seq, burst.get(u.seq - 2), 0, false);
				seqs.add(u.seq);
			}
		} catch (SocketTimeoutException e) {
		}
	}

	@Test
	public void splLinesCarryOnlyTheirClasses() throws Exception {
		// "S<n>," gives a class to the n-th line only: class 1 (10%) to lineB, class 0 (90%) to lineA
		try (Lines s = new Lines("ALLOW_SPL=true\nCLASS_PRIORITIES=S2,10%:S1,90%\n")) {
			Line a = s.connect(44001, 65536), b = s.connect(44002, 65536);
			s.forwarding();
			byte[] control = Lines.ipv4(17, 0xE0, 3, 5000, 6000, new byte[100]);
			byte[] bulk = Lines.ipv4(17, 0x00, 2, 5000, 6000, new byte[100]);
			s.send(control);
			s.send(bulk);
			assertUnit(b.read(), 1, control, 1, false);
			assertUnit(a.read(), 1, bulk, 0, false);
		}
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a FastReader that died holds up stopService
	public void pooledEventsCarryFullSizePacketsAndNoStaleCompressionFlagAndDefaultClassesTakeEveryPrecedence() throws Exception {
		try (Lines s = new Lines("PACKET_ALLOCATOR=CLQ\nOVPNMTU=1536\n")) {
			assertEquals(0, new ProcessBuilder("ip", "link", "set", "tunup", "mtu", "1536").start().waitFor()); // as its deployment sets it
			Line a = s.connect(44001, 65536);
			s.forwarding();
			int port = 5000;
			while (flowId(Lines.ipv4(17, 0, 2, port, 6000, new byte[0]), 0) != 1) // its header leaves 1 in byte 7 of the event
				port++;
			byte[] first = Lines.ipv4(17, 0, 2, port, 6000, new byte[1536 - 28]);
			byte[] second = Lines.ipv4(17, 0, 3, port, 6000, new byte[1536 - 28]);
			s.send(first);
			assertUnit(a.read(), 1, first, 0, false);
			s.send(second); // uncompressed, in the event first went out in
			assertUnit(a.read(), 1, second, 0, false);
			byte[] control = Lines.ipv4(17, 0xE0, 3, 5000, 6000, new byte[100]); // precedence 7 without CLASS_PRIORITIES:
			s.send(control); // the last of NioServer's two default classes
			assertUnit(a.read(), 1, control, 1, false);
		}
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	public void pooledEventsTakeLazilyCompressedFullSizePackets() throws Exception {
		// at OVPNMTU 1495 the compression target fits the largest bin only when sized for the packet without its framing
		try (Lines s = new Lines("PACKET_ALLOCATOR=SYNCAD\nOVPNMTU=1495\nCOMPRESSION_OUT=packet\nEAGERLY_ANALYZE_COMPRESS=false\n")) {
			Line a = s.connect(44001, 65536);
			s.forwarding();
			byte[] full = Lines.ipv4(17, 0, 2, 5000, 6000, new byte[1495 - 28]);
			s.send(full);
			Unit u = a.read();
			assertTrue(u.header.isCompressed());
			assertArrayEquals(Lines.forwarded(full), Snappy.uncompress(u.data));
		}
	}

	@Test
	public void compressiblePacketsLeaveCompressed() throws Exception {
		byte[] noise = new byte[1000];
		new Random(1).nextBytes(noise);
		// FastReader compresses as it reads; with EAGERLY_ANALYZE_COMPRESS off, F2SBekhoWorker does
		for (String[] c : new String[][] { { "zlib", "FQ_CODEL", "true" }, { "snappy", "HOST_FQ_CODEL", "true" }, { "snappy", "FIFO", "false" } })
			try (Lines s = new Lines("COMPRESSION_OUT=packet\nCOMPRESSION_OUT_ALG=" + c[0] + "\nQDISC_TYPE=" + c[1] + "\nEAGERLY_ANALYZE_COMPRESS=" + c[2] + "\n")) {
				Line a = s.connect(44001, 65536), b = s.connect(44002, 65536);
				s.forwarding();
				byte[] zeros = Lines.ipv4(17, 0, 2, 5000, 6000, new byte[1000]);
				s.send(zeros);
				Unit u = a.read();
				assertTrue(u.header.isCompressed(), c[0]);
				assertEquals(u.data.length, u.header.getLength());
				assertTrue(u.data.length < 100);
				byte[] restored;
				if (c[0].equals("zlib")) {
					Inflater inflater = new Inflater();
					inflater.setInput(u.data);
					restored = new byte[2000];
					restored = Arrays.copyOf(restored, inflater.inflate(restored));
				} else {
					restored = Snappy.uncompress(u.data);
				}
				assertArrayEquals(Lines.forwarded(zeros), restored);

				byte[] random = Lines.ipv4(17, 0, 2, 5000, 6000, noise); // incompressible: sent as it is
				s.send(random);
				assertUnit(a.read(), 2, random, 0, false);
			}
	}

	@Test
	public void linesGetHeartbeatsAndTheSequenceReportWhenALineGoes() throws Exception {
		try (Lines s = new Lines("")) {
			Line a = s.connect(44001, 65536), b = s.connect(44002, 65536);
			s.forwarding();
			byte[] udp = Lines.ipv4(17, 0, 2, 5000, 6000, new byte[100]);
			s.send(udp);
			s.send(udp);
			assertEquals(1, a.read().seq);
			assertEquals(2, a.read().seq);

			b.close(); // lineB fails: the remaining line learns where every flow stands
			Unit report = a.read();
			assertTrue(report.header.isCommand());
			assertEquals(NioServer.CMD_REPORTSEQNUMS, report.header.getLength());
			int flow = flowId(udp, 0);
			for (int i = 0; i < 255; i++)
				assertEquals(i == flow ? 3 : 1, IntegerByteArrayConverter.byteArrayToInt(report.data, 4 * i), "flow " + i);

			long idleSince = System.nanoTime();
			Unit heartbeat = a.read(); // a second without data
			assertTrue(System.nanoTime() - idleSince > 800_000_000L);
			assertTrue(heartbeat.header.isCommand());
			assertEquals(NioServer.CMD_HEARTBEAT, heartbeat.header.getLength());
			assertEquals(0, heartbeat.data.length);
			assertEquals(F2SBekhoWorker.HEARTBEATORCOMMANDFLOWID, heartbeat.header.getFlowId());
		}
	}
}
