/*
 * Spreads packets over 1024 hashed sub-queues, serves them by deficit round robin, and applies
 * CoDel drop or ECN-mark decisions to each sub-queue as packets leave. add hashes a packet to a
 * sub-queue and enforces the byte limit by dropping from the largest sub-queue. It then reports
 * the queued weight to the F2SBekhoWorker. remove keeps calling tryToRemove, which picks the
 * sub-queue to serve and hands off to codelDequeue. Both paths share the byte counters, the active
 * list and the in-service index curLoopNextSFQRRIndex. Each removal, whether sent, dropped by
 * CoDel or dropped from the tail, lowers the per-queue, total and global byte counts.
 */
package com.bratefen.comboTCP.nio.queueing;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.F2SBekhoWorker;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.SelectingWorker;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.PacketFace;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class Fq_CoDelQdisc implements Qdisc {

	/**
	 * Must stay a power of two so that masking with SFQ_QUEUES_MINUS_ONE in getHashValue yields an
	 * index from 0 to 1023.
	 */
	private static final int SFQ_QUEUES = 1024;
	private static final int SFQ_QUEUES_MINUS_ONE = SFQ_QUEUES - 1;

	private final ArrayList<ArrayDequeExt<ChunkDataEvent>> sfqsArrayList = new ArrayList<>(SFQ_QUEUES);

	/**
	 * Per sub-queue surplus, meaning the bytes sent beyond its allowance on its last visit; it is
	 * reset to zero when the queue leaves the active list, and it is never negative for a queue
	 * that is put back on it.
	 */
	private final int[] sfqsSurplusCount = new int[SFQ_QUEUES];
	/**
	 * Visits left in the current round; at zero, tryToRemove starts a new round sized to the
	 * current active queue count.
	 */
	private int roundRobinVisitCount = 0;
	/**
	 * previousMaxSC is the largest surplus of the last finished round and sets the base allowance;
	 * currentMaxSC collects the maximum for the round in progress.
	 */
	private int previousMaxSC = 0;
	private int currentMaxSC = 0;
	private final ArrayDeque<Integer> activeList = new ArrayDeque<>(); // fifo of active queue indexes
	/**
	 * Counts active queues including the one being served, which has already been taken off
	 * activeList, so it can exceed activeList.size() by one.
	 */
	private int sizeOfActiveList = 0;
	/**
	 * Keeps a sub-queue index from being added to activeList twice.
	 */
	private final boolean existsInActiveList[] = new boolean[SFQ_QUEUES];
	/**
	 * Weighted bytes per sub-queue and in total, each packet weighing its max length plus
	 * PER_PACKET_MEM_OVERHEAD.
	 */
	private final int[] sfqsBytes = new int[SFQ_QUEUES];
	private int totalQueuedBytes = 0;
	private int thisQueueMaxBytes;
	private final F2SBekhoWorker f2SBekho;
	private final int[] count = new int[SFQ_QUEUES]; /* number of packets since dropping started */
	/**
	 * Value of count when the last dropping episode began, used to resume a similar drop rate if
	 * dropping restarts soon after.
	 */
	private final int[] lastCount = new int[SFQ_QUEUES];
	/**
	 * Per-queue CoDel timing state: dropping flag, the deadline after which an above-target
	 * sojourn allows a drop (0 when not above target), and when the next drop is due, all in
	 * System.nanoTime units.
	 */
	private final boolean[] dropping = new boolean[SFQ_QUEUES];
	private final long[] firstAboveTime = new long[SFQ_QUEUES];
	private final long[] dropNext = new long[SFQ_QUEUES];
	private final long[] lastSojournTime = new long[SFQ_QUEUES]; /* last sojourn time measured */

	private static final long target;
	private static final long targetTimes16;
	private static final long targetTimes64;
	private static final long interval;
	private static final long intervalTimes16;
	/**
	 * A drop is considered only while the worker's fast inbound queue holds more than this.
	 */
	private static int maxPacket = 18048;
	// ///////////////
	static {
		// Converts the configured milliseconds to nanoseconds, e.g. 100 ms becomes 100,000,000 ns;
		// the 16x and 64x multiples decide when marking is preferred and when a new episode counts
		// as recent.
		interval = (int) (1000000.0 * NioServer.CODEL_INTERVAL_MS);
		intervalTimes16 = 16L * interval;
		target = (int) (1000000.0 * NioServer.CODEL_TARGET_MS);
		targetTimes16 = 16L * target;
		targetTimes64 = 64L * target;
	}

	private final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;
	private static final AsyncLogger log4j = AsyncLogger.getRootLogger();

	/* return the time to drop the next packet */
	private long codelControlLaw(int sfqIndex, long time) {
		// The spacing between drops shrinks with the square root of count: with a 100 ms interval,
		// count 1 gives 100 ms and count 4 gives 50 ms. Every call comes after count has been
		// incremented or set odd, so it is at least 1.
		return time + (long) (interval / Math.sqrt(count[sfqIndex]));
	}

	private boolean codelShouldDrop(int sfqIndex, ChunkDataEvent packet, long nowns) {
		// A null packet means the sub-queue ran dry, which clears the above-target deadline and
		// never drops.
		if (packet == null) {
			firstAboveTime[sfqIndex] = 0;
			return false;
		}

		lastSojournTime[sfqIndex] = nowns - packet.getPacketFace().getNanoTimeEnqueued();

		if (lastSojournTime[sfqIndex] < target || f2SBekho.getFastInQueueSize() <= maxPacket) {
			// sojourn time below target, or too little queued in total to bother dropping
			firstAboveTime[sfqIndex] = 0;
			return false;
		}
		// The first above-target packet only sets a deadline one interval ahead; dropping is
		// allowed once a later packet, still above target, arrives after that deadline.
		boolean okToDrop = false;
		if (firstAboveTime[sfqIndex] == 0)
			firstAboveTime[sfqIndex] = nowns + interval;
		else if (nowns > firstAboveTime[sfqIndex])
			okToDrop = true;
		return okToDrop;
	}

	/**
	 * Dequeues from the served sub-queue and runs CoDel on it. Returns the packet to send,
	 * possibly ECN-marked, or null once the sub-queue is empty, including when drops emptied it.
	 * The deque is read through curLoopNextSFQRRIndex while CoDel state uses sfqIndex, and the
	 * only caller passes the same value.
	 */
	private ChunkDataEvent codelDequeue(int sfqIndex) {
		ChunkDataEvent packet;
		if (sfqsArrayList.get(curLoopNextSFQRRIndex).isEmpty()) {
			packet = null;
		} else {
			packet = sfqsArrayList.get(curLoopNextSFQRRIndex).remove();
			if (sfqsArrayList.get(curLoopNextSFQRRIndex).isEmpty()) {
				// A drained deque whose capacity has grown past the high threshold is replaced by
				// a fresh one at initial capacity, so one burst does not keep a large backing
				// array.
				if (sfqsArrayList.get(curLoopNextSFQRRIndex)
						.capacity() > NioServer.SFQ_ARRAYDEQUES_HIGH_CAPACITY_THRESHOLD) {
					sfqsArrayList.set(curLoopNextSFQRRIndex,
							new ArrayDequeExt<ChunkDataEvent>(NioServer.SFQ_ARRAYDEQUES_INITIAL_CAPACITY));
				}
			}
			// Counters fall as soon as a packet leaves the deque, so packets that CoDel later
			// drops are already accounted for.
			updateCountersOnActualDequeue(packet.getMaxLength() + ChunkDataEvent.PER_PACKET_MEM_OVERHEAD);
		}

		if (packet == null) {
			dropping[sfqIndex] = false;
			return packet;
		}

		// One timestamp serves the whole call, so the drop loop checks every packet against the
		// same now.
		long nowns = System.nanoTime();
		boolean drop = codelShouldDrop(sfqIndex, packet, nowns);
		if (dropping[sfqIndex]) {
			if (!drop) {
				/*
				 * sojourn time below target - leave dropping state
				 */
				dropping[sfqIndex] = false;
			} else if (nowns > dropNext[sfqIndex]) {
				/*
				 * It's time for the next drop. Drop the current packet and dequeue the next. The
				 * dequeue might take us out of dropping state. If not, schedule the next drop. A
				 * large backlog might result in drop rates so high that the next drop should
				 * happen now, hence the 'while' loop.
				 */
				while (dropping[sfqIndex] && nowns > dropNext[sfqIndex]) {
					/* Mark the packet instead, if the ECN bits allow it. */
					count[sfqIndex]++;
					// In dropping state, a markable packet whose sojourn is under 16 times target
					// is ECN-marked and sent instead of dropped, while the next drop time still
					// advances.
					if (lastSojournTime[sfqIndex] < targetTimes16) {
						PacketFace packetFace = packet.getPacketFace();
						// ECN markability is computed lazily and must be determined before
						// isECNmarkable is read.
						if (packetFace.isLazilyAnalysed())
							packetFace.determineECNmarkable();
						if (packetFace.isECNmarkable()) {
							packetFace.setECNMark();
							dropNext[sfqIndex] = codelControlLaw(sfqIndex, dropNext[sfqIndex]);
							if (NioServer.isTraceEnabled)
								log4j.trace(new StringBuilder(
										"######### CODEL ECN-MARKING PACKET -- IN WHILE LOOP nowns=")
												.append(nowns).append(", flowId=").append(sfqIndex).append(", count=")
												.append(count[sfqIndex]).append("######################").toString());
							SelectingWorker.incPacketsMarked();
							return packet;
						}
					}
					if (NioServer.isDebugEnabled)
						log4j.debug(new StringBuilder("######### CODEL DROPPING PACKET -- IN WHILE LOOP nowns=")
								.append(nowns).append(", flowId=").append(sfqIndex).append(", count=")
								.append(count[sfqIndex]).append("######################").toString());
					SelectingWorker.incPacketsDropped();
					chunkDataEventAllocator.release(packet);
					// After a drop, the next packet is pulled and rechecked; an empty sub-queue
					// gives null, which clears dropping and ends the loop.
					if (sfqsArrayList.get(curLoopNextSFQRRIndex).isEmpty()) {
						packet = null;
					} else {
						packet = sfqsArrayList.get(curLoopNextSFQRRIndex).remove();
						if (sfqsArrayList.get(curLoopNextSFQRRIndex).isEmpty()) {
							if (sfqsArrayList.get(curLoopNextSFQRRIndex)
									.capacity() > NioServer.SFQ_ARRAYDEQUES_HIGH_CAPACITY_THRESHOLD) {
								sfqsArrayList.set(curLoopNextSFQRRIndex, new ArrayDequeExt<ChunkDataEvent>(
										NioServer.SFQ_ARRAYDEQUES_INITIAL_CAPACITY));
							}
						}
						updateCountersOnActualDequeue(packet.getMaxLength() + ChunkDataEvent.PER_PACKET_MEM_OVERHEAD);
					}
					drop = codelShouldDrop(sfqIndex, packet, nowns);
					if (!drop) {
						/*
						 * leave dropping state
						 */
						dropping[sfqIndex] = false;
					} else {
						/*
						 * schedule the next drop.
						 */
						dropNext[sfqIndex] = codelControlLaw(sfqIndex, dropNext[sfqIndex]);
					}
				}
			}
		} else if (drop) {
			/*
			 * If we get here, we're not in dropping state. The 'ok_to_drop' return means
			 * that the sojourn time has been above 'target' for 'interval', so enter
			 * dropping state.
			 */
			boolean marked = false;
			PacketFace packetFace = packet.getPacketFace();
			if (packetFace.isLazilyAnalysed())
				packetFace.determineECNmarkable();
			// On entering dropping state, the packet is dropped if its sojourn is at least 64
			// times target or it cannot be marked, and is otherwise marked and sent; either way
			// the sub-queue becomes dropping.
			if (lastSojournTime[sfqIndex] >= targetTimes64 || !packetFace.isECNmarkable()) {
				chunkDataEventAllocator.release(packet);
				if (sfqsArrayList.get(curLoopNextSFQRRIndex).isEmpty()) {
					packet = null;
				} else {
					packet = sfqsArrayList.get(curLoopNextSFQRRIndex).remove();
					if (sfqsArrayList.get(curLoopNextSFQRRIndex).isEmpty()) {
						if (sfqsArrayList.get(curLoopNextSFQRRIndex)
								.capacity() > NioServer.SFQ_ARRAYDEQUES_HIGH_CAPACITY_THRESHOLD) {
							sfqsArrayList.set(curLoopNextSFQRRIndex,
									new ArrayDequeExt<ChunkDataEvent>(NioServer.SFQ_ARRAYDEQUES_INITIAL_CAPACITY));
						}
					}
					updateCountersOnActualDequeue(packet.getMaxLength() + ChunkDataEvent.PER_PACKET_MEM_OVERHEAD);

				}
				SelectingWorker.incPacketsDropped();
				drop = codelShouldDrop(sfqIndex, packet, nowns);
			} else {
				marked = true;
				packetFace.setECNMark();
				SelectingWorker.incPacketsMarked();
			}
			dropping[sfqIndex] = true;
			/*
			 * If min went above target close to when it last went below, assume that the
			 * drop rate that controlled the queue on the last cycle is a good starting
			 * point to control it now.
			 */
			if (nowns - dropNext[sfqIndex] < intervalTimes16) {
				// If the last drop was due within 16 intervals, count restarts from the increase
				// seen in that episode, forced odd so it is at least 1: count 10 and lastCount 6
				// give 4|1 = 5, while 6 and 6 give 1.
				count[sfqIndex] = (count[sfqIndex] - lastCount[sfqIndex]) | 1;
			} else {
				count[sfqIndex] = 1;
			}
			if (NioServer.isTraceEnabled)
				log4j.trace(new StringBuilder("############## CODEL ").append(marked ? "ECN-MARKING" : "DROPPING")
						.append(" PACKET nowns=").append(nowns).append(", flowId=").append(sfqIndex)
						.append(", count=").append(count[sfqIndex]).append("######################").toString());
			lastCount[sfqIndex] = count[sfqIndex];
			// The first drop of the episode is timed from now, not from the old dropNext.
			dropNext[sfqIndex] = codelControlLaw(sfqIndex, nowns);
		}
		return packet;
	}

	public Fq_CoDelQdisc(int thisQueueMaxBytes, F2SBekhoWorker f2SBekho,
			ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) {
		super();
		this.f2SBekho = f2SBekho;
		this.thisQueueMaxBytes = thisQueueMaxBytes;
		this.chunkDataEventAllocator = chunkDataEventAllocator;

		// Every hash slot gets its deque up front, so sfqsArrayList.get works for any index from 0
		// to 1023.
		for (int i = 0; i < SFQ_QUEUES; i++) {
			sfqsArrayList.add(new ArrayDequeExt<ChunkDataEvent>(NioServer.SFQ_ARRAYDEQUES_INITIAL_CAPACITY));
			sfqsSurplusCount[i] = 0;
			existsInActiveList[i] = false;
			sfqsBytes[i] = 0;
		}
	}

	@Override
	public boolean isEmpty() {
		// Emptiness follows the byte total rather than the deques.
		if (totalQueuedBytes <= 0)
			return true;
		return false;
	}

	@Override
	public int getQueuedBytes() {
		return totalQueuedBytes;
	}

	/**
	 * Called when the byte limit is reached. Finds the sub-queue holding the most bytes among the
	 * active ones and the one being served, which is off activeList, and on a tie keeps the first
	 * found. If that is the arriving packet's queue it returns true so the caller drops the new
	 * packet; otherwise it drops the newest packet of the largest queue and returns false, so the
	 * new one is still queued.
	 */
	public boolean dropPacketFromMaxQueue(int hashValue) {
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
		if (curLoopNextSFQRRIndex >= 0) {
			if (sfqsBytes[curLoopNextSFQRRIndex] > maxValue) {
				maxValue = sfqsBytes[curLoopNextSFQRRIndex];
				maxIndex = curLoopNextSFQRRIndex;
			}
		}
		if (maxIndex == hashValue) { // drop new packet if we were going to drop from the new packet's queue
			if (NioServer.isDebugEnabled)
				log4j.debug(
						"####################################### FULL BEKHOBUFFER DROPPING PACKET ######################");
			SelectingWorker.incPacketsDropped();
			return true; // drop new packet
		}
		// Else do a tail-drop from the largest queue
		if (NioServer.isDebugEnabled)
			log4j.debug(
					"####################################### FULL BEKHOBUFFER DROPPING PACKET --- SFQ OTHER TAILDROP ######################");
		SelectingWorker.incPacketsDropped();
		ChunkDataEvent packetToDrop = sfqsArrayList.get(maxIndex).removeLast();
		// A queue emptied this way stays on the active list; tryToRemove deactivates it the next
		// time it is visited.
		if (sfqsArrayList.get(maxIndex).isEmpty()) {
			if (sfqsArrayList.get(maxIndex)
					.capacity() > NioServer.SFQ_ARRAYDEQUES_HIGH_CAPACITY_THRESHOLD) {
				sfqsArrayList.set(maxIndex,
						new ArrayDequeExt<ChunkDataEvent>(NioServer.SFQ_ARRAYDEQUES_INITIAL_CAPACITY));
			}
		}
		final int dataLength = packetToDrop.getMaxLength() + ChunkDataEvent.PER_PACKET_MEM_OVERHEAD;
		chunkDataEventAllocator.release(packetToDrop);
		sfqsBytes[maxIndex] -= dataLength;
		totalQueuedBytes -= dataLength;
		f2SBekho.decreaseGlobalBekhoQueueSize(dataLength);
		return false;
	}

	/**
	 * Writes the salt into the hash array after the saltless prefix, hashes the whole array with
	 * Arrays.hashCode, and keeps the low 10 bits. Math.abs of Integer.MIN_VALUE stays negative,
	 * but the mask still gives 0 to 1023.
	 */
	public static int getHashValue(ChunkDataEvent packet) {
		int hashValue = 0;
		PacketFace packetFace = packet.getPacketFace();
		if (packetFace.isLazilyAnalysed())
			packetFace.determineHashPrepareArray();
		byte[] hashInputArray = packetFace.getHashPrepareArray();
		System.arraycopy(NioServer.salt, 0, hashInputArray, NioServer.QDISC_SALTLESS_HASH_LENGTH, NioServer.QDISC_SALT_LENGTH);
		int fullhash = Arrays.hashCode(hashInputArray);
		hashValue = Math.abs(fullhash) & SFQ_QUEUES_MINUS_ONE;
		return hashValue;
	}

	private int tempBytesAdded;
	@Override
	public void add(ChunkDataEvent packet) {
		// The global size is raised only when the packet was queued; a return of 0 means it was
		// dropped and released.
		tempBytesAdded = addNoGlobalIncrease(packet);
		if (tempBytesAdded > 0)
			f2SBekho.increaseGlobalBekhoQueueSize(packet.getMaxLength() + ChunkDataEvent.PER_PACKET_MEM_OVERHEAD);
	}
	
	public int addNoGlobalIncrease(ChunkDataEvent packet) {
		int hashValue = getHashValue(packet);
		
		return addNoGlobalIncrease(packet, hashValue);
	}
	
	
	/**
	 * Returns the queued weight, or 0 if the new packet was dropped; raising the worker's global
	 * size is left to the caller. At the limit, one packet is dropped first, so the total can
	 * exceed the limit by the new packet's weight.
	 */
	public int addNoGlobalIncrease(ChunkDataEvent packet, int hashValue) {
		if (totalQueuedBytes >= thisQueueMaxBytes) {
			if (dropPacketFromMaxQueue(hashValue)) {
				chunkDataEventAllocator.release(packet);
				return 0;
			}
		}
		if (!existsInActiveList[hashValue]) { // The active list does not have the current queue in it, so add it and
												// reset the surplus count
			activeList.addLast(hashValue);
			sizeOfActiveList++;
			sfqsSurplusCount[hashValue] = 0;
			existsInActiveList[hashValue] = true;
		}
		sfqsArrayList.get(hashValue).add(packet);
		final int dataLength = packet.getMaxLength() + ChunkDataEvent.PER_PACKET_MEM_OVERHEAD;
		sfqsBytes[hashValue] += dataLength;
		totalQueuedBytes += dataLength;
		return dataLength;
	}

	/**
	 * Sub-queue being served: its index (-1 when none), its byte allowance for this visit, and the
	 * bytes sent so far.
	 */
	private int curLoopNextSFQRRIndex = -1;
	private int curLoopAllowance = 0;
	private int curLoopSent = 0;

	@Override
	public ChunkDataEvent remove() {
		ChunkDataEvent packet;
		// tryToRemove returns null when the served queue runs dry, including through CoDel drops,
		// so it is retried until a packet comes out or no active queue remains; null means the
		// qdisc is empty.
		do {
			packet = tryToRemove();
		} while (packet == null && sizeOfActiveList > 0);
		return packet;
	}

	public ChunkDataEvent tryToRemove() {
		/*
		 * Deficit round robin over the active queues: each visit may send one byte plus
		 * the previous round's maximum surplus minus the queue's own surplus.
		 */

		if (curLoopNextSFQRRIndex >= 0) {
			// The same queue is served while it is under its allowance; its last packet may go
			// past the allowance, and that overshoot becomes its surplus.
			if (curLoopSent < curLoopAllowance && !sfqsArrayList.get(curLoopNextSFQRRIndex).isEmpty())
				return doTheDequeueThing();
			sfqsSurplusCount[curLoopNextSFQRRIndex] = curLoopSent - curLoopAllowance;
			if (sfqsSurplusCount[curLoopNextSFQRRIndex] > currentMaxSC) {
				currentMaxSC = sfqsSurplusCount[curLoopNextSFQRRIndex];
			}
			// A queue with packets left goes to the back of activeList; an empty one is
			// deactivated with its surplus reset.
			if (!sfqsArrayList.get(curLoopNextSFQRRIndex).isEmpty())
				activeList.addLast(curLoopNextSFQRRIndex);
			else {
				sfqsSurplusCount[curLoopNextSFQRRIndex] = 0;
				sizeOfActiveList--;
				existsInActiveList[curLoopNextSFQRRIndex] = false;
			}
			roundRobinVisitCount--;
		}
		// roundRobinVisitCount is 0 initially in the very beginning ...
		while (true) {
			// A round ends once every queue counted at its start has been visited, and the largest
			// surplus of that round becomes the next base allowance.
			if (roundRobinVisitCount == 0) {
				previousMaxSC = currentMaxSC;
				roundRobinVisitCount = sizeOfActiveList;
				currentMaxSC = 0;
			}
			// all queues are empty
			if (sizeOfActiveList == 0) {
				curLoopNextSFQRRIndex = -1;
				return null;
			}

			// get the queue
			curLoopNextSFQRRIndex = activeList.remove();

			if (!sfqsArrayList.get(curLoopNextSFQRRIndex).isEmpty()) {
				// For example, with a previous maximum surplus of 1500, a queue that overshot by
				// 1500 gets 1 byte (one packet) while one that overshot by 0 gets 1501, which
				// evens out bytes across rounds.
				curLoopAllowance = 1 + previousMaxSC - sfqsSurplusCount[curLoopNextSFQRRIndex];
				curLoopSent = 0;
				return doTheDequeueThing();
			}
			// An empty queue found on activeList is dropped from the round without counting as a
			// send.
			sfqsSurplusCount[curLoopNextSFQRRIndex] = 0;
			sizeOfActiveList--;
			existsInActiveList[curLoopNextSFQRRIndex] = false;
			roundRobinVisitCount--;
		} // while(true)
	}

	private ChunkDataEvent doTheDequeueThing() {
		ChunkDataEvent packet = codelDequeue(curLoopNextSFQRRIndex);
		if (packet == null) // this queue ran dry, the caller moves on to the next queue
			return null;
		// Sent bytes use the same weight as the byte counters, so allowances and surpluses compare
		// like with like.
		curLoopSent += packet.getMaxLength() + ChunkDataEvent.PER_PACKET_MEM_OVERHEAD;
		return packet;
	}

	private void updateCountersOnActualDequeue(int length) {
		// Each packet taken from a deque by codelDequeue, whether sent or dropped, passes through
		// here, keeping per-queue, total and global counts in step.
		sfqsBytes[curLoopNextSFQRRIndex] -= length;
		totalQueuedBytes -= length;
		f2SBekho.decreaseGlobalBekhoQueueSize(length);
	}

}
