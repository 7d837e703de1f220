/*
 * Wraps one packet stored in a parent ChunkDataEvent's array and caches what is learned about it:
 * traffic class, FEC need, ordered-delivery need, ECN markability, flow id and hash inputs, all
 * computed by the static PacketFaceAnalyzer. Analysis runs either eagerly on a caller's array with
 * offset 0, or lazily on the parent's own array, where 8 bytes precede the IP packet. refurbish
 * clears this state for reuse and sets the holder count to 1. setRefs, incRefs and decrRefs track
 * sharing, which in turn decides which ByteBuffer getByteBuffer hands out.
 */
package com.bratefen.comboTCP.nio.packetHolders;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**	PacketFace objects represent data packets/chunks held by a parent ChunkDataEvent.
*	They are recycled, keeping the array reference of the parent's data.
*	
*	Reference counting is used so that a PacketFace shared by several holders is only recycled
*	once no holder references it any more.
*	
*	Some packet analysis may be done lazily, on request, instead of eagerly.
*/
public class PacketFace {
	
	private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	private final byte[] data; // data array of the parent ChunkDataEvent
	private final AtomicInteger refsCount = new AtomicInteger();	 // How many holders currently reference this PacketFace object
	
	/**
	 * Bytes 0-12 get protocol, source and destination IPs and ports (zeros when absent), byte 13
	 * is zeroed and byte 14 holds the traffic class.
	 */
	private final byte[] hashPrepareArray = new byte[15]; // flow tuple and traffic class, hashed to produce the flowId
	/**
	 * The shown analyzer writes only bytes 0-3 (destination IP, or zeros for a short packet).
	 */
	private final byte[] hostHashPrepareArray = new byte[6]; // to hold the destination IP of packet

	private final ChunkDataEvent parentDataEvent; // Links this PacketFace object to its parent ChunkDataEvent
	private long nanoTimeEnqueued;
	
	
	private int trafficClass = 0;
	private boolean mustFEC = false;
	private boolean isECNmarkable = false;
	private boolean packetNeedsOrderedDelivery = true;
	private int flowId = -1;
	private boolean hashPrepareArrayPrepared = false;
	private boolean hostHashPrepareArrayPrepared = false;
	private boolean isTCPPacket = false;
	private boolean isTCPPacketSet = false;
	
	
	private boolean lazilyAnalyzed = true; // flag denoting packet not yet analyzed eagerly
	private boolean ecnMarkApplied = false;
	private boolean isMultiplicated = false;
	private boolean isDuplicated = false;
	/**
	 * For a duplicated packet, records whether the first buffer has already been handed out.
	 */
	private AtomicBoolean isUsedOnce = new AtomicBoolean(false);
	/**
	 * Both buffers wrap the same array, so two holders of a duplicated packet get separate
	 * position and limit over shared bytes.
	 */
	private final ByteBuffer byteBuffer;
	private final ByteBuffer byteBuffer2;
	
	public PacketFace (ChunkDataEvent parent) {
		this.parentDataEvent=parent;
		this.data=parentDataEvent.getData();
		this.byteBuffer =  ByteBuffer.wrap(data);
		this.byteBuffer2 =  ByteBuffer.wrap(data);
	}
	
	
	/**
	 * Clearing the prepared flags and setting flowId to -1 makes the next determine calls
	 * recompute from the new contents instead of returning the previous packet's cached values.
	 */
	public void refurbish (long nanoTimeEnqueued, int dataLength, boolean lazily) { // resets Variables and sets the given dataLength
		refsCount.set (1);		//a freshly refurbished packet has a single holder
		this.nanoTimeEnqueued=nanoTimeEnqueued;
		parentDataEvent.setDataLength(dataLength);
		this.lazilyAnalyzed = lazily;
		this.ecnMarkApplied=false;
		this.trafficClass=0;
		this.isTCPPacket=false;
		this.isTCPPacketSet=false;
		this.mustFEC=false;
		this.isECNmarkable=false;
		this.packetNeedsOrderedDelivery=true;
		this.flowId=-1;
		this.hashPrepareArrayPrepared=false;
		this.hostHashPrepareArrayPrepared=false;
		resetMultiFlags();
	}
	
