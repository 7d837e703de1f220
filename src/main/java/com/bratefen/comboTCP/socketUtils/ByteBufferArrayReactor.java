package com.bratefen.comboTCP.socketUtils;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.nio.ByteBuffer;

/**
 * This class contains a backing array containing "readyToUse" ByteBuffers, and an equally
 * sized array containing the references to ChunkDataEvents referencing those ByteBuffers.
 * It handles writing and reading from those two arrays to (later) perform bulk gathering
 * writes, limiting either to all the stored bytes or to a given maximum amount of bytes.
 * 
 * The usage is: add(chunkDataEvent) to write byteBuffers into both arrays, markAllByteLength() or
 * markMaxByteLength(maxBytes) to mark the last element in the array that is to be used.
 * After the write operation has been performed, updateAndRestoreLimit() should be called.
 * 
 */
public class ByteBufferArrayReactor {
	private static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	/**
	 * Parallel arrays: slot i of each refers to the same element. Live elements are always in
	 * [readPosition, writePosition).
	 */
	private final ByteBuffer[] bbArray;
	private final ChunkDataEvent[] cdeArray;
	private int readPosition = 0;
	private int writePosition = 0;
	private final int capacity;
	/**
	 * Remembered by the mark methods so updateAndRestoreLimit() can undo the temporary limit.
	 */
	private int externallyLimitedIndex;
	private int externallyLimitedOriginalLimit;
	private final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;
	
	public ByteBufferArrayReactor (ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator, int capacity) {
		this.chunkDataEventAllocator = chunkDataEventAllocator;
		this.capacity = capacity;
		this.bbArray = new ByteBuffer[capacity];
		this.cdeArray = new ChunkDataEvent[capacity];
	}
	
	public void refurbish() {
		clear();
	}
	
	public void cleanUpAllData() {
		for(int i=readPosition ; i<writePosition ; i++) {
			// The packet may be referenced elsewhere, so the event goes back to the allocator only
			// when its count drops to zero.
			if( cdeArray[i].getPacketFace().decrRefs() <= 0 )
				chunkDataEventAllocator.release(cdeArray[i]);
			cdeArray[i] = null;
			bbArray[i] = null;
		}
				
		refurbish();
	}
	
	/**
	 *	Add a ByteBuffer and its referencing ChunkDataEvent
	 *  
	 * @param chunkDataEvent
	 * @return false if it couldn't be successfully added because the reactor is full
	 */
	public boolean add(ChunkDataEvent chunkDataEvent) {
		// Compaction frees room only if some front elements were already drained; otherwise the
		// reactor is genuinely full.
		if (writePosition >= capacity) {
			if(readPosition <= 0)
				return false;
			// Compact the array to discard drained ByteBuffers
			compact();
		}
		
		ByteBuffer byteBuffer = chunkDataEvent.getByteBuffer();
		// Each buffer is exposed from 0 up to its data length, whatever position/limit it had
		// before.
		byteBuffer.position(0);
		byteBuffer.limit(chunkDataEvent.getDataLength());

		bbArray[writePosition] = byteBuffer;
		cdeArray[writePosition] = chunkDataEvent;
		writePosition++;
		return true;
	}
	
	private void clear() {
		readPosition = 0;
		writePosition = 0;
	}
	
	private void compact() {
		int elementsToShift = writePosition - readPosition;
		// Copying forward from a higher index never overwrites an element still to be moved. Old
		// slots are nulled so drained references are not kept.
		for (int i = 0; i < elementsToShift; i++) {
			int oldPosition = readPosition + i;
			bbArray[i] = bbArray[oldPosition];
			cdeArray[i] = cdeArray[oldPosition];
			bbArray[oldPosition] = null;
			cdeArray[oldPosition] = null;
		}
		// e.g. readPosition 3, writePosition 8: five elements end up in slots 0..4 and
		// writePosition becomes 5.
		writePosition -= readPosition;
		readPosition = 0;
	}
	
	public int getElementOffset() {
		return readPosition;
	}
	
