package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Up to 1024 per-flow FIFO queues, picked by a salted hash. They are served round robin with a
 * byte allowance per visit, and each queue keeps its own CoDel state in the per-index arrays
 * below.
 */
public class Fq_CoDelQdisc implements Qdisc {	
	private static final int SFQ_QUEUES = 1024;
	private List<ServerDataEvent> sfqs[] = new LinkedList[SFQ_QUEUES];
	private Integer sfqsSurplusCount[] = new Integer[SFQ_QUEUES];	
	private int roundRobinVisitCount = 0;
	private int previousMaxSC = 0;
	private int currentMaxSC = 0;
	private LinkedList<Integer> activeList = new LinkedList<Integer>();
	private int sizeOfActiveList = 0;
	private Boolean existsInActiveList[] = new Boolean[SFQ_QUEUES];
	private int sfqsBytes[] = new int[SFQ_QUEUES];
	private int totalQueuedBytes = 0;
	private int thisQueueMaxBytes;
	private BekhoWorker bekho;
	private int count[] = new int[SFQ_QUEUES];
	private int lastCount[] = new int[SFQ_QUEUES];
	private boolean dropping[] = new boolean[SFQ_QUEUES];
	private long firstAboveTime[] = new long[SFQ_QUEUES];
	private long dropNext[] = new long[SFQ_QUEUES];
	private long lastSojournTime[] = new long[SFQ_QUEUES];
	/**
	 * Static and reset by every constructor, so all instances share the same target and interval,
	 * in nanoseconds.
	 */
	private static long target;
	private static long interval;
	private static int maxPacket=16436;
	static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	public Fq_CoDelQdisc(int thisQueueMaxBytes, BekhoWorker bekho) {
		super();
		this.bekho = bekho;
		this.thisQueueMaxBytes = thisQueueMaxBytes;
		for (int i=0;i<SFQ_QUEUES;i++) {
			sfqs[i] = new LinkedList<ServerDataEvent>();
			sfqsSurplusCount[i] = 0;
			existsInActiveList[i] = false;
			sfqsBytes[i]=0;
		}
		// Milliseconds to nanoseconds, e.g. 100 ms gives 100000000.
		interval = (int) (1E06 * NioServer.CODEL_INTERVAL_MS);
		target = (int) (1E06 * NioServer.CODEL_TARGET_MS);
	}

	/**
	 * Next drop time is time + interval / sqrt(count). With a 100 ms interval and count 4, the
	 * next drop comes 50 ms later.
	 */
	private long codelControlLaw(int sfqIndex, long time) {
		return (long) (time + interval / Math.sqrt(count[sfqIndex]));
	}

	/*
	 * We dont do the drop here, we decide
	 */
	private boolean codelShouldDrop(int sfqIndex, ServerDataEvent packet , long nowns) {
		// nothing to do when packet is null
		if (packet == null) {
			firstAboveTime[sfqIndex] = 0;
			return false;
		}
		// precise sojourn time (+ inter-interrupt delay)
		lastSojournTime[sfqIndex] = nowns - packet.nanoTimeEnqueued;

		// No drop while the worker's fast queue holds at most maxPacket (16436) bytes, even if the
		// sojourn time is above target.
		if (lastSojournTime[sfqIndex] < target || (bekho.getFastQueueSize()<=maxPacket) ) {
			// went below target delay or to below maxBacklog, so we
			// will need
			// to wait for another 'interval'
			firstAboveTime[sfqIndex] = 0;
			return false;
		} else {
			boolean okToDrop = false;
			if (firstAboveTime[sfqIndex] == 0) {
				// just got above target. start timing to see if it stays
				// there
				firstAboveTime[sfqIndex] = nowns + interval;
			} else if (nowns > firstAboveTime[sfqIndex]) {
				// it's above target for the whole interval. drop a
				// packet
				okToDrop = true;
			}
			return okToDrop;
		}
	}

