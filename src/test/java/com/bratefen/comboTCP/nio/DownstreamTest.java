package com.bratefen.comboTCP.nio;

import static com.bratefen.comboCPrmiService.RunningServer.awaitListening;
import static com.bratefen.comboTCP.nio.LineHarness.PORTS;
import static com.bratefen.comboTCP.nio.LineHarness.unit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xerial.snappy.Snappy;

import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.PacketDataUtils;

/** Units from line sockets through ChunkReader, S2FBekhoWorker and FastWriter to the tun device; line commands. */
public class DownstreamTest {
	@TempDir
	static Path keyDir;
	static LineHarness h;
	/** where the packets written to the tun device arrive: 10.96.0.1:46000 */
	static DatagramSocket rx;

	@BeforeAll
	static void start() throws Exception {
		h = new LineHarness(keyDir, "COMPRESSION_IN=packet\nSELF_TUNE_LATENCY=true\n");
		LineHarness.up("10.96.0.1/24");
		rx = new DatagramSocket(new InetSocketAddress("10.96.0.1", 46000));
		rx.setSoTimeout(3000);
	}

	@AfterAll
	static void stop() throws Exception {
		rx.close();
		h.close();
	}

	/** an IPv4/UDP packet from 10.96.0.2:40000 to the test's socket */
	static byte[] udp(String text) {
		byte[] p = text.getBytes();
		ByteBuffer b = ByteBuffer.allocate(28 + p.length);
		b.put((byte) 0x45).put((byte) 0).putShort((short) (28 + p.length)).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0)
				.put(new byte[] { 10, 96, 0, 2, 10, 96, 0, 1 }).putShort((short) 40000).putShort((short) 46000).putShort((short) (8 + p.length))
				.putShort((short) 0).put(p);
		byte[] a = b.array();
		long sum = PacketDataUtils.ipChecksum(a, 0, 20);
		a[10] = (byte) (sum >> 8);
		a[11] = (byte) sum;
		return a;
	}

	/** data unit of the flow carrying an IPv4/UDP packet with the text */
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

	static byte[] command(int cmd, byte[] argument) {
		return unit(Integer.MAX_VALUE, F2SBekhoWorker.HEARTBEATORCOMMANDFLOWID, cmd, false, false, true, argument);
	}

	static byte[] intArg(int... values) {
		byte[] a = new byte[4 * values.length];
		for (int i = 0; i < values.length; i++)
			IntegerByteArrayConverter.intToByteArray(a, 4 * i, values[i]);
		return a;
	}

	static void send(SSLSocket line, byte[]... units) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] u : units)
			out.write(u);
		line.getOutputStream().write(out.toByteArray());
		line.getOutputStream().flush();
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
	static long closedAt(SSLSocket line) {
		try {
			line.setSoTimeout(15000);
			InputStream in = line.getInputStream();
			byte[] buf = new byte[4096];
			while (in.read(buf) >= 0)
				;
		} catch (IOException e) {
			if (e instanceof SocketTimeoutException)
				throw new AssertionError("the line stayed open", e);
		}
		return System.currentTimeMillis();
	}

	@Test
	public void unitsComeOutInOrderPerFlowWithFecDuplicatesDroppedGapsOfAFailedLineSkippedAndCompressionUndone() throws Exception {
		final int f = 5, g = 6;
		try (SSLSocket a = h.connect(PORTS[0]); SSLSocket b = h.connect(PORTS[1]); SSLSocket c = h.connect(PORTS[2])) {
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

			// line b fails with f5 sent on it: f6 waits while line c last carried f1, until the peer reports its
			// next sequence numbers on line c
			b.close();
			awaitListening(PORTS[1]);
			int[] next = new int[256];
			Arrays.fill(next, 0, 255, 1);
			next[f] = 7;
			next[g] = 4;
			send(a, data(6, f, "f6"), data(3, g, "g3"));
			assertEquals(Arrays.asList("g3"), received(1));
			send(c, command(NioServer.CMD_REPORTSEQNUMS, intArg(next)), data(4, g, "g4"));
			assertEquals(Arrays.asList("g4"), received(1));
			send(a, data(7, f, "f7"));
			assertEquals(Arrays.asList("f6", "f7"), received(2));

			// the late f5 still passes; a compressed unit comes out restored
			send(c, data(5, f, "f5"), compressed(5, g, "g5 compressed g5 compressed g5 compressed"));
			assertEquals(Arrays.asList("f5", "g5 compressed g5 compressed g5 compressed"), received(2));
		}
	}

	@Test
	public void lineCommandsAreActedOnAndASilentLineIsClosed() throws Exception {
		LineSpecs ls = NioServer.lineHashTable.get(PORTS[0]);
		try (SSLSocket a = h.connect(PORTS[0])) {
			send(a, command(NioServer.CMD_HEARTBEAT, new byte[0]), command(NioServer.CMD_SETLATENCY, intArg(77)),
					command(NioServer.CMD_ISETSENDRATE, intArg(4321)), data(1, 7, "h1"));
			assertEquals(Arrays.asList("h1"), received(1));
			for (int i = 0; i < 100 && (ls.getLatencyms() != 77 || ls.getInRateKbps() != 4321); i++)
				Thread.sleep(50);
			assertEquals(77, ls.getLatencyms());
			assertEquals(4321, ls.getInRateKbps());

			// a heartbeat keeps the line; with nothing read for KEEPALIVE_TIMEOUT the server closes it
			Thread.sleep(2000);
			send(a, command(NioServer.CMD_HEARTBEAT, new byte[0]));
			long heartbeat = System.currentTimeMillis();
			long closed = closedAt(a);
			assertTrue(closed - heartbeat >= QueuesManagerAbstract.KEEPALIVE_TIMEOUT - 500, "closed " + (closed - heartbeat) + " ms after the heartbeat");
		}
		awaitListening(PORTS[0]);
	}

	@Test
	public void anInvalidChunkLengthClosesTheLineAndAPacketOverTheMtuIsDropped() throws Exception {
		try (SSLSocket a = h.connect(PORTS[0])) {
			send(a, unit(1, 8, NioServer.GLOBALMAXPACKETLEN + 1, false, false, false, new byte[0]));
			long sent = System.currentTimeMillis();
			assertTrue(closedAt(a) - sent < 2000);
		}
		awaitListening(PORTS[0]);

		char[] big = new char[NioServer.OVPNMTU + 100];
		Arrays.fill(big, 'x');
		try (SSLSocket b = h.connect(PORTS[1])) {
			send(b, compressed(1, 8, new String(big)), data(2, 8, "k2"));
			assertEquals(Arrays.asList("k2"), received(1));
		}
	}
}
