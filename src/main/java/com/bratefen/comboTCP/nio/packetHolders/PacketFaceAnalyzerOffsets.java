package com.bratefen.comboTCP.nio.packetHolders;

/**
 * Fixed IPv4 header field positions, all shifted by the number of bytes before the packet.
 */
public class PacketFaceAnalyzerOffsets {

	public final int packetStartIndex;
	public final int versionPacketIndex;
	public final int ipHeaderLengthPacketIndex;
	public final int diffServPacketIndex;
	public final int diffServPacketIndexPlusOne;
	public final int protocolPacketIndex;
	public final int protocolPacketIndexPlusOne;
	public final int ipChecksumPacketIndex1;
	public final int ipChecksumPacketIndex2;
	public final int srcIPPacketIndex;
	public final int dstIPPacketIndex;
	
	//offset is the number of bytes preceding the IP packet in the data array
	public PacketFaceAnalyzerOffsets(int offset) {
		this.packetStartIndex=0+offset;
		this.versionPacketIndex=this.packetStartIndex;
		// Version (upper nibble) and IHL (lower nibble) share the first byte.
		this.ipHeaderLengthPacketIndex=this.versionPacketIndex;
		this.diffServPacketIndex=1+offset; //an 8bit field, composed by a 6-bit DSCP and a 2-bit ECN field (for explicit/ECN notification)
		// The PlusOne values are the minimum length that includes the field.
		this.diffServPacketIndexPlusOne=this.diffServPacketIndex+1;
		this.protocolPacketIndex=9+offset;
		this.protocolPacketIndexPlusOne=this.protocolPacketIndex+1;
		this.ipChecksumPacketIndex1=10+offset;
		this.ipChecksumPacketIndex2=this.ipChecksumPacketIndex1+1;
		this.srcIPPacketIndex=12+offset;
		this.dstIPPacketIndex=16+offset;
	}
	
}
