/*
 * Common interface of the packet queues, with byte-counted add, remove and emptiness checks.
 */
package com.bratefen.comboTCP.nio.queueing;

import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;

public interface Qdisc {	
	public boolean isEmpty();
	public int getQueuedBytes();
	public void add(ChunkDataEvent packet);
	public ChunkDataEvent remove();
}