	/**
	 * Only the length, time, holder count and sharing flags are reset; traffic class, flow id,
	 * hash arrays and ECN state keep the values from before.
	 */
	public void refurbishJustLength  (int compressedLen, long nanoTimeEnqueued) {
		refsCount.set (1);		//a freshly refurbished packet has a single holder
		parentDataEvent.setDataLength(compressedLen);
		this.nanoTimeEnqueued=nanoTimeEnqueued;
		resetMultiFlags();
	}
	
	/**
	 * isDuplicated and isUsedOnce are cleared only inside the isMultiplicated branch; incRefs
	 * always sets both flags, so a duplicated packet is always also multiplicated.
	 */
	private void resetMultiFlags() {
		if (this.isMultiplicated) {
			this.isMultiplicated=false;
			if (this.isDuplicated) {
				this.isDuplicated=false;
				this.isUsedOnce.set(false);
			}
		}
	}
	
	/**	Analyzes the given data right away, using offsets that exclude the header.
	 */
	public void eagerlyAnalyze(byte[] dataArray, int datalen) {
		lazilyAnalyzed = false;
	    // Traffic class must come first: determineMustFEC reads it, and determineFlowId stores it
	    // in byte 14 of the hash array.
	    determineTrafficClass(dataArray, datalen, PacketFaceAnalyzer.offsetsExcludingHeader);
	    determineMustFEC();
	    determineOrderedDeliveryNeed(dataArray, datalen, PacketFaceAnalyzer.offsetsExcludingHeader);
	    determineECNmarkable(dataArray, datalen, PacketFaceAnalyzer.offsetsExcludingHeader);
	    determineFlowId(dataArray, datalen, PacketFaceAnalyzer.offsetsExcludingHeader);
	    determineHostHashPrepareArray(dataArray, datalen, PacketFaceAnalyzer.offsetsExcludingHeader);       
	}
	
	/** Determine the traffic class from the upper 3 bits of the DiffServ field
	 * (shifted right 5 places), reduced by the number of unused classes.
	 */
	public void determineTrafficClass() {
		// The public lazy variants read this.data at the current parent length, with offsets
		// shifted by the 8 bytes ahead of the IP packet.
		determineTrafficClass(this.data, parentDataEvent.getDataLength(), PacketFaceAnalyzer.offsetsIncludingHeader);
	}
	
	private void determineTrafficClass(byte[] dataArray, int datalen, PacketFaceAnalyzerOffsets packetOffsets) {
		this.trafficClass=PacketFaceAnalyzer.determineTrafficClass(dataArray, datalen, packetOffsets);
	}
	
	private void determineIfTCPPacket(byte[] dataArray, int datalen, PacketFaceAnalyzerOffsets packetOffsets) {
		this.isTCPPacket=PacketFaceAnalyzer.isTCPpacket(dataArray, datalen, packetOffsets);
		// Caches the TCP check so the ordering and ECN analyses test the packet only once per
		// refurbish.
		this.isTCPPacketSet=true;
	}
	
	public void determineOrderedDeliveryNeed() {
		determineOrderedDeliveryNeed(this.data, parentDataEvent.getDataLength(), PacketFaceAnalyzer.offsetsIncludingHeader);
	}
	
	private void determineOrderedDeliveryNeed(byte[] dataArray, int datalen, PacketFaceAnalyzerOffsets packetOffsets) {
		if (! isTCPPacketSet) {
			determineIfTCPPacket(dataArray, datalen, packetOffsets);
		}
		// When this switch is off the flag keeps its value, which refurbish sets to true; when on,
		// TCP packets are exempt from ordering and all others need it.
		if (NioServer.SELECTIVELY_PRESERVE_ORDERING) {
			this.packetNeedsOrderedDelivery= ! this.isTCPPacket;
		}
	}
	
