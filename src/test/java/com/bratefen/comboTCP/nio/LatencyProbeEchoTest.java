/*
 * Drives a line's SelectingWorker through its private probe-channel steps by reflection, on real
 * loopback sockets, without running its selector loop. A TCP pair stands in for the line, and a
 * UDP channel on the same port carries probes. A LatencyProbeSession is put into the worker's
 * session map under that port, so readFromProbeChannel can find it. A probe from another address
 * leaves no request. A probe from the line's peer leaves one, and checkForProbeRequests defers the
 * echo while the write queue is over EFBL. Once the queue is clear it sends the echo, which
 * carries the sequence id and hold time.
 */
package com.bratefen.comboTCP.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Deque;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.bratefen.comboTCP.nio.latency.LatencyProbeSession;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.linespecs.ServerLineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEventFactory;
import com.bratefen.comboTCP.rmiChartSampler.ChartSampler;
import com.bratefen.softRefHolderPool.DefaultReusableObjectAllocator;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

/**
 * The UDP latency probe echo of a line's selecting worker (its private read and write steps), past the TLS
 * handshake that opens the probe channel: a probe is answered with its sequence id and the time it was held.
 */
public class LatencyProbeEchoTest {
	/**
	 * Serves as the TCP listen port, the UDP probe port and the session map key; TCP and UDP ports
	 * are separate, so both binds succeed.
	 */
	private static final int PORT = 44001;

	/**
	 * Matches by name alone, so args must fit the first declared method of that name that is
	 * found.
	 */
	private static Object call(SelectingWorker sw, String name, Object... args) throws Exception {
		for (Method m : SelectingWorker.class.getDeclaredMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(sw, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** a probe as the client sends it: Integer.MIN_VALUE + seqId * 2^24 + holdUs */
	private static DatagramPacket probe(int seqId, InetSocketAddress to) {
		// Int arithmetic wraps, but the value still decodes: for seqId 200 the int is 1207959552,
		// and minus MIN_VALUE as a long that is 200<<24. The hold field is left 0.
		return new DatagramPacket(ByteBuffer.allocate(4).putInt(Integer.MIN_VALUE + seqId * (1 << 24)).array(), 4, to);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void probesAreEchoedWithTheirSeqIdAndHoldTime() throws Exception {
		NioServer.chartSampler = new ChartSampler();
		NioServer.USE_KERNEL_LEG_PERF_METRICS = true;
		ReusableObjectAllocator<ChunkDataEvent> alloc = new DefaultReusableObjectAllocator<ChunkDataEvent>(new ChunkDataEventFactory());
		F2SBekhoWorker f2s = new F2SBekhoWorker(SelectorDirector.getInstance(), 1 << 20, alloc);
		SelectingWorker sw = new SelectingWorker(SelectorDirector.getInstance(), null, f2s, alloc, 1);
		InetSocketAddress line = new InetSocketAddress("127.0.0.1", PORT);
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(line);
				SocketChannel client = SocketChannel.open(line);
				SocketChannel sc = server.accept();
				DatagramChannel probeChannel = DatagramChannel.open().bind(line); // as finishHandshake opens it
				Selector selector = Selector.open();
				DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
				DatagramSocket stranger = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
			LineSpecs ls = new ServerLineSpecs(1, "lineA", 20, 20000, 10000, "127.0.0.1", PORT, "127.0.0.1", -1, new boolean[] {true, true}, false, false);
			ls.allocateBuffers(alloc);
			SocketChannelContext ctx = new SocketChannelContext(sc, ls);
			probeChannel.configureBlocking(false);
			// The key lets select wait for a datagram and is what readFromProbeChannel takes.
			SelectionKey key = probeChannel.register(selector, SelectionKey.OP_READ);
			LatencyProbeSession lps = new LatencyProbeSession(probeChannel, ctx);
			// Installed by reflection in place of the session a TLS handshake would register.
			Field sessions = SelectingWorker.class.getDeclaredField("activeProbeSessions");
			sessions.setAccessible(true);
			((Map<Integer, LatencyProbeSession>) sessions.get(sw)).put(PORT, lps);

			stranger.send(probe(9, line)); // not from the line's peer: ignored
			// The select's result is not checked; it only gives the datagram up to 2 s to arrive
			// before the read.
			selector.select(2000);
			call(sw, "readFromProbeChannel", key);
			assertEquals(LatencyProbeSession.NO_REQUEST, lps.getRequestedSeq_Id());

			peer.send(probe(200, line));
			selector.select(2000);
			call(sw, "readFromProbeChannel", key);
			// Makes the held time at least 20 ms, the lower bound checked on the reply.
			Thread.sleep(20);
			// the echo waits while the line's write queue is above its EFBL
			long nowUs = System.nanoTime() / 1000;
			// One byte over EFBL is the smallest queue that defers the echo.
			assertEquals(false, call(sw, "checkForProbeRequests", (Channel) sc, ls, ls.getEFBL() + 1));
			// and asks for write interest again a millisecond later, not at once
			Field pendingChanges = SelectingWorker.class.getDeclaredField("pendingChanges");
			pendingChanges.setAccessible(true);
			// The newest pending change is the rearm the deferring check just queued.
			ChangeRequest rearm = ((Deque<ChangeRequest>) pendingChanges.get(sw)).peekLast();
			assertEquals(SelectionKey.OP_WRITE, rearm.ops);
			assertTrue(rearm.howLongToDueDateUs(nowUs) >= 1000);
			// With nothing queued the echo is sent, returns true and clears the session's request.
			assertEquals(true, call(sw, "checkForProbeRequests", (Channel) sc, ls, 0));
			assertEquals(LatencyProbeSession.NO_REQUEST, lps.getRequestedSeq_Id());

			// The buffer is larger than the 4-byte reply, so a longer reply would show in
			// getLength.
			DatagramPacket reply = new DatagramPacket(new byte[8], 8);
			peer.setSoTimeout(2000);
			peer.receive(reply);
			assertEquals(4, reply.getLength());
			// Taken as unsigned: seq 200 with 25000 µs held gives 3355468200. Shifting right by 24
			// gives 200, and masking the low 24 bits gives 25000.
			long combined = ByteBuffer.wrap(reply.getData()).getInt() - (long) Integer.MIN_VALUE;
			long holdUs = combined & 0xFFFFFF;
			assertEquals(200, combined >> 24);
			assertTrue(holdUs >= 20_000 && holdUs < 1_000_000, "held " + holdUs + " us");
		}
	}
}