	private int getMaxElementLength() {
		return writePosition - readPosition;
	}
	
	/**
	 * Marks all the elements referenced by our ByteBufferArray
	 * to be used, without limiting any of them
	 * 
	 * @return number of elements to be used
	 * (which in this case is all of them)
	 */
	public int markAllByteLength() {
		if( writePosition <= 0 ) {
			log4j.fatal(new StringBuilder().append("BUG!:!: markAllByteLenght() called while writePosition=").append(writePosition)
					.append(" and readPosition=").append(readPosition).append(". This should probably never happen?")
					.append(" Or maybe we should be able to handle such a situation?").toString());
		}
		// The last live element is recorded so the later restore has a valid index, though its
		// limit is not changed here.
		externallyLimitedIndex = writePosition - 1;
		externallyLimitedOriginalLimit = bbArray[externallyLimitedIndex].limit();
		return getMaxElementLength();
	}
	
	/**
	 * Marks a limit on buffers so that no more than maxBytes in total are to be used
	 * 
	 * @param maxBytes
	 * @return number of elements to be used
	 */
	public int markMaxByteLength(int maxBytes) {
		int maxBytesAcc = maxBytes;
		for(int i=readPosition ; i<writePosition ; i++) {
			ByteBuffer currentByteBuffer = bbArray[i];
			int currentElementRemainingBytes = currentByteBuffer.remaining();
			// e.g. maxBytes 1000 with 600 and 700 remaining: the first fits (400 left), the second
			// is limited to position+400, and 2 is returned.
			if(maxBytesAcc - currentElementRemainingBytes < 0) {
				// Current byteBuffer doesn't fit in the remaining byte budget
				// so lets limit it to the bytes still allowed
				externallyLimitedIndex = i;
				externallyLimitedOriginalLimit = currentByteBuffer.limit();
				currentByteBuffer.limit(currentByteBuffer.position() + maxBytesAcc);
				// Count of elements starting at readPosition, including the limited one.
				return (1 + i - readPosition);
			} else {
				maxBytesAcc -= currentElementRemainingBytes;
			}
		}
		// Everything fits in the budget, so no buffer needs limiting.
		return markAllByteLength();
	}
	
	/**
	 * This method restores the limit modified by the mark() methods above
	 * and releases the fully consumed elements.
	 */
	public void updateAndRestoreLimit() {
		// Must come first: with the temporary limit still set, a partly written buffer would look
		// fully consumed and be released.
		bbArray[externallyLimitedIndex].limit(externallyLimitedOriginalLimit);
		for(int i=readPosition ; i<writePosition ; i++) {
			if(bbArray[i].hasRemaining()) {
				// The first buffer with bytes left becomes the new start; earlier ones were fully
				// written and released.
				readPosition = i;
				return;
			} else {
				// Clean up abandoned ByteBuffers
				if( cdeArray[i].getPacketFace().decrRefs() <= 0 )
					chunkDataEventAllocator.release(cdeArray[i]);
				cdeArray[i] = null;
				bbArray[i] = null;
			}
		}
		clear();
	}
	
	/**
	 * Get a reference to the managed ByteBuffer array (for use as vectorized IO)
	 */
	public ByteBuffer[] getByteBufferArray() {
		// The array holds null and stale slots. Callers should use getElementOffset() and the
		// count returned by a mark method as offset and length.
		return bbArray;
	}
	
	/**
	 * Get the remaining bytes in our ByteBuffer array
	 */
	public int remaining() {
		int bytesAcc = 0;
		for(int i=readPosition ; i<writePosition ; i++)
			bytesAcc += bbArray[i].remaining();
		return bytesAcc;
	}
	
	/**
	 * This method returns true if there are still
	 * unconsumed ByteBuffers in our backing array.
	 */
	public boolean hasRemaining() {
		if( readPosition < writePosition )
			return true;
		else
			return false;
	}
	
	/**
	 * Get the capacity of this ByteBuffer array reactor
	 */
	public int capacity() {
		return capacity;
	}
}
