package com.bratefen.comboTCP.nio;

import static com.bratefen.comboTCP.nio.Lines.awaitListening;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xerial.snappy.Snappy;

import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkHeader;

/**
 * Lines to tun: units from the line sockets through ChunkReader, S2FBekhoWorker and FastWriter to the tun device,
 * where the kernel hands their packets to a UDP socket on 10.72.0.1:46000; line commands.
 */
public class DownstreamTest {
	static final int A = 44001, B = 44002, C = 44003;
	static Lines service;
	static DatagramSocket rx;

	@BeforeAll
	static void start() throws Exception {
		// three lines: NioServer's default classes (without CLASS_PRIORITIES) have room for two
		service = new Lines("COMPRESSION_IN=packet\nSELF_TUNE_LATENCY=true\nCLASS_PRIORITIES=10%:90%\nlines_available=1,2,3\n" + Lines.line(3, "lineC", C, 20, 20000));
		rx = new DatagramSocket(new InetSocketAddress("10.72.0.1", 46000));
		rx.setSoTimeout(3000);
	}

	@AfterAll
	static void stop() throws Exception {
		rx.close();
		service.close();
	}

	/** a unit as F2SBekhoWorker encapsulates one: sequence number, ChunkHeader, then the argument or payload */
	static byte[] unit(int seqNum, int flowId, int length, boolean fec, boolean compressed, boolean command, byte[] payload) {
		byte[] u = new byte[8 + payload.length];
		IntegerByteArrayConverter.intToByteArray(u, 0, seqNum);
		ChunkHeader.encode(u, 4, flowId, length, true, fec, compressed, command, false);
		System.arraycopy(payload, 0, u, 8, payload.length);
		return u;
	}

	/** an IPv4/UDP packet with the text, to the test's socket */
	static byte[] udp(String text) {
		return Lines.ipv4(17, 0, 1, 40000, 46000, text.getBytes());
	}

	static byte[] data(int seqNum, int flowId, String text) {
		byte[] p = udp(text);
		return unit(seqNum, flowId, p.length, false, false, false, p);
	}

	static byte[] fec(int seqNum, int flowId, String text) {
		byte[] p = udp(text);
		return unit(seqNum, flowId, p.length, true, false, false, p);
	}

	static byte[] compressed(int seqNum, int flowId, String text) throws IOException {
		byte[] c = Snappy.compress(udp(text));
		return unit(seqNum, flowId, c.length, false, true, false, c);
	}

	/** a command as the peer sends it: flow 0, the last sequence number of flow 0 (none sent yet: MAX_VALUE) */
	static byte[] command(int cmd, int... arguments) {
		byte[] a = new byte[4 * arguments.length];
		for (int i = 0; i < arguments.length; i++)
			IntegerByteArrayConverter.intToByteArray(a, 4 * i, arguments[i]);
		return unit(Integer.MAX_VALUE, F2SBekhoWorker.HEARTBEATORCOMMANDFLOWID, cmd, false, false, true, a);
	}

