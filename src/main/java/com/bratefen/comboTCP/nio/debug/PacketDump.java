/*
 * Collects dropped packets in a static list and writes them all to a new pcap file once no packet
 * has been added for longer than DUMP_INTERVAL_NS. Each written packet is given back to the
 * allocator.
 */
package com.bratefen.comboTCP.nio.debug;

import com.bratefen.comboTCP.nio.IntegerByteArrayConverter;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

import com.bratefen.commonUtils.BinToHexToBin;

public class PacketDump {

	private static final long DUMP_INTERVAL_NS = 705032704;

	private static ArrayDeque<ChunkDataEvent> packetList = new ArrayDeque<ChunkDataEvent>();

	private static Long latestAdditionns = null;

	public static final int PCAP_PACKET_HEADER_LEN = 16;

	public static void addToDroppedList(final ChunkDataEvent packet) {
		packetList.add(packet);
		// Only the newest enqueue time is kept; dumpListNow measures the quiet period from it.
		latestAdditionns = packet.getPacketFace().getNanoTimeEnqueued();
	}

	public static void dumpListNow(final long nowns, final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator){
		if(packetList.isEmpty()){
			return;
		}
		// Both times come from the same nanosecond clock, so the difference is an elapsed time in
		// ns.
		if(latestAdditionns != null && (nowns - latestAdditionns > DUMP_INTERVAL_NS)){
			//force flush:
			dumpPackets("/root/treloProxy-" + System.currentTimeMillis() + ".pcap", chunkDataEventAllocator);
		}
	}

	private static final byte[] globalHeader = BinToHexToBin
			.hexToBytes("d4c3b2a1020004000000000000000000ffff000065000000");

	private static final byte[] packetheader = new byte[PCAP_PACKET_HEADER_LEN];

	private static void dumpPackets(String filename, final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator){
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filename);
			out.write(globalHeader);
			while(!packetList.isEmpty()){
				final ChunkDataEvent packet = packetList.poll();
				final long timestampns = packet.getPacketFace().getNanoTimeEnqueued();
				// For example, 3,500,000,000 ns gives 3 s and 500000 µs for the record's seconds
				// and microseconds fields.
				final int nowsec = (int) (timestampns / 1000000000);
				final int nowusec = (int)((timestampns % 1000000000) / 1000);
                IntegerByteArrayConverter.intToByteArray(packetheader, 0, nowsec);
                IntegerByteArrayConverter.intToByteArray(packetheader, 4, nowusec);
                /*
                 * the first 8 bytes of the chunk data are skipped and not
                 * written to the dump:
                 */
                final int length = packet.getDataLength() - NioServer.ENCAPS_OVERHEAD;
                // The captured length and the original length are written the same, since the
                // whole trimmed payload is stored.
                IntegerByteArrayConverter.intToByteArray(packetheader, 8, length);
                IntegerByteArrayConverter.intToByteArray(packetheader, 12, length);
                out.write(packetheader);
                out.write(packet.getData(), NioServer.ENCAPS_OVERHEAD, length);
                // After release the packet belongs to the allocator again; if a write fails, the
                // packets not yet polled stay in the list for a later dump.
                chunkDataEventAllocator.release(packet);
			}
			
		} catch (IOException ioex) {
			System.err.println("Could not write to " + filename + ".");
			ioex.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	
}
