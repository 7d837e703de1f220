package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * This class is NOT thread safe: appropriate synchronization must be left to the user!
 *
 */
public class SfqQdisc implements Qdisc {

	/**
	 * Queues are served in a deficit-style round robin over the active ones. The heap tracks bytes
	 * per queue, so the longest queue can be found for dropping.
	 */
	private static final int SFQ_QUEUES = 1024;

	/*
	 * SFQ queues
	 */
	private List<ServerDataEvent> sfqs[] = new LinkedList[SFQ_QUEUES];
	private Integer sfqsSurplusCount[] = new Integer[SFQ_QUEUES];
	private int roundRobinVisitCount = 0;
	private int previousMaxSC = 0;
	private int currentMaxSC = 0;
	private LinkedList<Integer> activeList = new LinkedList<Integer>();
	private int sizeOfActiveList = 0;
	private Boolean existsInActiveList[] = new Boolean[SFQ_QUEUES];
	private int totalQueuedBytes = 0;
	private int thisQueueMaxBytes;
	
	/*
	 * The salt we use for perturbing 
	 */
	private byte[] salt = new byte[2];
	
	/*
	 * Interval in nanoseconds between perturbations of the hash salt.
	 */
	final private static long PERTURB_INTERVAL_NS = 10_000_000_000L;
	private long timeLastPerturbedNs;

	/*
	 * The RoundRobin (RR) index pointing to deciding what queue to serve next  
	 */
	private int rrIndex = 0;
	private SfqBinaryHeap sfqHeap;

	/*
	 * The Logger
	 */
	static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	/**
	 * constructor.
	 * @param thisQueueMaxBytes maximum bytes to queue allowed.
	 */
	public SfqQdisc(int thisQueueMaxBytes) {
		this.thisQueueMaxBytes = thisQueueMaxBytes;
		for (int i = 0; i < SFQ_QUEUES; i++) {
			sfqs[i] = new LinkedList<ServerDataEvent>();
			sfqsSurplusCount[i] = 0;
			existsInActiveList[i] = false;
		}
		sfqHeap = new SfqBinaryHeap(SFQ_QUEUES);
		timeLastPerturbedNs = System.nanoTime();
	}
	
	@Override
	public boolean isEmpty() {
		if (totalQueuedBytes > 0) {return false;}
		return true;
	}
	
	@Override
	public int getQueuedBytes() {
		return totalQueuedBytes;
	}
	
	@Override
	public void add(ServerDataEvent packet) {
		/*
		 * The 2-byte salt is written into the flow's hash input before hashing,
		 * so that flows are redistributed among queues whenever the salt changes.
		 */

		int hashValue = 0;

		byte[] hashInputArray = packet.getHashPrepareArray();
		// The salt overwrites bytes 13 and 14 of the packet's cached hash array. A salt change can
		// therefore move a flow to a different queue.
		System.arraycopy(salt, 0, hashInputArray, 13, 2);
		int fullhash = Arrays.hashCode(hashInputArray);
		hashValue = Math.abs(fullhash) % SFQ_QUEUES;
		
		// Only one packet is dropped per arrival. If the newcomer's queue is the longest, the
		// newcomer is dropped; otherwise the tail of the longest queue is dropped and the newcomer
		// is still queued.
		if (totalQueuedBytes >= thisQueueMaxBytes) {
			int maxIndex = sfqHeap.findMax().getQueueId();
			if (maxIndex == hashValue) {
				if (NioServer.isDebugEnabled) log4j.debug("####################################### DROPPING PACKET ######################");
				NioServer.incPacketsDropped();
				return;
			}
			if (NioServer.isDebugEnabled) log4j.debug("####################################### DROPPING PACKET --- SFQ OTHER TAILDROP ######################");
			NioServer.incPacketsDropped();
			ServerDataEvent packetToDrop = sfqs[maxIndex].remove(sfqs[maxIndex].size() - 1);
			sfqHeap.decreaseMax(packetToDrop.data.length);
			totalQueuedBytes -= packetToDrop.data.length;
		}
		// A queue joins the active list once, and its surplus starts at 0.
		if (!existsInActiveList[hashValue]) {
			existsInActiveList[hashValue] = true;
			activeList.addLast(hashValue);
			sizeOfActiveList++;
			sfqsSurplusCount[hashValue] = 0;
		}
		sfqs[hashValue].add(packet);
		sfqHeap.increaseKeyById(hashValue, packet.data.length);
		totalQueuedBytes += packet.data.length;
	}


