package com.bratefen.comboTCP.nio.packetHolders;

import com.bratefen.comboTCP.nio.SocketChannelContext;
import com.bratefen.softRefHolderPool.SoftRefHolder;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;

/**
 * ChunkDataEvent class holds all the pertinent info associated with a packet, including
 * 1) the explicit array for the bytes from the network
 * 2) SocketChannelContext
 * 3) seqNum
 * 
 * This class is made so that byte arrays can effectively be pooled. This helps to reduce stress on the garbage collector.
 * 
 * 
 */
public class ChunkDataEvent implements SoftRefHolder <com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent> {

	/**
	 * The bytes a queued packet is counted with on top of its length in the qdiscs.
	 */
	public static final int PER_PACKET_MEM_OVERHEAD=384;
	
	/**
	 * Created once here, so every getSoftRef call hands out the same reference object for this
	 * instance.
	 */
	private final SoftReference <ChunkDataEvent> thisRef;
	
	private final byte[] data;
	
	/**
	 * The byte array may be longer than needed, so we keep track of
	 * how much of it is actually used.
	 */
	private int dataLength;
	
	/**
	 * Both faces are views over this one byte array; a refurbish through either face sets
	 * dataLength, and the other face sees it.
	 */
	private final ChunkFace chunkFace;
	private final PacketFace packetFace;
	
	/**
	 * byteArrayLen fixes the capacity for this instance's whole lifetime; refurbishing only
	 * changes dataLength, never the array.
	 */
	public ChunkDataEvent (int byteArrayLen) {
		this.data = new byte[byteArrayLen];
		this.chunkFace=new ChunkFace (this);
		this.packetFace = new PacketFace(this);
		this.thisRef =new SoftReference <ChunkDataEvent> (this);
		
	}

	public void refurbishAsChunk (SocketChannelContext socketChannelContext, int seqNum, ChunkHeader chunkHeader) {
		chunkFace.refurbish(socketChannelContext, seqNum, chunkHeader);
	}
	
	public void refurbishAsPacket (long nanoTimeEnqueued, int dataLength, boolean lazily) {
		packetFace.refurbish(nanoTimeEnqueued, dataLength, lazily);
	}
	
	public void refurbishAsPacketCopyDetails (int compressedLen, long nanoTimeEnqueued) {
		packetFace.refurbishJustLength(compressedLen, nanoTimeEnqueued);
	}

	@Override
	public SoftReference<ChunkDataEvent> getSoftRef() {
		return thisRef;
	}

	public byte[] getData() {
		return data;
	}
	
	public int getDataLength () {
		return dataLength;
	}

	/**
	 * Capacity of the array, which may exceed the bytes actually in use (getDataLength).
	 */
	@Override
	public int getMaxLength() {
		return data.length;
	}

	public PacketFace getPacketFace() {
		return packetFace;
	}

	public ChunkFace getChunkFace() {
		return chunkFace;
	}

	/**
	 * Package-private so that only the faces in this package change the used length.
	 */
	void setDataLength (int length) {
		this.dataLength=length;
	}

	public ByteBuffer getByteBuffer() {
		return packetFace.getByteBuffer();
	}
	
	@Override
	public String toString () {
		return new StringBuilder("ChunkDataEvent with").append(" data.length=").append(data.length).append(
												", and actual dataLength=").append(dataLength).toString();
	}

}