	public void determineMustFEC() {		
			// Class 0 never needs FEC, and the check runs before the array index. The flag is only
			// ever set to true here; refurbish clears it.
			if (this.trafficClass>0 && NioServer.classFEC[this.trafficClass]) {
				this.mustFEC=true;
			}
	}
	
	public void setECNMark() {
		// Markability has to be determined first; otherwise the flag is still false from refurbish
		// and the mark is refused with an error log.
		if (! this.isECNmarkable){
			log4j.error("Attempted To Mark an unmarkable packet!!!");
			return;
		}
		
		this.ecnMarkApplied=true;	
	}
	
	public void determineECNmarkable() {
		determineECNmarkable(this.data, parentDataEvent.getDataLength(), PacketFaceAnalyzer.offsetsIncludingHeader);
	}
	
	private void determineECNmarkable(byte[] dataArray, int datalen, PacketFaceAnalyzerOffsets packetOffsets) {
		
		// With ECN off, or for a non-TCP packet, isECNmarkable stays false.
		if (NioServer.USE_ECN) {
			if (!this.isTCPPacketSet) {
				determineIfTCPPacket(dataArray, datalen, packetOffsets);
			}
			if (this.isTCPPacket) {
				this.isECNmarkable=PacketFaceAnalyzer.isECNmarkable(dataArray, datalen, packetOffsets);
			}
		}
	}
	
	public void determineFlowId() {
		determineFlowId(this.data, parentDataEvent.getDataLength(), PacketFaceAnalyzer.offsetsIncludingHeader);
	}	
	
	/** 
	 * Generate flowID by hashing the flow tuple (protocol, IPs, ports) together with the trafficClass.
	 * The less-significant 8 bits of the absolute hashCode are kept.
	 */
	private void determineFlowId(byte[] dataArray, int datalen, PacketFaceAnalyzerOffsets packetOffsets) {
		// A negative flowId means not yet computed, so repeated calls reuse the cached id.
		if (this.flowId<0) {
			determineHashPrepareArray(dataArray, datalen, packetOffsets);
			hashPrepareArray[13]=(byte) 0;
			// Adding the class makes the same flow tuple in different traffic classes hash to
			// different flow ids.
			hashPrepareArray[14]=(byte) this.trafficClass;
			int fullhash=Arrays.hashCode(hashPrepareArray);
			// With a mask of 255, a hash of -1000 gives abs 1000 (0x3E8), and 0x3E8 & 0xFF gives
			// flow id 232.
			flowId=Math.abs(fullhash) & ChunkHeader.MAX_FLOWS_MINUS_ONE;
		}
	}
	
	public void determineHashPrepareArray() {
		determineHashPrepareArray(this.data, parentDataEvent.getDataLength(), PacketFaceAnalyzer.offsetsIncludingHeader);
	}
	
	private void determineHashPrepareArray(byte[] dataArray, int datalen, PacketFaceAnalyzerOffsets packetOffsets) {
		if (!hashPrepareArrayPrepared) {
			PacketFaceAnalyzer.setHashPrepareArray(dataArray, datalen, this.hashPrepareArray, packetOffsets);
			hashPrepareArrayPrepared = true;
		}
	}
		
	public void determineHostHashPrepareArray() {
		determineHostHashPrepareArray(this.data, parentDataEvent.getDataLength(), PacketFaceAnalyzer.offsetsIncludingHeader);
	}
		
	private void determineHostHashPrepareArray(byte[] dataArray, int datalen, PacketFaceAnalyzerOffsets packetOffsets) {
		if (!hostHashPrepareArrayPrepared) {
			PacketFaceAnalyzer.setHostHashPrepareArray(dataArray, datalen, this.hostHashPrepareArray, packetOffsets);
			hostHashPrepareArrayPrepared = true;
		}
	}
	