	static void send(Lines.Line line, byte[]... units) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] u : units)
			out.write(u);
		line.out.write(out.toByteArray());
		line.out.flush();
	}

	/** the texts of the next n packets out of the tun device */
	static List<String> received(int n) throws IOException {
		List<String> texts = new ArrayList<>();
		DatagramPacket p = new DatagramPacket(new byte[4000], 4000);
		for (int i = 0; i < n; i++) {
			rx.receive(p);
			texts.add(new String(p.getData(), 0, p.getLength()));
		}
		return texts;
	}

	/** reads the line until the server closes it; returns when that happened (ms) */
	static long closedAt(Lines.Line line) {
		try {
			line.socket.setSoTimeout(15000);
			byte[] buf = new byte[4096];
			while (line.in.read(buf) >= 0)
				;
		} catch (SocketTimeoutException e) {
			throw new AssertionError("the line stayed open", e);
		} catch (IOException e) {
		}
		return System.currentTimeMillis();
	}

	@Test
	public void unitsComeOutInOrderPerFlowWithFecDuplicatesDroppedGapsOfAFailedLineSkippedAndCompressionUndone() throws Exception {
		final int f = 5, g = 6;
		Lines.Line a = service.connect(A, 65536), b = service.connect(B, 65536), c = service.connect(C, 65536);
		send(c, data(1, f, "f1"));
		assertEquals(Arrays.asList("f1"), received(1));
		// f3 waits for f2, which comes later on another line; flow g does not wait
		send(a, data(3, f, "f3"), data(1, g, "g1"));
		assertEquals(Arrays.asList("g1"), received(1));
		send(b, data(2, f, "f2"));
		assertEquals(Arrays.asList("f2", "f3"), received(2));

		// a FEC duplicate on a second line is dropped
		send(a, fec(4, f, "f4"));
		assertEquals(Arrays.asList("f4"), received(1));
		send(b, fec(4, f, "f4"), data(2, g, "g2"));
		assertEquals(Arrays.asList("g2"), received(1));

		// line b fails with f5 sent on it: f6 waits while line c last carried f1, until the peer reports its next
		// sequence numbers on line c
		b.close();
		awaitListening(B);
		int[] next = new int[256];
		Arrays.fill(next, 0, 255, 1);
		next[f] = 7;
		next[g] = 4;
		send(a, data(6, f, "f6"), data(3, g, "g3"));
		assertEquals(Arrays.asList("g3"), received(1));
		send(c, command(NioServer.CMD_REPORTSEQNUMS, next), data(4, g, "g4"));
		assertEquals(Arrays.asList("g4"), received(1));
		send(a, data(7, f, "f7"));
		assertEquals(Arrays.asList("f6", "f7"), received(2));

		// the late f5 still passes; a compressed unit comes out restored
		send(c, data(5, f, "f5"), compressed(5, g, "g5 compressed g5 compressed g5 compressed"));
		assertEquals(Arrays.asList("f5", "g5 compressed g5 compressed g5 compressed"), received(2));
		a.close();
		c.close();
	}

	@Test
	public void anUnorderedFecDuplicateAheadOfTheNextSequenceNumberComesOutOnce() throws Exception {
		final int f = 10;
		Lines.Line a = service.connect(A, 65536), c = service.connect(C, 65536);
		send(c, data(1, f, "u1"));
		assertEquals(Arrays.asList("u1"), received(1));
		byte[] p = udp("u3");
		byte[] u3 = unit(3, f, p.length, true, false, false, p);
		ChunkHeader.encode(u3, 4, f, p.length, false, true, false, false, false); // unordered: it does not wait for u2
		send(a, u3);
		assertEquals(Arrays.asList("u3"), received(1));
		send(c, u3, data(4, f, "u4"));
		assertEquals(Arrays.asList("u4"), received(1));
		a.close();
		c.close();
	}

	@Test
	public void lineCommandsAreActedOnAndASilentLineIsClosed() throws Exception {
		LineSpecs ls = NioServer.lineHashTable.get(A);
		Lines.Line a = service.connect(A, 65536);
		send(a, command(NioServer.CMD_HEARTBEAT), command(NioServer.CMD_SETLATENCY, 77), command(NioServer.CMD_ISETSENDRATE, 4321),
				data(1, 7, "h1"));
		assertEquals(Arrays.asList("h1"), received(1));
		for (int i = 0; i < 100 && (ls.getLatencyms() != 77 || ls.getInRateKbps() != 4321); i++)
			Thread.sleep(50);
		assertEquals(77, ls.getLatencyms());
		assertEquals(4321, ls.getInRateKbps());

		// a heartbeat keeps the line; with nothing read for KEEPALIVE_TIMEOUT the server closes it
		Thread.sleep(2000);
		send(a, command(NioServer.CMD_HEARTBEAT));
		long heartbeat = System.currentTimeMillis();
		long closed = closedAt(a);
		assertTrue(closed - heartbeat >= QueuesManagerAbstract.KEEPALIVE_TIMEOUT - 500, "closed " + (closed - heartbeat) + " ms after the heartbeat");
		awaitListening(A);
	}

	@Test
	public void anInvalidChunkLengthClosesTheLineAndAPacketOverTheMtuIsDropped() throws Exception {
		Lines.Line a = service.connect(A, 65536);
		send(a, unit(1, 8, NioServer.GLOBALMAXPACKETLEN + 1, false, false, false, new byte[0]));
		long sent = System.currentTimeMillis();
		assertTrue(closedAt(a) - sent < 2000);
		awaitListening(A);

		char[] big = new char[NioServer.OVPNMTU + 100];
		Arrays.fill(big, 'x');
		Lines.Line b = service.connect(B, 65536);
		send(b, compressed(1, 8, new String(big)), data(2, 8, "k2"));
		assertEquals(Arrays.asList("k2"), received(1));
		for (int i = 0; i < 100 && service.s2F.getDecapsQueuesBytes() != 0; i++)
			Thread.sleep(10);
		assertEquals(0, service.s2F.getDecapsQueuesBytes());
		b.close();
	}

	@Test
	public void unitsWrittenTogetherBeyondTheReadBufferAllArriveInOrderAndAnEcnMarkedPacketPassesTheKernel() throws Exception {
		Lines.Line a = service.connect(A, 65536);
		List<String> texts = new ArrayList<>();
		byte[][] units = new byte[10][];
		for (int i = 0; i < units.length; i++) {
			texts.add(String.format("%-900d", i));
			units[i] = data(i + 1, 9, texts.get(i));
		}
		send(a, units);
		assertEquals(texts, received(10));

		// TOS 0xfe, id 26174, TTL 255: marked, the header sums to 0x1ffff, whose carry folds twice
		byte[] p = udp("ecn");
		p[1] = (byte) 0xfe;
		p[4] = 0x66;
		p[5] = 0x3e;
		p[8] = (byte) 255;
		Lines.ipChecksum(p);
		byte[] u = unit(1, 10, p.length, false, false, false, p);
		u[4] |= 0x08; // the receiver marks ECN
		send(a, u);
		assertEquals(Arrays.asList("ecn"), received(1));
		a.close();
	}
}
