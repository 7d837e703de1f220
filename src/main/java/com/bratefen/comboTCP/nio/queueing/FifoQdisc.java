/*
 * Keeps a single FIFO queue that drops arriving packets at its tail once its weighted byte count
 * reaches a limit. Dropped events go back to the allocator, or to the dump list when drop dumping
 * is on. Each event weighs its max length plus the fixed per-packet overhead, added on enqueue and
 * subtracted on dequeue.
 */
package com.bratefen.comboTCP.nio.queueing;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.SelectingWorker;
import com.bratefen.comboTCP.nio.debug.PacketDump;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.util.ArrayDeque;

public class FifoQdisc implements Qdisc {
	private final ArrayDeque<ChunkDataEvent> fifo = new ArrayDeque<>();
	private int queuedBytes = 0;
	private int thisQueueMaxBytes;
	private final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;
	static AsyncLogger log4j = AsyncLogger.getRootLogger();

	public FifoQdisc(int thisQueueMaxBytes, ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) {
		super();
		this.thisQueueMaxBytes = thisQueueMaxBytes;
		this.chunkDataEventAllocator = chunkDataEventAllocator;
	}

	@Override
	public boolean isEmpty() {
		return fifo.isEmpty();
	}

	@Override
	public int getQueuedBytes() {
		return queuedBytes;
	}

	@Override
	public void add(ChunkDataEvent packet) {
		// The limit is checked before adding, so the queue can go over it by one packet: with a
		// limit of 1000 and 900 queued, a 500-weight packet is accepted (total 1400), and the next
		// arrival is dropped.
		if (queuedBytes >= thisQueueMaxBytes) {
			if (NioServer.isDebugEnabled)
				log4j.debug(
						"####################################### DROPPING PACKET ######################");
			SelectingWorker.incPacketsDropped();
			// With dumping on, the dropped event is kept on the dump list rather than released
			// back to the allocator.
			if (NioServer.debug_DUMPDROPS)
				PacketDump.addToDroppedList(packet);
			else
				chunkDataEventAllocator.release(packet);
			return;
		}
		if (NioServer.debug_DUMPDROPS)
			PacketDump.dumpListNow(packet.getPacketFace().getNanoTimeEnqueued(), chunkDataEventAllocator);
		fifo.add(packet);
		// each queued event is weighted with 384 bytes of overhead on top of its length
		queuedBytes += packet.getMaxLength() + ChunkDataEvent.PER_PACKET_MEM_OVERHEAD;
	}

	@Override
	public ChunkDataEvent remove() {
		// ArrayDeque.remove throws NoSuchElementException on an empty queue, so callers check
		// isEmpty first.
		ChunkDataEvent packet = fifo.remove();
		queuedBytes -= packet.getMaxLength() + ChunkDataEvent.PER_PACKET_MEM_OVERHEAD;
		return packet;
	}
}
