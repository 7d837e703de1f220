/*
 * Buffers packets in 128 inner fair-queueing CoDel queues, each chosen by a salted hash of the
 * packet's host, and serves those queues by byte-based round robin with surplus counting. add()
 * hashes the packet, drops from the queue holding the most bytes while the byte cap is reached,
 * then appends the packet and registers its queue as active. remove() repeats tryToRemove(), which
 * picks the queue to serve and its byte allowance, while doTheDequeueThing() takes one packet and
 * resyncs the per-queue and total byte counters. The curLoop* fields carry the queue in service
 * and its allowance across calls.
 */
package com.bratefen.comboTCP.nio.queueing;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.F2SBekhoWorker;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.PacketFace;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

public class HostNestedFq_CoDelQdisc implements Qdisc {
	// per-host fair queueing: every host queue is itself an Fq_CoDelQdisc,
	// served round robin with surplus counting
	
	private static final int HOST_SFQ_QUEUES = 128;
	/**
	 * The mask acts as a modulo only because 128 is a power of two, e.g. 300 & 127 = 44.
	 */
	private static final int HOST_SFQ_QUEUES_MINUS_ONE = HOST_SFQ_QUEUES - 1;
    private final Fq_CoDelQdisc[] sfqs;
	/**
	 * Bytes a queue sent beyond its allowance in its last turn; they are subtracted from its next
	 * allowance.
	 */
	private final int[] sfqsSurplusCount;
	private int roundRobinVisitCount = 0;
	/**
	 * The largest surplus of the last finished round sets this round's base allowance, while
	 * currentMaxSC collects the round in progress.
	 */
	private int previousMaxSC = 0;
	private int currentMaxSC = 0;
	/**
	 * The queue in service is taken off activeList but still counted in sizeOfActiveList until it
	 * empties, so the count can exceed activeList.size() by one.
	 */
	private final ArrayDeque<Integer> activeList;
	private int sizeOfActiveList;
	private final boolean[] existsInActiveList;
	private final int[] sfqsBytes;
	private int totalQueuedBytes;

	private int thisQueueMaxBytes;

	private final F2SBekhoWorker f2SBekho;
	private final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;

	private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	public HostNestedFq_CoDelQdisc(int thisQueueMaxBytes,
			F2SBekhoWorker f2SBekho, ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) {
		sfqs = new Fq_CoDelQdisc[HOST_SFQ_QUEUES];
		sfqsSurplusCount = new int[HOST_SFQ_QUEUES];
		activeList = new ArrayDeque<Integer>();
		sizeOfActiveList = 0;
		existsInActiveList = new boolean[HOST_SFQ_QUEUES];
	    sfqsBytes = new int[HOST_SFQ_QUEUES];
	    totalQueuedBytes = 0;
		this.f2SBekho = f2SBekho;
		this.thisQueueMaxBytes = thisQueueMaxBytes;
		this.chunkDataEventAllocator = chunkDataEventAllocator;
		for (int i = 0; i < HOST_SFQ_QUEUES; i++) {
			sfqs[i] = new Fq_CoDelQdisc(thisQueueMaxBytes, f2SBekho, chunkDataEventAllocator);
			sfqsSurplusCount[i] = 0;
			existsInActiveList[i] = false;
		    sfqsBytes[i] = 0;
		}
	}

    
	public boolean isEmpty() {
		if (totalQueuedBytes <= 0) {
			return true;
		}
		return false;
    }

	public int getQueuedBytes() {
		return totalQueuedBytes;
	}