	public int getDataLength (){
		return parentDataEvent.getDataLength();
	}
	
	public boolean doesPacketNeedOrderedDelivery(){
		return packetNeedsOrderedDelivery;
	}
	
	/**
	 * Boxes the primitive time into a Long.
	 */
	public Long getNanoTimeEnqueued(){
		return this.nanoTimeEnqueued;
	}
	 
	public boolean isLazilyAnalysed(){
		return this.lazilyAnalyzed;
	}
	
	public int getTrafficClass(){
		return this.trafficClass;
	}
	
	public boolean doFEC(){
		return this.mustFEC;
	}
	
	public boolean isECNmarkable() {
		return this.isECNmarkable;
	}
	
	public int getFlowId(){
		return flowId;
	}
	
	public byte[] getHashPrepareArray() {
		return hashPrepareArray;
	}
	
	public byte[] getHostHashPrepareArray() {
		return hostHashPrepareArray;
	}
	
	public boolean isECNMarkApplied(){
		return this.ecnMarkApplied;
	}
	
	/**
	 * Marks the packet multiplicated but not duplicated, so each getByteBuffer call wraps a fresh
	 * buffer for its holder.
	 */
	public void setRefs(int totalRefs){
		refsCount.set(totalRefs);
		this.isMultiplicated=true;
	}
	
	/**
	 * Returns the count left after this release, so the caller can tell whether any holder
	 * remains.
	 */
	public int decrRefs(){
		return refsCount.decrementAndGet();
	}
	
	public void incRefs(){
		refsCount.incrementAndGet();
		// A duplicated packet has exactly two buffers to share, chosen in getByteBuffer through
		// isUsedOnce.
		this.isDuplicated=true;
		this.isMultiplicated=true;
	}
	
	public ByteBuffer getByteBuffer(){
		// Not shared: always byteBuffer. Duplicated: the first call gets byteBuffer and every
		// later call gets byteBuffer2, since getAndSet flips isUsedOnce only once. Multiplicated
		// only: a new wrap per call.
		if (this.isMultiplicated) {
			if (this.isDuplicated) {
				boolean oldValue=isUsedOnce.getAndSet(true);
				if (oldValue) {
					return byteBuffer2;
				}
				else {
					return byteBuffer;
				}
			}
			else {
				return ByteBuffer.wrap(this.data);
			}
		}
		else { //not multiplicated
			return byteBuffer;
		}
	}
	
	@Override
	public String toString(){	
		return new String(
				new StringBuilder("PacketFace with data.length=").append(data.length).append(", ")
				.append("actual dataLength=").append(parentDataEvent.getDataLength()).append(", ")
				.append("nanoTimeEnqueued=").append(nanoTimeEnqueued).append(", ")
				.append("refsCount=").append(refsCount.get()).append(", ")
				.append("trafficClass=").append(trafficClass).append(", ")
				.append("mustFEC=").append(mustFEC).append(", ")
				.append("isECNmarkable=").append(isECNmarkable).append(", ")
				.append("packetNeedsOrderedDelivery=").append(packetNeedsOrderedDelivery).append(", ")				
				.append("flowId=").append(flowId).append(", ")
				.append("hashPrepareArray=").append(hashPrepareArray).append(", ")
				.append("hashPrepareArrayPrepared=").append(hashPrepareArrayPrepared).append(", ")
				.append("hostHashPrepareArray=").append(hostHashPrepareArray).append(", ")
				.append("hostHashPrepareArrayPrepared=").append(hostHashPrepareArrayPrepared).append(", ")
				.append("isTCPPacket=").append(isTCPPacket).append(", ")
				.append("isTCPPacketSet=").append(isTCPPacketSet).append(", ")
				.append("lazilyAnalyzed=").append(lazilyAnalyzed).append(", ")
				.append("ecnMarkApplied=").append(ecnMarkApplied)
				.toString()
				);
	}
}
