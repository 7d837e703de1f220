package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Two-level scheduler: 128 host queues chosen by a salted host hash, each an Fq_CoDelQdisc. They
 * are served with the same surplus round robin as the flows inside them.
 */
public class HostNestedFq_CoDelQdisc implements Qdisc {	
	private static final int HOST_SFQ_QUEUES = 128;
	private Fq_CoDelQdisc sfqs[] = new Fq_CoDelQdisc[HOST_SFQ_QUEUES];
	private Integer sfqsSurplusCount[] = new Integer[HOST_SFQ_QUEUES];	
	private int roundRobinVisitCount = 0;
	private int previousMaxSC = 0;
	private int currentMaxSC = 0;
	private LinkedList<Integer> activeList = new LinkedList<Integer>();
	private int sizeOfActiveList = 0;
	private Boolean existsInActiveList[] = new Boolean[HOST_SFQ_QUEUES];
	private int sfqsBytes[] = new int[HOST_SFQ_QUEUES];
	private int totalQueuedBytes = 0;
	private int thisQueueMaxBytes;
	private BekhoWorker bekho;
	
	static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	public HostNestedFq_CoDelQdisc(int thisQueueMaxBytes, BekhoWorker bekho) {
		super();
		this.bekho = bekho;
		this.thisQueueMaxBytes = thisQueueMaxBytes;
		for (int i=0;i<HOST_SFQ_QUEUES;i++) {
			// Each inner scheduler gets the full byte limit. Only this class's limit check can see
			// the total across all hosts.
			sfqs[i] = new Fq_CoDelQdisc(thisQueueMaxBytes, bekho);
			sfqsSurplusCount[i] = 0;
			existsInActiveList[i] = false;
			sfqsBytes[i]=0;
		}
	}
	
	@Override
	public boolean isEmpty() {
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
		
	public static int getHostHashValue(ServerDataEvent packet) {
		int hashValue = 0;
		byte [] hostHashInputArray = packet.getHostHashPrepareArray();
		// The salt overwrites bytes 4 and 5 of the host hash input.
		System.arraycopy( NioServer.salt, 0, hostHashInputArray, 4, 2);
		int fullhash = Arrays.hashCode( hostHashInputArray );
		hashValue = Math.abs(fullhash) % HOST_SFQ_QUEUES;
		return hashValue;
	}
	
	/*
	 * While full, we drop from the biggest queue in terms of number of bytes. If that is our own queue, the drop is decided inside it.
	 */
	@Override
	public void add(ServerDataEvent packet) {
		
		int hashValue = getHostHashValue(packet);
		int internalHashValue = -1;
		// Each pass either removes one packet from the largest host queue or discards the new
		// packet and returns.
		while (totalQueuedBytes >= thisQueueMaxBytes) {//lets find a place to drop one;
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
	    	if ( curLoopNextSFQRRIndex >= 0 && sfqsBytes[curLoopNextSFQRRIndex] > maxValue) {
				maxValue = sfqsBytes[curLoopNextSFQRRIndex];
				maxIndex = curLoopNextSFQRRIndex;
			}
	    	
			if ( maxIndex==hashValue) {//he is eligible to get a drop, his packet will drop a taildrop;
				// Computed once and reused when the packet is added, so both steps pick the same
				// inner queue.
				internalHashValue = Fq_CoDelQdisc.getHashValue(packet);
				synchronized(sfqsBytes) {
					int startQueuedBytes = sfqs[hashValue].getQueuedBytes();
					if ( sfqs[hashValue].dropPacketFromMaxQueue( internalHashValue ) ) {
						if (NioServer.isDebugEnabled) {
				    		log4j.debug("####################################### FULL BEKHOBUFFER DROPPING PACKET ######################");
			    		}
						// The new packet is discarded; nothing is added and the global counter is
						// not raised.
						return;
					}
					// Resynced from the inner count, since the inner scheduler removed a packet
					// itself.
					sfqsBytes[hashValue] = sfqs[hashValue].getQueuedBytes();
					totalQueuedBytes -= ( startQueuedBytes - sfqsBytes[hashValue] );
				}
			} else {//drop from another queue
				if (NioServer.isDebugEnabled) {
		    		log4j.debug("####################################### FULL BEKHOBUFFER DROPPING PACKET --- HNFQ OTHER TAILDROP ######################");
	    		}
				synchronized(sfqsBytes) {
					int startQueuedBytes = sfqs[maxIndex].getQueuedBytes();
					// -1 matches no inner queue, so the inner scheduler always tail-drops from its
					// largest flow.
					sfqs[maxIndex].dropPacketFromMaxQueue( -1 );//here drop any
					sfqsBytes[maxIndex] = sfqs[maxIndex].getQueuedBytes();
					totalQueuedBytes -= ( startQueuedBytes - sfqsBytes[maxIndex] );
				}
			}
		}
		
		if (!existsInActiveList[hashValue]) {
			activeList.addLast(hashValue);
			sizeOfActiveList += 1;

			sfqsSurplusCount[hashValue] = 0;
			existsInActiveList[hashValue] = true;
		}
		synchronized(sfqsBytes) {
			if (internalHashValue>=0) {
				// Inner adds skip the global counter; it is raised once below.
				sfqs[hashValue].addNoGlobalIncrease(packet, internalHashValue);//use internal hashvalue
			} else {
				sfqs[hashValue].addNoGlobalIncrease(packet);
			}
			sfqsBytes[hashValue] += packet.data.length;
			totalQueuedBytes += packet.data.length;
		}
		bekho.increaseGlobalBekhoQueueSize( packet.data.length );
	}
		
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
			//we check if it can still remove within its allowance, then we pick normally from it
			if (curLoopSent<curLoopAllowance && !sfqs[curLoopNextSFQRRIndex].isEmpty()){
				return doTheDequeueThing();
			} else { //allowance used up or queue empty: record surplus and move on
				sfqsSurplusCount[curLoopNextSFQRRIndex] = curLoopSent - curLoopAllowance;								
				if ( sfqsSurplusCount[curLoopNextSFQRRIndex] > currentMaxSC ) {
					currentMaxSC = sfqsSurplusCount[curLoopNextSFQRRIndex];
				}
				if ( !sfqs[curLoopNextSFQRRIndex].isEmpty() ) {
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
		synchronized(sfqsBytes) {
			int startQueuedBytes = sfqs[curLoopNextSFQRRIndex].getQueuedBytes();
			ServerDataEvent packet = sfqs[curLoopNextSFQRRIndex].remove();
			// One inner remove may take and drop several packets under CoDel. The byte difference
			// covers all of them.
			sfqsBytes[curLoopNextSFQRRIndex] = sfqs[curLoopNextSFQRRIndex].getQueuedBytes(); 			//update counters only on actual dequeue, references in other places 
			totalQueuedBytes -=  ( startQueuedBytes - sfqsBytes[curLoopNextSFQRRIndex] ) ;//prev - current = deqbytesActually
			// Null when the inner scheduler dropped everything it took; the counters are already
			// updated.
			if (packet == null) {
				return null;
			}
			curLoopSent += packet.data.length;
			return packet;
		}
	}
	
	
}
