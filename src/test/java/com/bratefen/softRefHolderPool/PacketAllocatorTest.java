/*
 * Builds the default allocator and two pooled ones whose bins come from
 * Shift7BitsRightReusableObjectBins over a ConcurrentLinkedQueue or a synchronized ArrayDeque
 * stack, all from one ChunkDataEventFactory. The first test asks each allocator for every size in
 * SIZES. The default one must give a holder of exactly that length and a pooled one a holder at
 * least that long. After release, the next request of that size on a pooled allocator must return
 * the same object. The second test checks which bin size each length lands in.
 */
package com.bratefen.softRefHolderPool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xerial.snappy.Snappy;

import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEventFactory;

/**
 * The allocators NioServer builds for PACKET_ALLOCATOR DEFAULT, CLQ and SYNCAD, built as it does.
 */
public class PacketAllocatorTest {

	// NioServer.GLOBALMAXPACKETLEN with compression and OVPNMTU 1500
	private static final int MAXLEN = Snappy.maxCompressedLength(1500) + 8;
	/**
	 * These are lengths on both sides of each bin edge (12, 128 and 256), plus the largest packet
	 * length.
	 */
	private static final int[] SIZES = {1, 12, 13, 128, 129, 256, 257, MAXLEN};

	private static ReusableObjectAllocator<ChunkDataEvent> pooled(FixedSizeReusableObjectAllocatorFactory<ChunkDataEvent> fsroaf) {
		return new PooledReusableObjectAllocator<ChunkDataEvent>(new Shift7BitsRightReusableObjectBins<>(MAXLEN, fsroaf));
	}

	@Test
	public void allocatorsHandOutLargeEnoughHoldersAndPooledOnesReuseThem() {
		ChunkDataEventFactory factory = new ChunkDataEventFactory();
		ReusableObjectAllocator<ChunkDataEvent> def = new DefaultReusableObjectAllocator<ChunkDataEvent>(factory);
		List<ReusableObjectAllocator<ChunkDataEvent>> pooled = Arrays.asList(
				pooled(new ConcurrentLinkedQueueReusableObjectAllocator.Factory<ChunkDataEvent>(factory)),
				pooled(new SyncArrayDequeStackReusableObjectAllocator.Factory<ChunkDataEvent>(factory)));
		for (int size : SIZES) {
			assertEquals(size, def.allocate(size).getMaxLength());
			for (ReusableObjectAllocator<ChunkDataEvent> roal : pooled) {
				ChunkDataEvent first = roal.allocate(size);
				assertTrue(first.getMaxLength() >= size, roal.getName() + " " + size);
				roal.release(first);
				// assertSame proves reuse: the released holder was pooled in the bin for that size
				// and handed out again.
				assertSame(first, roal.allocate(size), roal.getName() + " " + size);
			}
		}
	}

	@Test
	public void shift7BitsBinsMapLengthsToBinsAtTheEdges() {
		ReusableObjectBinStrategy<ChunkDataEvent> bins = new Shift7BitsRightReusableObjectBins<>(MAXLEN,
				new ConcurrentLinkedQueueReusableObjectAllocator.Factory<ChunkDataEvent>(new ChunkDataEventFactory()));
		int[][] sizeToBin = {{1, 12}, {12, 12}, {13, 128}, {128, 128}, {129, 256}, {256, 256}, {257, 384},
				{MAXLEN, (MAXLEN + 127) / 128 * 128}};
		for (int[] sb : sizeToBin)
			assertEquals(sb[1], bins.getPool(sb[0]).getFixedSize(), "size " + sb[0]);
	}
}