	// maps the packet's host to one of the host queues, mixed with a salt
	public static int getHostHashValue(ChunkDataEvent packet) {
		
		 int hashValue = 0;
		
		 PacketFace packetFace = packet.getPacketFace();
		 
		 if (packetFace.isLazilyAnalysed()) {		 
			packetFace.determineHostHashPrepareArray();
		 }
		 		 
		 byte[] hostHashInputArray = packetFace.getHostHashPrepareArray();
		 
		 // The salt fills the tail of the host array after the unsalted host bytes, so the hash
		 // covers both.
		 System.arraycopy(NioServer.salt, 0, hostHashInputArray, NioServer.QDISC_SALTLESS_HOST_HASH_LENGTH, NioServer.QDISC_SALT_LENGTH);
		 
         int fullhash = Arrays.hashCode(hostHashInputArray);
                 
		 // Math.abs(Integer.MIN_VALUE) stays negative, but the mask still gives 0..127, here 0.
		 hashValue = Math.abs(fullhash) & HOST_SFQ_QUEUES_MINUS_ONE;
		 
		return hashValue;
	}
	
	@Override
	public void add(ChunkDataEvent packet) {
		int hashValue = getHostHashValue(packet);
		int internalHashValue = -1;
		
		// Each pass drops from the largest queue until the total falls below the cap.
		while (totalQueuedBytes >= thisQueueMaxBytes) {
			
			// drop from the longest queue (LQD)
		    int maxIndex = -1;
			int maxValue = -1;
			
			Iterator<Integer> actit = activeList.iterator();
			while (actit.hasNext()) {
				int i = actit.next();
				if (sfqsBytes[i] > maxValue) {
					maxValue = sfqsBytes[i];
					maxIndex = i;
				}
			}
			
			// The queue in service is not in activeList, so it is checked separately.
			if (curLoopNextSFQRRIndex >= 0 && sfqsBytes[curLoopNextSFQRRIndex] > maxValue) {
				maxValue = sfqsBytes[curLoopNextSFQRRIndex];
				maxIndex = curLoopNextSFQRRIndex;
			}
			
			// When the arriving packet's own queue is the largest, a true result from the inner
			// drop releases the new packet and returns without queueing it.
			if (maxIndex == hashValue) {
				//got to drop from this one instead
				internalHashValue = Fq_CoDelQdisc.getHashValue(packet);
				int startQueuedBytes = sfqs[hashValue].getQueuedBytes();
				if (sfqs[hashValue].dropPacketFromMaxQueue(internalHashValue)) {
					if (NioServer.isDebugEnabled) {
						log4j.debug("####################################### FULL BEKHOBUFFER DROPPING PACKET ######################");
					}
					chunkDataEventAllocator.release(packet);
					return;
				}
				sfqsBytes[hashValue] = sfqs[hashValue].getQueuedBytes();
				// Bytes are measured before and after, so the totals stay right however much the
				// inner drop freed.
				totalQueuedBytes -= (startQueuedBytes - sfqsBytes[hashValue]);
			} else {
				if (NioServer.isDebugEnabled) {
					log4j.debug("####################################### FULL BEKHOBUFFER DROPPING PACKET --- HNFQ OTHER TAILDROP ######################");
				}
				int startQueuedBytes = sfqs[maxIndex].getQueuedBytes();
				sfqs[maxIndex].dropPacketFromMaxQueue(-1);
				sfqsBytes[maxIndex] = sfqs[maxIndex].getQueuedBytes();
				totalQueuedBytes -= (startQueuedBytes - sfqsBytes[maxIndex]);
			}
			
			
			
		}
		
		
		if (existsInActiveList[hashValue] == false) {
			activeList.addLast(hashValue);
			sizeOfActiveList++;
			sfqsSurplusCount[hashValue] = 0;
			existsInActiveList[hashValue] = true;
		}
	
		// The same size is counted as sent in doTheDequeueThing, so charges and allowances match.
		int dataLength = packet.getMaxLength() + ChunkDataEvent.PER_PACKET_MEM_OVERHEAD;

		// The inner hash is computed only on the drop path, and is passed on so the inner queue
		// need not hash again.
		if (internalHashValue >= 0) {
			sfqs[hashValue].addNoGlobalIncrease(packet, internalHashValue);
		} else {
			sfqs[hashValue].addNoGlobalIncrease(packet);
		}
		
		
		sfqsBytes[hashValue] += dataLength;
		totalQueuedBytes += dataLength;
		f2SBekho.increaseGlobalBekhoQueueSize(dataLength);
	}
	
	
	private int curLoopNextSFQRRIndex = -1;
	private int curLoopAllowance = 0;
	private int curLoopSent = 0;
	
	
	@Override
	public ChunkDataEvent remove() {
		ChunkDataEvent packet = null;
		
		do {
			packet = tryToRemove();
		} while (packet == null && sizeOfActiveList > 0);
		return packet;
		
	}
	