	/**
	 * Takes packets from the queue at curLoopNextSFQRRIndex; its only caller passes that same
	 * index as sfqIndex.
	 */
	private ServerDataEvent codelDequeue(int sfqIndex) {
		ServerDataEvent packet = (sfqs[curLoopNextSFQRRIndex].isEmpty()) ? null : sfqs[curLoopNextSFQRRIndex].remove(0);
		if (packet!=null) {
			// Byte counters drop for every packet taken off the list, including ones later
			// discarded, so the totals always match the list contents.
			updateCountersOnActualDequeue( packet.data.length );
		}
		if (packet == null) {
			dropping[sfqIndex] = false;
			return packet;
		}
		long nowns = System.nanoTime();
		boolean drop = codelShouldDrop(sfqIndex, packet, nowns);
		if (dropping[sfqIndex]) {
			if (!drop) {
				// sojourn time below target - stop dropping
				dropping[sfqIndex] = false;
			} else if (nowns > dropNext[sfqIndex]) {
				// drop (and dequeue) one packet and then reschedule
				// the first while loop waits for time to arrive at dropNext
				//AND it won't go into WHILE loop unless it is time to drop, reaffirms with codelShoulDrop then
				//loop through multiple packets needing to be dropped now
				while (dropping[sfqIndex] && nowns > dropNext[sfqIndex]) {
					count[sfqIndex]++;
					// Marking replaces dropping only while the sojourn time is under 16 times
					// target; beyond that the packet is dropped.
					if ( (lastSojournTime[sfqIndex] < 16 * target) && packet.isECNmarkable()) {
						packet.applyECNmark();
						// schedule the next drop.
						dropNext[sfqIndex] = codelControlLaw(sfqIndex, dropNext[sfqIndex]);
						if (NioServer.isTraceEnabled) {
							log4j.trace("######### CODEL ECN-MARKING PACKET -- IN WHILE LOOP nowns="+nowns+", flowId="+sfqIndex+", count="+count[sfqIndex]+"######################");
						}
						NioServer.incPacketsMarked();
						// the marked packet is forwarded instead of dropped
						return packet;
					}

					if (NioServer.isDebugEnabled) {
						log4j.debug("######### CODEL DROPPING PACKET -- IN WHILE LOOP nowns="+nowns+", flowId="+sfqIndex+", count="+count[sfqIndex]+"######################");
					}
					
					NioServer.incPacketsDropped();
					
					// The dropped packet is discarded by overwriting it. The next packet of the
					// same queue is judged with the same nowns.
					packet = (sfqs[curLoopNextSFQRRIndex].isEmpty()) ? null : sfqs[curLoopNextSFQRRIndex].remove(0);
					if (packet!=null) {
						updateCountersOnActualDequeue( packet.data.length );
					}
					//for me, falls back to loop, find out again if should be dropped
					if (!codelShouldDrop(sfqIndex, packet, nowns)) {
						//back in the i dont need to drop zone
						// leave dropping state
						dropping[sfqIndex] = false;
					} else {//move to next drop, increase counter and go thru again
						// schedule the next drop.
						dropNext[sfqIndex] = codelControlLaw(sfqIndex, dropNext[sfqIndex]);
					}
				}
			}
		} else if (drop) {//ECN
			boolean marked = false;
			// On entering the dropping state the packet is marked if its sojourn time is under 64
			// times target; otherwise the head is dropped and the next one returned.
			if (lastSojournTime[sfqIndex] < 64 * target && packet.isECNmarkable()) {
				// MARK ME
				marked = true;
				packet.applyECNmark();
				NioServer.incPacketsMarked();
			} else {
				packet = (sfqs[curLoopNextSFQRRIndex].isEmpty()) ? null : sfqs[curLoopNextSFQRRIndex].remove(0);
				if (packet!=null) {
					updateCountersOnActualDequeue( packet.data.length );
				}
				NioServer.incPacketsDropped();
				drop = codelShouldDrop(sfqIndex, packet, nowns);
			}
			// The dropping state starts whether the packet was marked or dropped.
			dropping[sfqIndex] = true;
			/*
			 * If min went above target close to when it last went below, assume
			 * that the drop rate that controlled the queue on the last cycle is
			 * a good starting point to control it now.
			 */
			if (nowns - dropNext[sfqIndex] < 16 * interval) {
				// This parses as (count - lastCount) | 1, so the result is odd. Count 9 and
				// lastCount 4 give 5; equal counts give 1.
				count[sfqIndex] = count[sfqIndex] - lastCount[sfqIndex] | 1;
			} else {
				count[sfqIndex] = 1;
			}
			if (NioServer.isTraceEnabled) {
				log4j.trace("############## CODEL "+((marked)?"ECN-MARKING":"DROPPING")+" PACKET nowns="+nowns+", flowId="+sfqIndex+", count="+count[sfqIndex]+"######################");
			}
			lastCount[sfqIndex] = count[sfqIndex];

			// schedule the next drop.
			dropNext[sfqIndex] = codelControlLaw(sfqIndex, nowns);
		}
		return packet;
	}
	
