/*
 * Hands out selecting workers under a shared static counter: the first call after start or reset
 * returns PrimarySelectingWorker.getInstance, and each later call builds a new SelectingWorker
 * with the next id, 1, 2 and so on.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.io.IOException;

public class SelectingThreadFactory {
	
	private static int nextSelectingThreadId = 0;
	
	
	/**
	 * A new start of the service begins again with the primary worker.
	 */
	static synchronized void resetSelectingThreadIds() {
		nextSelectingThreadId = 0;
	}

	public static synchronized SelectingWorker createSelectingThread(
			SelectorDirector director,
			 final S2FBekhoWorker s2FWorker, final F2SBekhoWorker f2SWorker,
			final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) throws IOException {
		
		
		if (nextSelectingThreadId == 0) {
		
			nextSelectingThreadId++;
			return PrimarySelectingWorker.getInstance(director, s2FWorker, f2SWorker, chunkDataEventAllocator);
			
		}
		
		// The id is taken before the increment, so the first non-primary worker gets id 1.
		int newSelectingThreadId = nextSelectingThreadId;
		
		nextSelectingThreadId++;
		
		return new SelectingWorker(director, s2FWorker, f2SWorker, chunkDataEventAllocator, newSelectingThreadId);

		
	}
	
	

}