	public ChunkDataEvent tryToRemove() {
		// retrieve packet from proper queue
		
		if (curLoopNextSFQRRIndex >= 0) {
			if ((curLoopSent < curLoopAllowance) && !sfqs[curLoopNextSFQRRIndex].isEmpty()) {
				return doTheDequeueThing();
			}
			
			// For example, allowance 1500 and sent 2900 leave a surplus of 1400.
			sfqsSurplusCount[ curLoopNextSFQRRIndex ] = curLoopSent - curLoopAllowance;
			
			if (sfqsSurplusCount[ curLoopNextSFQRRIndex ] > currentMaxSC) {
				currentMaxSC = sfqsSurplusCount[ curLoopNextSFQRRIndex ];
			}
			
			if (!sfqs[curLoopNextSFQRRIndex].isEmpty()) {
				activeList.addLast(curLoopNextSFQRRIndex);
			} else {
				sfqsSurplusCount[curLoopNextSFQRRIndex] = 0;
				sizeOfActiveList--;
				existsInActiveList[curLoopNextSFQRRIndex] = false;
			}
			// A round lasts as many turns as there were active queues when it began, and it
			// restarts at zero.
			roundRobinVisitCount--;
		}
		
		while (true) {
		
			if (roundRobinVisitCount == 0) {
				// restart
				previousMaxSC = currentMaxSC;
				roundRobinVisitCount = sizeOfActiveList;
				currentMaxSC = 0;
			} 

			if (sizeOfActiveList == 0) {
				curLoopNextSFQRRIndex = -1;
				return null;
			}

			// in this while loop ONLY REMOVE IF YOU ACTUALLY have SOMETHING TO SEND OUT !!

			curLoopNextSFQRRIndex = activeList.remove();
			
			if (!sfqs[curLoopNextSFQRRIndex].isEmpty()) {
				break;
			}
			sfqsSurplusCount[ curLoopNextSFQRRIndex ] = 0;
			sizeOfActiveList--;
			existsInActiveList[curLoopNextSFQRRIndex] = false;
			roundRobinVisitCount--;
		}
		

		// Worked example: with previousMaxSC 3000 and a surplus of 1000, the allowance is 2001
		// bytes; the queue that overshot most gets 1 byte, so one packet.
		curLoopAllowance = 1 + previousMaxSC - sfqsSurplusCount[ curLoopNextSFQRRIndex ]; 
		curLoopSent = 0;
		
		
		return doTheDequeueThing();
    }
    
	private ChunkDataEvent doTheDequeueThing() {
		int startQueuedBytes;
		startQueuedBytes = sfqs[curLoopNextSFQRRIndex].getQueuedBytes();
				
		ChunkDataEvent packet = sfqs[ curLoopNextSFQRRIndex ].remove();
		
		sfqsBytes[curLoopNextSFQRRIndex] = sfqs[ curLoopNextSFQRRIndex ].getQueuedBytes();
		
		// The counters are resynced before the null check, so any bytes an inner remove frees are
		// subtracted even when it yields no packet.
		totalQueuedBytes -= (startQueuedBytes - sfqsBytes[curLoopNextSFQRRIndex]);

		
		
		if (packet == null) {
			return null;
		}
		
		curLoopSent += packet.getMaxLength() + ChunkDataEvent.PER_PACKET_MEM_OVERHEAD;

		return packet;
	}
}