	@Override
	public boolean isEmpty() {
		// Emptiness is judged by the byte total, not by the lists.
		if ( totalQueuedBytes <= 0) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public int getQueuedBytes() {
		return totalQueuedBytes;
	}
	
	/**
	 * Finds the queue holding the most bytes. On a tie the first in active-list order wins. If
	 * that is the new packet's queue it returns true and the caller discards the new packet.
	 * Otherwise the last packet of that queue is removed and it returns false.
	 */
	public boolean dropPacketFromMaxQueue(int hashValue) {
		int maxIndex = -1;
		int maxValue = -1;
		Iterator<Integer> actit = activeList.iterator();
        while (actit.hasNext()) {
        	int i = actit.next();
			if ( sfqsBytes[i] > maxValue) {
				maxValue = sfqsBytes[i];
				maxIndex = i;
			}
        }
    	// The queue being served has been taken off activeList, so it is checked on its own.
    	if ( curLoopNextSFQRRIndex >= 0 && sfqsBytes[curLoopNextSFQRRIndex] > maxValue) {
			maxValue = sfqsBytes[curLoopNextSFQRRIndex];
			maxIndex = curLoopNextSFQRRIndex;
		}

    	
    	if ( maxIndex==hashValue) {
    		if (NioServer.isDebugEnabled) {
        		log4j.debug("####################################### FULL BEKHOBUFFER DROPPING PACKET ######################");
    		}
			NioServer.incPacketsDropped();
    		return true;
    	} 
		if (NioServer.isDebugEnabled) {
    		log4j.debug("####################################### FULL BEKHOBUFFER DROPPING PACKET --- SFQ OTHER TAILDROP ######################");
		}
		NioServer.incPacketsDropped();
		ServerDataEvent packetToDrop = sfqs[maxIndex].remove(sfqs[maxIndex].size()-1);
		synchronized(sfqsBytes) {
			sfqsBytes[maxIndex] -= packetToDrop.data.length;
			totalQueuedBytes -= packetToDrop.data.length;
		}
		bekho.decreaseGlobalBekhoQueueSize( packetToDrop.data.length );
		return false;
	}
	
	
	public static int getHashValue(ServerDataEvent packet) {
		int hashValue = 0;
		byte [] hashInputArray = packet.getHashPrepareArray();
		// The salt overwrites bytes 13 and 14 of the hash input, so the same flow maps to another
		// queue under another salt.
		System.arraycopy( NioServer.salt, 0, hashInputArray, 13, 2);
		int fullhash = Arrays.hashCode( hashInputArray );
		hashValue = Math.abs(fullhash) % SFQ_QUEUES;
		return hashValue;
	}
	private int tempBytesAdded;
	
	@Override
	public void add(ServerDataEvent packet) {
		// Zero means the packet was not queued, so the global counter is left alone.
		tempBytesAdded = addNoGlobalIncrease(packet);
		if ( tempBytesAdded > 0 ) {
			bekho.increaseGlobalBekhoQueueSize( packet.data.length );
		}
	}
	
	
	public int addNoGlobalIncrease(ServerDataEvent packet) {
		int hashValue = getHashValue(packet);
		return addNoGlobalIncrease(packet, hashValue);
	}
	
	/**
	 * Returns the bytes queued, or 0 if the new packet was tail-dropped. The caller raises the
	 * global counter.
	 */
	public int addNoGlobalIncrease(ServerDataEvent packet, int hashValue) {
		//check if buffer acceptance per this sfq is over, if so, taildrop
		if ( (totalQueuedBytes >= thisQueueMaxBytes) && dropPacketFromMaxQueue( hashValue ) ) {
			return 0;
		}
				
		// A queue joins the tail of the active list once, with surplus 0, until it is found empty.
		if (!existsInActiveList[hashValue]) {
			activeList.addLast(hashValue);
			sizeOfActiveList += 1;

			sfqsSurplusCount[hashValue] = 0;
			existsInActiveList[hashValue] = true;
		}
		sfqs[hashValue].add(packet);
		synchronized(sfqsBytes) {
			sfqsBytes[hashValue] += packet.data.length;
			totalQueuedBytes += packet.data.length;
		}
		return packet.data.length;
	}
	
	
	/**
	 * b[0] is the sign-extended high byte, so {0x80, 0x00} gives -32768.
	 */
	public static final int byteArrayToIntLE(byte [] b) {
        int value= (b[0] << 8) + (b[1] & 0xFF);
        return value;
	}
	/**
	 * Keeps only the low 16 bits, high byte first.
	 */
	public static final byte [] intToByteArray(int value) {
        return new byte[] {
                (byte)(value >>> 8),
                (byte)value};
	}


	/**
	 * -1 means no queue is being served.
	 */
	private int curLoopNextSFQRRIndex=-1;
	private int curLoopAllowance=0;
	private int curLoopSent=0;
	
	@Override
	public ServerDataEvent remove() {
		ServerDataEvent packet;
		do {
			packet = tryToRemove();
		} while( packet==null && sizeOfActiveList>0);
		return packet;
	}
	/*
	 * Remove from current queue or go to next RR queue if i dont have anymore in the allowed remove for this queue round. 
	 */
	public ServerDataEvent tryToRemove() {
		//removes next packet as per round robin, rolls into next round
		if (curLoopNextSFQRRIndex>=0) {//but not in the first time around
			//we check if it can still dequeue
			if (curLoopSent<curLoopAllowance && !sfqs[curLoopNextSFQRRIndex].isEmpty()){
				return doTheDequeueThing();
			} else { //allowance used up or queue empty: record surplus and move on
				// Bytes sent beyond the allowance are carried over. With allowance 1 and a
				// 1500-byte packet, the surplus is 1499.
				sfqsSurplusCount[curLoopNextSFQRRIndex] = curLoopSent - curLoopAllowance;								
				if ( sfqsSurplusCount[curLoopNextSFQRRIndex] > currentMaxSC ) {
					currentMaxSC = sfqsSurplusCount[curLoopNextSFQRRIndex];
				}
				if ( !sfqs[curLoopNextSFQRRIndex].isEmpty() ) {
					// Still non-empty, so it goes back to the tail; existsInActiveList stays true.
					activeList.addLast(curLoopNextSFQRRIndex);
				} else {
					sfqsSurplusCount[curLoopNextSFQRRIndex]=0;
					sizeOfActiveList-=1;
					existsInActiveList[curLoopNextSFQRRIndex]=false;
				}	
				roundRobinVisitCount-=1;
			}			
		}
		while (true){
			// A round is one visit to each queue active at its start. At the end, the round's
			// largest surplus becomes the base for the next.
			if (roundRobinVisitCount==0) {
				previousMaxSC=currentMaxSC;
				roundRobinVisitCount = sizeOfActiveList;
				currentMaxSC=0;
			}
			if ( sizeOfActiveList==0) {//no more stuff so stop curloopnextindex and return null nothing to return
				curLoopNextSFQRRIndex=-1;
				return null;
			}
			curLoopNextSFQRRIndex = activeList.remove();
			if ( !sfqs[curLoopNextSFQRRIndex].isEmpty() ) {
				// With previousMaxSC 1499 and its own surplus 0, a queue may send 1500 bytes. The
				// queue that overshot most gets 1.
				curLoopAllowance = 1 + previousMaxSC - sfqsSurplusCount[curLoopNextSFQRRIndex];
				curLoopSent = 0;
				return doTheDequeueThing();
			}			
			//if it is empty, take it out of the active list
			sfqsSurplusCount[curLoopNextSFQRRIndex]=0;
			sizeOfActiveList-=1;
			existsInActiveList[curLoopNextSFQRRIndex]=false;
			roundRobinVisitCount-=1;
			//do go back to loop again;
		}

	}
	
	private ServerDataEvent doTheDequeueThing() {		
		ServerDataEvent packet = codelDequeue( curLoopNextSFQRRIndex );
		if (packet == null) {
			return null;
		}
		curLoopSent += packet.data.length;
		return packet;
	}

	/**
	 * Charges the served queue, so it is only valid while curLoopNextSFQRRIndex points at the
	 * queue being dequeued.
	 */
	private void updateCountersOnActualDequeue(int length) {
		//update counters only on actual dequeue, references in other places 
		synchronized(sfqsBytes) {
			sfqsBytes[curLoopNextSFQRRIndex] -= length;
			totalQueuedBytes -=  length;
		}
		bekho.decreaseGlobalBekhoQueueSize( length );
	}
}
