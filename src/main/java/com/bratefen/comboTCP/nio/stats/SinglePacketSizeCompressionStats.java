package com.bratefen.comboTCP.nio.stats;

import java.util.concurrent.atomic.LongAdder;

/**
 * Statistics about compressibility per size of packet
 */
public class SinglePacketSizeCompressionStats {
	
	/* **** ************************** ****
	 *            ATTRIBUTES             *
	 * **** ************************** ****/
	private int packetSize;
	
	/**
	 * LongAdder lets several threads submit without locking. sum() on the three adders is not one
	 * atomic snapshot while updates run.
	 */
	private final LongAdder compressiblePacketCount = new LongAdder();
	private final LongAdder uncompressiblePacketCount = new LongAdder();
	private final LongAdder compressedBytesAccumulator = new LongAdder();
	
	public static final String SAVEFILE = "/dev/shm/perSizeCompStats";
	public static final String PREVDAYSAVEFILE = "/dev/shm/perSizeCompStats_yesterday";
	public static final String RESTOREFILE = "/opt/log/compStats/todaypersize.txt";
	

	/* **** ************************** ****
	 *           CONSTRUCTOR              *
	 * **** ************************** ****/
	public SinglePacketSizeCompressionStats(int packetSize) {
		this.packetSize = packetSize;
	}
	
	
	public void submitUncompressible() {
		uncompressiblePacketCount.increment();
	}
	
	/**
	 * Bytes are accumulated only for compressible packets, so accumulator divided by compressible
	 * count gives the average compressed size.
	 */
	public void submitCompressible(long compressedSize) {
		compressiblePacketCount.increment();
		compressedBytesAccumulator.add(compressedSize);
	}
	
	
	public String getStatsString() {
		long compressiblePacketCountLong = compressiblePacketCount.sum();
		long uncompressiblePacketCountLong = uncompressiblePacketCount.sum();
		// Returns null for a size that has seen no packets, so callers must handle null.
		if (uncompressiblePacketCountLong == 0 && compressiblePacketCountLong == 0) {
			return null;
		}
		// Format is packetSize,compressible,uncompressible,compressedBytes, for example
		// "512,10,3,4096". This is the same order as the setInitialValues arguments.
		return new String(packetSize + "," + compressiblePacketCountLong + "," + 
				uncompressiblePacketCountLong + "," + compressedBytesAccumulator.sum());
	}


	/**
	 * This only makes sense if no packets have arrived in the meantime
	 */
	public void resetValues() {
		compressiblePacketCount.reset();
		uncompressiblePacketCount.reset();
		compressedBytesAccumulator.reset();
	}

	
	/**
	 * Add values instead of setting, because there might have already been some packets
	 * This only makes sense if this method is called first
	 * 
	 * @param cpc
	 * @param upc
	 * @param cdba
	 */
	public void setInitialValues(long cpc, long upc, long cdba) {
		// Adding keeps any packets counted before the restored values arrive.
		compressiblePacketCount.add(cpc);
		uncompressiblePacketCount.add(upc);
		compressedBytesAccumulator.add(cdba);
	}

}
