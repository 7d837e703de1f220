/*
 * Supplies the pool with new ChunkDataEvent instances, each backed by a fresh byte array of the
 * requested size.
 */
package com.bratefen.comboTCP.nio.packetHolders;

import com.bratefen.softRefHolderPool.SoftRefHolderFactory;

public class ChunkDataEventFactory implements SoftRefHolderFactory <com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent> {

	@Override
	public ChunkDataEvent createNewInstance(int size) {
		return new ChunkDataEvent (size);
	}

}