	public static final int byteArrayToIntLE(byte[] b) {
		// Reads the first byte as the high byte.
		final int value = (b[0] << 8) + (b[1] & 0xFF);
		return value;
	}

	public static final byte[] intToByteArray(int value) {
		return new byte[] {
				(byte)(value >>> 8),
				(byte)value};
	}

	/*
	 * Stuff used by the algorithm in remove() method
	 */
	private int curLoopNextSFQRRIndex = -1;
	private int curLoopAllowance = 0;
	private int curLoopSent = 0;

	@Override
	public ServerDataEvent remove() {
		/*
		 * check to perturb packet hashing function
		 */
		long nowns = System.nanoTime();
		// The salt advances at most once every 10 seconds, and only when remove() is called.
		if (nowns - timeLastPerturbedNs > PERTURB_INTERVAL_NS) {
			int saltInteger = byteArrayToIntLE(salt);
			if (saltInteger == 65535) {
				saltInteger = 0;
			} else {
				saltInteger++;
			}
			salt = intToByteArray(saltInteger);
			timeLastPerturbedNs = nowns;
		}

		/*
		 * Keep serving the current queue while it is within its allowance;
		 * otherwise record its surplus and move on to the next active queue.
		 */
		if (curLoopNextSFQRRIndex >= 0) {
			if (curLoopSent < curLoopAllowance && !sfqs[curLoopNextSFQRRIndex].isEmpty()) {
				ServerDataEvent packet = sfqs[curLoopNextSFQRRIndex].remove(0);
				sfqHeap.decreaseKeyById(curLoopNextSFQRRIndex, packet.data.length);
				totalQueuedBytes -= packet.data.length;
				curLoopSent += packet.data.length;
				return packet;
			}
			// The overshoot past the allowance is kept so that the queue's next allowance is
			// reduced by it.
			sfqsSurplusCount[curLoopNextSFQRRIndex] = curLoopSent - curLoopAllowance;
			if (sfqsSurplusCount[curLoopNextSFQRRIndex] > currentMaxSC) {
				currentMaxSC = sfqsSurplusCount[curLoopNextSFQRRIndex];
			}
			if (!sfqs[curLoopNextSFQRRIndex].isEmpty()) {
				activeList.addLast(curLoopNextSFQRRIndex);
			} else {
				existsInActiveList[curLoopNextSFQRRIndex] = false;
				sfqsSurplusCount[curLoopNextSFQRRIndex] = 0;
				sizeOfActiveList--;
			}
			// roundRobinVisitCount counts the visits left in the current round. When it reaches 0,
			// a new round starts with the previous round's largest surplus.
			roundRobinVisitCount--;
		}
		while (true) { 
			if (roundRobinVisitCount == 0) {
				previousMaxSC = currentMaxSC;
				roundRobinVisitCount = sizeOfActiveList;
				currentMaxSC = 0;
			} 
			// Callers must not call this on an empty qdisc, because removing from an empty
			// activeList throws.
			curLoopNextSFQRRIndex = activeList.remove();
			if (!sfqs[curLoopNextSFQRRIndex].isEmpty()) {
				break;
			}
			existsInActiveList[curLoopNextSFQRRIndex] = false;	
			sfqsSurplusCount[curLoopNextSFQRRIndex] = 0;
			sizeOfActiveList--;
			roundRobinVisitCount--;
		}
		/*
		 * Allowance for this visit: one byte plus the largest surplus of the
		 * previous round, minus the surplus this queue left last time.
		 */
		curLoopAllowance = 1 + previousMaxSC - sfqsSurplusCount[curLoopNextSFQRRIndex];
		curLoopSent = 0;
		ServerDataEvent packet = null;
		packet = sfqs[curLoopNextSFQRRIndex].remove(0);
		sfqHeap.decreaseKeyById(curLoopNextSFQRRIndex, packet.data.length);
		totalQueuedBytes -= packet.data.length;
		curLoopSent += packet.data.length;
		return packet;
	}

	private void incRRIndex() {
		if (++rrIndex == SFQ_QUEUES) {
			rrIndex = 0;
		}
	}

}
