/*
 * Packs and unpacks a four-byte chunk header: five flag bits and the top two length bits in the
 * first byte, the low sixteen length bits in the next two, and the flow id in the last. Instances
 * hold decoded or copied values, while the static encoders only write bytes.
 */
package com.bratefen.comboTCP.nio.packetHolders;

public class ChunkHeader {
	
	public static final int FIELD_LENGTH = 4;
	/**
	 * Eighteen bits of length: two in the first byte plus sixteen in the next two.
	 */
	public static final int MAX_LENGTH = (1 << 18) - 1;
	/**
	 * The flow id takes one byte, so 256 flows with ids 0 to 255.
	 */
	public static final int MAX_FLOWS = 1<<8;
	public static final int MAX_FLOWID=MAX_FLOWS-1;
	public static final int MAX_FLOWS_MINUS_ONE = MAX_FLOWS - 1;
	
	/**
	 * Shared by every call of the array-returning encode, so each call overwrites the bytes handed
	 * out by the call before.
	 */
	private static final byte[] value =new byte[4];
	
	private int flowId;
	private int length;
	private boolean needOrderedDelivery;
	private boolean hasBeenFECd;
	private boolean isCompressed;
	private boolean isCommand;
	private boolean receiverShouldMark;
	
	public int getFlowId() {
		return flowId;
	}

	public int getLength() {
		return length;
	}
	
	public boolean isNeedOrderedDelivery() {
		return needOrderedDelivery;
	}

	public boolean isHasBeenFECd() {
		return hasBeenFECd;
	}
	
	public boolean isCompressed() {
		return isCompressed;
	}
	
	public boolean isCommand () {
		return isCommand;
	}
	
	public boolean shouldReceiverMark() {
		return receiverShouldMark;
	}

	public static byte [] encode (int flowId, int length, boolean needOrderedDelivery,  boolean hasBeenFECd, boolean isCompressed, boolean isCommand, boolean receiverShouldMark) {

		// length >>> 16 lands below the flag bits; for a length within MAX_LENGTH it is at most 3
		// and stays in bits 0 and 1.
		value[0]=  (byte)(((needOrderedDelivery ? 1 : 0) 	<< 7) | 
				((hasBeenFECd 			 ? 1 : 0) 	<< 6) |
				((isCompressed			 ? 1 : 0) 	<< 5) |
				((isCommand				 ? 1 : 0) 	<< 4) |
				((receiverShouldMark	 ? 1 : 0)	<< 3) |
				(length >>> 16));
		
		value[1] = (byte) (length >>> 8);
		value[2] = (byte) length;
		// Only the low eight bits of flowId are kept.
		value[3]=(byte)flowId;
		
		return value;
	}
	
	public static void encode (byte [] destArray, int offset, int flowId, int length, boolean needOrderedDelivery, boolean hasBeenFECd, boolean isCompressed, boolean isCommand, boolean receiverShouldMark) {

		destArray[offset]= (byte)(((needOrderedDelivery ? 1 : 0) 	<< 7) | 
				((hasBeenFECd 			 ? 1 : 0) 	<< 6) |
				((isCompressed			 ? 1 : 0) 	<< 5) |
				((isCommand				 ? 1 : 0) 	<< 4) |
				((receiverShouldMark	 ? 1 : 0)	<< 3) |
				(length >>> 16));
		
		destArray[offset+1] = (byte) (length >>> 8);
		destArray[offset+2] = (byte) length;
		destArray[offset+3] = (byte)flowId;
	}
	
	public void decode (byte [] fieldArray, int offset) {	
		needOrderedDelivery = ((fieldArray[offset] & 0xFF) >> 7) > 0;
		hasBeenFECd         = (((fieldArray[offset] & 0xFF) >> 6) & 0x01) > 0;
		isCompressed 		= (((fieldArray[offset] & 0xFF) >> 5) & 0x01) > 0;
		isCommand			= (((fieldArray[offset] & 0xFF) >> 4) & 0x01) > 0;
		receiverShouldMark	= (((fieldArray[offset] & 0xFF) >> 3) & 0x01) > 0;
		// Example: bytes 0x91 0x02 0x03 0x07 decode to ordered delivery and command set, the other
		// flags clear, length 65536 + 0x0203 = 66051, and flowId 7.
		length 				= ((fieldArray[offset] & 0x03) << 16) + ((fieldArray[offset+1] & 0xFF) << 8) + (fieldArray[offset+2] & 0xFF);
		flowId = fieldArray[offset+3] & 0xFF;
	}
	
	public void copyDetailsFrom (ChunkHeader chunkHeader) {
		this.needOrderedDelivery 	= chunkHeader.needOrderedDelivery;
		this.hasBeenFECd 			= chunkHeader.hasBeenFECd;
		this.isCompressed 			= chunkHeader.isCompressed;
		this.isCommand 				= chunkHeader.isCommand;
		this.receiverShouldMark 	= chunkHeader.receiverShouldMark;
		this.length = chunkHeader.length;
		this.flowId = chunkHeader.flowId;
	}

	/**
	 * Lets a decompressor replace the header's length with the uncompressed size before the header
	 * is copied into a chunk.
	 */
	public void setLength(int uncompressedSize) {
		this.length = uncompressedSize;
	}
	
	public String toString () {
		return new StringBuilder ("flowId=").append(getFlowId()).append(", headerLength=").append(getLength()).append(", needOrderedDelivery=").append(isNeedOrderedDelivery()).append(
					", doFEC=").append(isHasBeenFECd()).append(", isCompressed=").append(isCompressed()).append(", isCommand=").
					append(isCommand()).append(", isECNMarkApplied=").append(shouldReceiverMark()).toString();
	}
	
}
