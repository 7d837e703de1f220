/*
 * Gives a ChunkDataEvent its chunk view: socket context, sequence number and a private ChunkHeader
 * copy, all set by refurbish, which also sets the parent's data length; applyECNmark edits the
 * parent's bytes in place.
 */
package com.bratefen.comboTCP.nio.packetHolders;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.SocketChannelContext;

/**
 * Chunk view of a ChunkDataEvent. Member data and methods correspond to CHUNK
 */
public class ChunkFace {

	static AsyncLogger log4j = AsyncLogger.getRootLogger();

	private final ChunkDataEvent parentDataEvent; 
	private SocketChannelContext socketChannelContext;
	private int seqNum;
	/**
	 * Owned copy filled by value, so the caller may reuse its own ChunkHeader once refurbish
	 * returns.
	 */
	private final ChunkHeader header;
	
	public ChunkFace (ChunkDataEvent parent) {
		this.header=new ChunkHeader ();
		this.parentDataEvent=parent;
	}
	
	public void refurbish (SocketChannelContext socketChannelContext, int seqNum, ChunkHeader chunkHeader) {
		
		this.socketChannelContext=socketChannelContext;
		this.seqNum=seqNum;
		this.header.copyDetailsFrom(chunkHeader);
		
		// Command chunks keep no payload bytes, so the data length is forced to zero whatever
		// length the header holds; otherwise the header length, e.g. 1400, becomes the data
		// length.
		if (header.isCommand()) {
			parentDataEvent.setDataLength(0);
		} else {
			parentDataEvent.setDataLength(header.getLength()); 
		}
		
	}

	public int getSeqNum() {
		return seqNum;
	}
	
	public ChunkHeader getChunkHeader() {
		return header;
	}
	
	public SocketChannelContext getSocketChannelContext() {
		return socketChannelContext;
	}
	

	public void trace () {
		// Logs only the unexpected case of an empty payload; chunks with data produce no output.
		if (parentDataEvent.getDataLength()==0) {
			log4j.trace(new StringBuilder ("WTF: ChunkDataEvent: socketChannelContext:").append(socketChannelContext.getLineSpecs().getName()).append(", seqNum=").append(seqNum).append(
									parentDataEvent.getData ()==null ? ", data==null" : new StringBuilder (", data.length=").append(parentDataEvent.getData ().length).toString()
						).append(", header.isCommand()=").append(header.isCommand()).append(", header.getLength()=").append(header.getLength()).toString());
		}
		
	}
	

	@Override
	public String toString () {
		return new StringBuilder ("ChunkFace with data.length=").append(
							parentDataEvent.getData().length).append(", actual dataLength=").append(parentDataEvent.getDataLength()).append(
							", socketChannelContext name=").append(socketChannelContext.getLineSpecs().getName()).append(", seqNum=").append(seqNum).append(
							", header.details: ").append(header.toString()).toString();
	}

	/**
	 * Apply ECN marking: sets the ECN bits in the IP header and
	 * recomputes the IP header checksum.
	 */
	public void applyECNmark() {
		byte[] data = parentDataEvent.getData();
		// Sets both ECN bits of the DiffServ byte, marking Congestion Experienced, and clears the
		// checksum field because the IP checksum is computed with that field zero.
		data[ PacketFaceAnalyzer.offsetsExcludingHeader.diffServPacketIndex] |= 0x03;
		data[ PacketFaceAnalyzer.offsetsExcludingHeader.ipChecksumPacketIndex1] = 0;
		data[ PacketFaceAnalyzer.offsetsExcludingHeader.ipChecksumPacketIndex2] = 0;
				
		// The low nibble at the header-length index counts 32-bit words, e.g. 5 words is 20 bytes,
		// the span the checksum covers.
		int ipLenWords = (data[ PacketFaceAnalyzer.offsetsExcludingHeader.ipHeaderLengthPacketIndex] & 0x0F);
		int ipLenBytes = ipLenWords*4;
		
		long checksum = PacketDataUtils.ipChecksum(data, PacketFaceAnalyzer.offsetsExcludingHeader.packetStartIndex, ipLenBytes);
		// The 16-bit checksum is stored high byte first.
		data[ PacketFaceAnalyzer.offsetsExcludingHeader.ipChecksumPacketIndex1] = (byte) (checksum>>8);
		data[ PacketFaceAnalyzer.offsetsExcludingHeader.ipChecksumPacketIndex2] = (byte)(checksum & 0xFF);
		
	}
	
	
}
