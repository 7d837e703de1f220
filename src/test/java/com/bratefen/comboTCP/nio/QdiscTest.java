package com.bratefen.comboTCP.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.bratefen.comboTCP.nio.NioServer.QDiscType;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEventFactory;
import com.bratefen.comboTCP.nio.queueing.LegWERR;
import com.bratefen.comboTCP.nio.queueing.Qdisc;
import com.bratefen.softRefHolderPool.DefaultReusableObjectAllocator;

/** The class-0 qdisc F2SBekhoWorker builds for each QDISC_TYPE, fed packets as FastReader makes them. */
public class QdiscTest {

	private static Qdisc qdisc(QDiscType type, long maxBytes) {
		return worker(type, maxBytes).getFastInQueues()[0];
	}

	private static F2SBekhoWorker worker(QDiscType type, long maxBytes) {
		NioServer.QDISC_TYPE = type;
		NioServer.USE_KERNEL_LEG_PERF_METRICS = true;
		NioServer.classPriorities = new double[] { 0.9, 0.1 };
		Arrays.fill(NioServer.salt, (byte) 0);
		return new F2SBekhoWorker(null, maxBytes, new DefaultReusableObjectAllocator<>(new ChunkDataEventFactory()));
	}

	/** As FastReader makes it: the packet after 8 free bytes, analysed at once. Its payload starts with tag. */
	private static ChunkDataEvent packet(int proto, int tos, int dst, int tag, long enqueuedNs) {
		byte[] payload = new byte[1000 - (proto == 6 ? 40 : 28)];
		payload[0] = (byte) tag;
		byte[] ip = Lines.ipv4(proto, tos, dst, 5000 + dst, 6000, payload);
		ChunkDataEvent e = new ChunkDataEvent(ip.length + 8);
		System.arraycopy(ip, 0, e.getData(), 8, ip.length);
		e.refurbishAsPacket(enqueuedNs, ip.length + 8, false);
		e.getPacketFace().eagerlyAnalyze(ip, ip.length);
		return e;
	}

	private static String name(ChunkDataEvent e) {
		int tag = e.getData()[8 + (e.getData()[8 + 9] == 6 ? 40 : 28)];
		return (e.getData()[8 + 19] == 2 ? "X" : "Y") + tag;
	}

	@Test
	public void fullQdiscsDropByType() throws Exception {
		String[][] expected = { { "FIFO", "X0 X1 X2 X3 X4 X5 X6", "4" }, { "SFQ", "X0 Y9 X1 X2 X3 X4 X5 X6 X7", "2" },
				{ "FQ_CODEL", "X0 Y9 X1 X2", "7" }, { "HOST_FQ_CODEL", "X0 Y9 X1 X2", "7" } };
		for (String[] e : expected) {
			// FIFO and SFQ take class 0's share (90%) of the bytes, the FQ_CoDel types an equal share
			Qdisc q = qdisc(QDiscType.valueOf("QDISC_" + e[0]), 10_000);
			long dropped = SelectingWorker.packetsDropped.sum();
			long now = System.nanoTime();
			// flow X (to 10.72.0.2) fills the qdisc, flow Y (to 10.72.0.3) arrives, and X goes on
			for (int i = 0; i < 9; i++)
				q.add(packet(17, 0, 2, i, now));
			q.add(packet(17, 0, 3, 9, now));
			q.add(packet(17, 0, 2, 10, now));
			StringBuilder out = new StringBuilder();
			while (!q.isEmpty())
				out.append(out.length() > 0 ? " " : "").append(name(q.remove()));
			assertEquals(e[1], out.toString(), e[0]);
			assertEquals(Long.parseLong(e[2]), SelectingWorker.packetsDropped.sum() - dropped, e[0]);
			assertEquals(0, q.getQueuedBytes(), e[0]);
		}
	}

	@Test
	public void codelMarksEcnCapablePacketsAndDropsOthers() throws Exception {
		NioServer.USE_ECN = true;
		try {
			for (QDiscType type : new QDiscType[] { QDiscType.QDISC_FQ_CODEL, QDiscType.QDISC_HOST_FQ_CODEL }) {
				Qdisc q = qdisc(type, 1_000_000);
				long marked = SelectingWorker.packetsMarked.sum(), dropped = SelectingWorker.packetsDropped.sum();
				// queued 50 ms ago, above CoDel's 5 ms target: X is TCP with ECT(0), Y is UDP without ECN
				long then = System.nanoTime() - 50_000_000L;
				for (int i = 0; i < 20; i++) {
					q.add(packet(6, 0x02, 2, i, then));
					q.add(packet(17, 0x00, 3, i, then));
				}
				assertEquals("X0 Y0", name(q.remove()) + " " + name(q.remove()));
				Thread.sleep(110); // still above target after CoDel's 100 ms interval
				ChunkDataEvent x = q.remove(), y = q.remove();
				assertEquals("X1 Y2", name(x) + " " + name(y), type.name()); // Y1 dropped
				assertTrue(x.getPacketFace().isECNMarkApplied(), type.name());
				assertFalse(y.getPacketFace().isECNMarkApplied(), type.name());
				assertEquals(1, SelectingWorker.packetsMarked.sum() - marked, type.name());
				assertEquals(1, SelectingWorker.packetsDropped.sum() - dropped, type.name());
			}
		} finally {
			NioServer.USE_ECN = false;
		}
	}

	@Test
	public void codelEmptyingTheOnlyClassOfAnSplLineLeavesItServing() throws Exception {
		F2SBekhoWorker f2s = worker(QDiscType.QDISC_FQ_CODEL, 1_000_000);
		Qdisc q = f2s.getFastInQueues()[0];
		LegWERR legWERR = new LegWERR(f2s);
		legWERR.setActualSPLContract(new boolean[] { true, false }); // the line serves class 0 only
		long then = System.nanoTime() - 50_000_000L;
		for (int i = 0; i < 14; i++) // class 1, another line's, keeps the fast queue above CoDel's maxPacket
			f2s.getFastInQueues()[1].add(packet(17, 0, 3, i, then));
		q.add(packet(17, 0, 2, 0, then));
		q.add(packet(17, 0, 2, 1, then));
		legWERR.checkIn(0);
		assertEquals("X0", name(legWERR.getPacketFromNextDequeueTrafficClass()));
		Thread.sleep(110);
		assertNull(legWERR.getPacketFromNextDequeueTrafficClass()); // CoDel drops X1, the class's last packet
		assertTrue(legWERR.nothingHere());
		q.add(packet(17, 0, 2, 2, System.nanoTime()));
		legWERR.checkIn(0);
		assertEquals("X2", name(legWERR.getPacketFromNextDequeueTrafficClass()));
	}
}
