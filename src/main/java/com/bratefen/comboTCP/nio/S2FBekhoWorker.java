/*
 * Moves decapsulated chunks from the director's queues to the fast out queue on a dedicated
 * thread, and restores per-flow sequence order when NioServer.PRESERVE_ORDERING is set. Each pass
 * of run first applies pending add and remove updates to the set of active slow sockets. While
 * every decapsulated queue is empty, it sleeps on s2FLock. Otherwise it drains all queued chunks,
 * and each one is forwarded at once, parked in a per-flow receive map keyed by sequence number, or
 * released to the allocator. After the drain, each flow that got chunks is advanced by sending
 * consecutive entries from inSeqNum[flowId] on, while per-socket records from getInSeqNums feed
 * the stale, duplicate and skip decisions.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.debug.KMPMatch;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.ChunkHeader;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/***************************************************************
 * S2FBekhoWorker goes through the decapsulated chunks and the per-flow receiveQueues
 * so that incoming data is passed on, in order where needed, to the fast out queue.
 *
 ***************************************************************/
public class S2FBekhoWorker implements Runnable {
	
	private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	public static final byte[] ZERO_LEN_BYTE_ARRAY = new byte[0];

	/**
	 * Volatile so that a shutDownThread call from another thread is seen by the run loop on its
	 * next check.
	 */
	private volatile boolean shutDownThreadRequest = false;
	
	/**
	 * Monitor the worker waits on when there is no work; notifyS2FBekho notifies it under the same
	 * lock.
	 */
	private final Object s2FLock = new Object();
	
	/**
	 * The currently active slow SocketChannelContexts, as reported by the selectors.
	 */
	private final HashSet <SocketChannelContext> bekhosAllActiveSlowSockets = new HashSet<SocketChannelContext>();
	
	// One receive queue per flowId, keyed by sequence number.
	private final ArrayList <HashMap <Integer, ChunkDataEvent>> receiveQueueArrayList = new ArrayList <HashMap <Integer, ChunkDataEvent>>(NioServer.BEKHO_MAXFLOWS); 
	
	// inSeqNum[flowId] is the next expected sequence number for that flow.
	private final int[] inSeqNum = new int [NioServer.BEKHO_MAXFLOWS];
	
	/** Bytes of decapsulated chunks waiting in the slow queues. */
	private final AtomicLong slowQueue_decapsBytes = new AtomicLong();
	
	/**
	 * Insertion times in nanoseconds keyed by seqNum alone, shared by all flows and filled only
	 * while the chart sampler is active; sendFromReceiveQueue removes an entry and samples its age
	 * in milliseconds.
	 */
	protected HashMap<Integer, Long> receiveQueueTimers = new HashMap<Integer, Long>();
	
	private final SelectorDirector director;
	
	private final FastQueueImpl fastOutQueue;
	
	/**
	 * Must be set through setChunkDataEventAllocator before run handles chunks, since every drop
	 * and release in run goes through it.
	 */
	private ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;
	
	/**
	 * 
	 * @param director
	 * @param fastoutq
	 */
	public S2FBekhoWorker(final SelectorDirector director,  final FastQueueImpl fastoutq) {
		this.director = director;
		
		/* Initialize the sequence numbers (all but the last one) to 1 instead of 0.
		 * 
		 */
		Arrays.fill(inSeqNum, 0, (inSeqNum.length)-1, 1);
		
		fastOutQueue = fastoutq;
		
		// One empty receive map per flow, so get(flowId) is valid for every flowId from 0 to
		// BEKHO_MAXFLOWS-1.
		for (int i=0; i<NioServer.BEKHO_MAXFLOWS; i++) {
			receiveQueueArrayList.add(new HashMap<Integer, ChunkDataEvent>());
		}
	}
	
	private void putInFastQueue(ChunkDataEvent chunkDataEvent) {
		// addToQueue returns the queue's new size, which is sampled only while the chart sampler
		// is active.
		final long newSize = fastOutQueue.addToQueue(chunkDataEvent);
		if (NioServer.chartSampler.isCPActive()) {
			NioServer.chartSampler.sample("FastQ AbsFullness", newSize);
		}
	}
	
	protected long getDecapsQueuesBytes() {
		// Sum of the fast queue's reported size and the slow decapsulated byte count kept by this
		// worker.
		return fastOutQueue.getSize()+getSlowQueue_decapsBytes();
	}

	/**
	 * @param chunkDataEvent
	 */
	private void sendToFastChannel(ChunkDataEvent chunkDataEvent) {


		// Optional debug scan for NioServer.packetTracePattern, limited to the first getDataLength
		// bytes of the buffer.
		if (NioServer.debug_TRACE_PACKETS) {
			int index = KMPMatch.indexOf(chunkDataEvent.getData(), chunkDataEvent.getDataLength(), NioServer.packetTracePattern);

			if (index >= 0) {
				log4j.info("The configured Pattern was matched in \"sendToFastChannel right after decompressing\".");
			}
		}
		
		if (NioServer.isTraceEnabled) {
			log4j.trace(new StringBuilder("sendToFastChannel called for a ").append(chunkDataEvent.getDataLength()).append("byte packet.").toString());
		}

		// From here the chunk belongs to the fast queue, so callers set needRelease to false and
		// must not release it; the fast writer is then woken to pick it up.
		putInFastQueue(chunkDataEvent);
		

		director.wakeupFastWriter();

	}

	@Override
	public void run() {
		Thread.currentThread().setName("S2FBekhoWorker");

		final int SETPRIO = NioServer.BTPRIO;

		if (NioServer.isInfoEnabled) {
			log4j.info(new StringBuilder("Setting ").append(Thread.currentThread().getName()).append(" thread's priority to ").append(SETPRIO).append(".").toString());
		}

		Thread.currentThread().setPriority(SETPRIO);
		
		// Installs the default handler for every thread in the JVM, not only this one, logging any
		// uncaught exception as fatal.
		Thread.setDefaultUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler() {

					@Override
					public void uncaughtException(Thread t, Throwable e) {
						log4j.fatal(new StringBuilder("An uncaught exception has been thrown in Thread ").append(t.getName()).toString(), e);
					}
				});
		

		
		ChunkDataEvent chunkDataEvent = null;
		
		// Flows that got at least one chunk in the current drain; only these are advanced after
		// it.
		final HashSet <Integer> flowsProcessed = new HashSet<Integer>();
		
		while (!shutDownThreadRequest) {
			
			serviceActiveSlowSocketUpdateRequests();

			// The emptiness check is repeated inside the lock, so a shutdown request or a chunk
			// that arrived after the first check skips the wait; every wake-up, including an
			// ignored interrupt, returns to the loop top so socket updates are applied first.
			if (director.areAllDecapsedChunksQueuesEmpty()) {
				synchronized (s2FLock) {
					try { 
						if (!shutDownThreadRequest && director.areAllDecapsedChunksQueuesEmpty()) {
							s2FLock.wait();
						}
					} catch (InterruptedException e1) {}
				}
				continue;				
			}

			
			if (NioServer.chartSampler.isCPActive()) {
				NioServer.chartSampler.sample("BekhoSlowQueue", getSlowQueue_decapsBytes());
			}
			

				chunkDataEvent = null;
				
				flowsProcessed.clear();
				
				// Drains every chunk available now before any flow is advanced, so chunks of one
				// flow arriving on different sockets can fill each other's gaps within a single
				// pass.
				while (!director.areAllDecapsedChunksQueuesEmpty()) {
			
					boolean needRelease = true;
					chunkDataEvent = director.getADecapsedChunk();
					
					// The slow byte count drops as soon as the chunk leaves the slow queue,
					// whatever happens to the chunk next.
					decreaseSlowQueue_decapsBytes(chunkDataEvent.getDataLength());

					final SocketChannelContext dataEventSocketChannelContext = chunkDataEvent.getChunkFace().getSocketChannelContext();
					final SocketChannel dataEventSocketChannel = dataEventSocketChannelContext.getSocketChannel();
					
					final LineSpecs ls = dataEventSocketChannelContext.getLineSpecs();
					
					final ChunkHeader readHeader = chunkDataEvent.getChunkFace().getChunkHeader();
					
					final int len = readHeader.getLength();
					byte[] decapsedBuffer = chunkDataEvent.getData();
					
					final boolean isCommand = readHeader.isCommand();
					
					final int seqNum = chunkDataEvent.getChunkFace().getSeqNum();
					
					final boolean isFECDuplicated = readHeader.isHasBeenFECd();

					final boolean needOrderedDelivery = readHeader.isNeedOrderedDelivery();
					
					final int flowId = readHeader.getFlowId();
					
					// A flowId outside either per-flow structure would index out of range below,
					// so the chunk is logged and returned to the allocator.
					if (flowId < 0 || flowId >= inSeqNum.length || flowId >= receiveQueueArrayList.size()) {
						log4j.error(new StringBuilder("Dropping a chunk with flowId=").append(flowId).append(" outside of the supported range.").toString());
						chunkDataEventAllocator.release(chunkDataEvent);
						chunkDataEvent = null;
						continue;
					}
					
					if (isCommand) {
						
						// For this command the header length holds the command code; the payload
						// carries one 4-byte int per flow, read at offset i<<2 (flow 3 from bytes
						// 12 to 15) and recorded as that socket's next sequence number for the
						// flow.
						if (len == NioServer.CMD_REPORTSEQNUMS && decapsedBuffer != null && decapsedBuffer.length >= NioServer.REPORTSEQNUMS_ARGUMENTLENGTH) { // a command carrying the peer's sequence numbers of every flow

							byte[] seqNumsArray = null;

							int i=0;

							seqNumsArray = decapsedBuffer;
							
							for (; i < NioServer.BEKHO_MAXFLOWS; i++) {

								if (NioServer.chartSampler.isCPActive()) {
									receiveQueueTimers.put(seqNum, System.nanoTime());
								}
								
								registerInNextSeqNumMap(dataEventSocketChannelContext, i, IntegerByteArrayConverter.byteArrayToInt(seqNumsArray, (i<<2)));
							}

						}

						
					} else {
						
						// A negative data length stops the whole program through
						// NioServer.killTrelo, after logging the socket by line name or local
						// port.
						if (len < 0) {
							final String socketDescrStr = (ls != null) ? ls.getName() : String.valueOf(dataEventSocketChannel.socket().getLocalPort());
							log4j.fatal(new StringBuilder("WoW I'm about to process a dataEvent with negative len=").append(len).append(", this is for socket:").append(socketDescrStr).toString());
							log4j.fatal("This was very interesting! Unfortunately I can't proceed with a negative len, so I now need to shut this socket down...");
							
							log4j.fatal("Naaah, System.exit() has more chances to be observed sometime. Shutting down program.");
							System.out.println(new StringBuilder(new Date().toString()).append("@@@@@@@@@@@@@@@@@ WOW len=").append(len).append(" EXIT PROGRAM FOREVER BYE @@@@@@@@@@@@@@@@@").toString());
							
							NioServer.killTrelo();
						}	

					}

						// Set when the chunk must bypass the receive map, leaving inSeqNum
						// unchanged.
						boolean sendImmediately = false;						
						
						flowsProcessed.add(flowId);
						
						// The chunk is older than expected under SequenceNumber's ordering; maxSN
						// is what getMaxNextSeqNum derives from the active sockets, and the three
						// cases below choose between forwarding, dropping and resetting the flow.
						if (NioServer.PRESERVE_ORDERING && SequenceNumber.isLessThanSeqNum(seqNum, inSeqNum[flowId])) { // if the packet we just got is older than the one we want
							
							final int maxSN = SequenceNumber.getMaxNextSeqNum(inSeqNum, flowId, seqNum, bekhosAllActiveSlowSockets);
							
					
							if (NioServer.isDebugEnabled && ((!isCommand) || (NioServer.isTraceEnabled))) {

								String channelDescription = null;

								if (ls == null) {
									channelDescription = " with port:"; 
									channelDescription += dataEventSocketChannel.socket().getLocalPort();

								} else {
									channelDescription = new StringBuilder(": ").append(ls.getName()).toString();
								}
								final String msg = new StringBuilder("To inSeqNum htan ").append(inSeqNum[flowId]).append(" kai phra MIKROTERO seqNum=").append(seqNum).append(", gia to flowId=").append(flowId).append(" apo to channel").append( channelDescription ).toString();

								if (!isCommand) {
									log4j.debug(msg);
									log4j.debug(SequenceNumber.getInSeqNumStats(flowId, bekhosAllActiveSlowSockets));		
								} else {
									log4j.trace(msg);
									log4j.trace(SequenceNumber.getInSeqNumStats(flowId, bekhosAllActiveSlowSockets));								
								}
								

							}

							
							/**
							 * The chunk came from a socket that is no longer active: pass it on without touching inSeqNum.
							 */
							if (!bekhosAllActiveSlowSockets.contains(dataEventSocketChannelContext)) {
								if (NioServer.isDebugEnabled) {
									log4j.debug(new StringBuilder("AXA!! EIXE KOPEI ONTWS TO KOLOCHANELO KAI EIDAME AYTA POY EFTYSE PRIN KLEISEI. ARA DEN PEIRAZW TO inSeqNum telika!").toString());
								}
						
								
								sendImmediately = true;
							}
							

							
							else if (!SequenceNumber.isLessThanSeqNum(maxSN, SequenceNumber.decrSeqNum(inSeqNum[flowId]))) {
								
								// Here maxSN is at least inSeqNum-1, so the active sockets already
								// stand at or beyond this flow's position; a FEC copy is dropped
								// after the socket records its seqNum.
								if (isFECDuplicated) {
									
									if (NioServer.isTraceEnabled) {

										log4j.trace(new StringBuilder("PARALABAME ENA DUPLICATE SEQNUM LOGW TOY FEC FEATURE. EPEIDH YPRXOYN KAI MEGALYTERA SEQNUMS STO MAP THEWRW OTI TO EXW KSANAPARALABEI ARA DE THA TO STEILW, THA TO KANW DROP. KAI DEN PEIRAZW TO inSeqNum!").toString());
									}
									
									/**
									 * Only record this seqNum for the socket.
									 */
									registerInNextSeqNumMap(dataEventSocketChannelContext, flowId, seqNum);
									
									if (NioServer.chartSampler.isCPActive()) {
										NioServer.chartSampler.sample("BekhoNeoLen", len);
									}
									
									// drop this duplicate packet
									chunkDataEventAllocator.release(chunkDataEvent);
									chunkDataEvent = null;
									continue;
								}							

		

								if (NioServer.isDebugEnabled) {
									if (isCommand) {
										if (NioServer.isTraceEnabled) {
											log4j.trace(new StringBuilder("PHRAME ENA HEARTBEAT/COMMAND ME ENA ELAFRWS PALIO REUSED SEQNUM. OMWS YPARXOYN KAI MEGALYTERA SEQNUMS STO MAP. ARA DEN PEIRAZW TO inSeqNum telika!").toString());
										}
									} else {
										log4j.debug(new StringBuilder("AXA!! FAINETAI OTI MOLIS EIXE SYNDETHEI TO CHANNEL KAI MAS EFERE ENA ELAFRWS PALIO SEQNUM. OMWS YPARXOYN KAI MEGALYTERA SEQNUMS STO MAP. ARA DEN PEIRAZW TO inSeqNum telika!").toString());
									}
									
								}
								
								
								// A non-FEC chunk in the same case is forwarded unchanged and only
								// the socket's record moves.
								sendImmediately = true;
								
								registerInNextSeqNumMap(dataEventSocketChannelContext, flowId, seqNum);
								
							} else { 

								if (NioServer.isDebugEnabled) {
									log4j.debug(new StringBuilder("WOWOW FOBERO EGINE LEEI RESTART APO APENANTI!!! ELA RE MAGKA MOY! to inSeqNum htan ").append(inSeqNum[flowId]).append(" kai tha ginei ").append(seqNum).append(", gia to flowId=").append(flowId).toString());							
								}

								// Every socket is behind the expected number, which is taken as a
								// restart from the peer: queued chunks below seqNum are flushed,
								// inSeqNum becomes seqNum, and this chunk then goes through normal
								// queuing because sendImmediately stays false.
								sendAllInSeqNumsUpTo(flowId, seqNum);														

								
							}


						}
						
						
						if (NioServer.PRESERVE_ORDERING && !sendImmediately) {
							
							// A data chunk whose seqNum is already held in the receive queue is a
							// duplicate: the socket records the seqNum and the chunk is released.
							if ((!isCommand) && receiveQueueArrayList.get(flowId).containsKey(seqNum)) {
								registerInNextSeqNumMap(dataEventSocketChannelContext, flowId, seqNum);
								chunkDataEventAllocator.release(chunkDataEvent);
								chunkDataEvent = null;
								continue;
							}
							
							// Data that needs no order is forwarded at once, yet its seqNum still
							// enters the map below with a null value; the key lets the later drain
							// step over that number and lets the duplicate check above catch a
							// repeat, and sendFromReceiveQueue skips the null.
							if ((!needOrderedDelivery) && (!isCommand)) {
								
								
								sendToFastChannel(chunkDataEvent);
								
								needRelease  = false;
								
								chunkDataEvent = null;
							}
								
							
							// Ordered data waits in the map until inSeqNum reaches it; commands
							// are never queued and are released at the end, but their seqNum is
							// still recorded for the socket.
							if (!isCommand) {
								receiveQueueArrayList.get(flowId).put(seqNum, chunkDataEvent);
								
								// no release, this is in receiveQueueArrayList
								needRelease = false;
							}

							
							
							if (NioServer.chartSampler.isCPActive()) {
								receiveQueueTimers.put(seqNum, System.nanoTime());
							}
							
							registerInNextSeqNumMap(dataEventSocketChannelContext, flowId, seqNum);
							
						} else {
							// Without ordering, or for an immediate send, data goes straight to
							// the fast queue and commands are only released.
							if (!isCommand) {						
								sendToFastChannel(chunkDataEvent);
								
								needRelease  = false;
								
							}

						}

						
						// Anything not handed to the fast queue or stored in the receive map goes
						// back to the allocator here.
						if (needRelease ) {
							chunkDataEventAllocator.release(chunkDataEvent);
							chunkDataEvent = null;
						}

				}
			

			if (NioServer.PRESERVE_ORDERING && (!flowsProcessed.isEmpty())) {
				for (final Integer integer : flowsProcessed) {
					final int flowId = integer.intValue();
										
					// When the expected number is not queued, getMinNextSeqNum is consulted, with
					// 0 taken as no value; if inSeqNum is behind that minimum, the flow jumps to
					// it, sending any queued chunks in between.
					if (!(receiveQueueArrayList.get(flowId).containsKey(inSeqNum[flowId]))) {
						int minNextSeqNum = 0;
						// the expected seqNum is missing, check whether it was skipped because of a failover
						if ((minNextSeqNum = SequenceNumber.getMinNextSeqNum(inSeqNum, flowId, bekhosAllActiveSlowSockets)) != 0) {
							if (SequenceNumber.isLessThanSeqNum(inSeqNum[flowId], minNextSeqNum) ) {
								if (NioServer.isDebugEnabled) {
									log4j.debug(new StringBuilder("WOW! POLY SPECIAL LELE FAILOVER SE LEITOURGIA SKIPPING INSEQNUMS: ").append(inSeqNum[flowId]).append(" ews kai ").append(minNextSeqNum - 1).append(" gia to flowId=").append(flowId).append(". Sending any of them").toString());
									log4j.debug(SequenceNumber.getInSeqNumStats(flowId, bekhosAllActiveSlowSockets));
								}
								sendAllInSeqNumsUpTo(flowId, minNextSeqNum);								
							}
						}


					}

					// Sends consecutive queued chunks; with inSeqNum 5 and keys 5, 6 and 8 it
					// sends 5 and 6 and stops with inSeqNum at 7.
					while (receiveQueueArrayList.get(flowId).containsKey(inSeqNum[flowId])) {
						sendFromReceiveQueue(flowId);

						inSeqNum[flowId] = SequenceNumber.incSeqNum((inSeqNum[flowId]));
						
					}
					
				}
			}				
			

		}

	}
	
	/**
	 * 
	 */
	private void serviceActiveSlowSocketUpdateRequests() {
		// Applies the selectors' ADD and REMOVE requests in queue order; in the shown code only
		// this method changes bekhosAllActiveSlowSockets, and it runs at the start of each loop
		// pass on this thread.
		final ArrayDeque <ActiveSlowSocketUpdateRequest> requestsList = director.getS2FBekhoSlowSocketsUpdatesFromAllSelectors();

		while (!requestsList.isEmpty()) {
			
			final ActiveSlowSocketUpdateRequest update = requestsList.poll();		
		
			if (update != null) {
				
				switch (update.getOp()) {
				case ADD: 
					bekhosAllActiveSlowSockets.add(update.getSocketChannelContext());
					break;
				case REMOVE: 
					bekhosAllActiveSlowSockets.remove(update.getSocketChannelContext());
					break;
				}
			}
			
		}
	}
	
	/**
	 * Base-2 logarithm; in this class it serves only the cleanup cost estimate, where n is a
	 * receive map size above zero.
	 */
	public static double log2(int n) {
		if (n <= 0) throw new IllegalArgumentException();
		return Math.log(n) / Math.log(2);
	}

	/**
	 * 
	 * @param flowId
	 * @param excludingSeqNum
	 */
	private void sendAllInSeqNumsUpTo(int flowId, int excludingSeqNum) {

		
		// Forward distance from inSeqNum to excludingSeqNum; a smaller target is treated as
		// wrapping at Integer.MAX_VALUE, so inSeqNum MAX_VALUE-2 and target 3 give 5.
		final int seqNumDistance;
		
		if (excludingSeqNum >= inSeqNum[flowId]) {
			seqNumDistance = excludingSeqNum - inSeqNum[flowId];
		} else {
			seqNumDistance = (Integer.MAX_VALUE-inSeqNum[flowId])+excludingSeqNum;
		}
		
		final int totalEntries = receiveQueueArrayList.get(flowId).size();
		
		// With nothing queued there is nothing to send, so inSeqNum jumps straight to the target.
		if (totalEntries == 0) {
			log4j.debug("The receiveQueue is empty (size==0) so there is nothing to clean up...");
			
			inSeqNum[flowId] = excludingSeqNum;
			
			return;
		}
		
		// Estimated cost of sorting the keys against walking each number: for 8 entries it is
		// 3*9+16 = 43, so a distance up to 43 is walked one number at a time and anything larger
		// takes the sorted path.
		final double alternativeCost = (log2(totalEntries) * (totalEntries+1))+2*totalEntries;

		if (seqNumDistance <= alternativeCost) {
			if (NioServer.isDebugEnabled) {
				log4j.debug(new StringBuilder("Choosing to clean up by incrementing inSeqNum sequentially. The decision was made for a seqNum distance of ").append(seqNumDistance).append(" vs ").append(alternativeCost).append(" alternativeCost for ").append(totalEntries).append(" totalEntries .").toString());
			}

			// Walks each number, sending those present and skipping gaps, using incSeqNum so the
			// walk follows the same wrap as the rest of the class.
			while (inSeqNum[flowId] != excludingSeqNum) {
				// the queue may have gaps
				if (receiveQueueArrayList.get(flowId).containsKey(inSeqNum[flowId])) {
					sendFromReceiveQueue(flowId);
				}
				

				inSeqNum[flowId] = SequenceNumber.incSeqNum(inSeqNum[flowId]);
			}
			return;
		}
		
		if (NioServer.isDebugEnabled) {
			log4j.debug(new StringBuilder("Choosing to clean up by sorting the keySet of the receiveQueue. The decision was made for a seqNum distance of ").append(seqNumDistance).append(" vs ").append(alternativeCost).append(" alternativeCost for ").append(totalEntries).append(" totalEntries .").toString());
		}
		// Sorted path: keys are sorted ascending and the search finds inSeqNum or the position
		// where it would be inserted, so keys below inSeqNum are left alone on the non-wrapping
		// path.
		final List<Integer> list = new ArrayList<Integer>(receiveQueueArrayList.get(flowId).keySet());
		
		Collections.sort(list);
		
		int firstElementToCleanUp = Collections.binarySearch(list, Integer.valueOf(inSeqNum[flowId]));
		
		if (firstElementToCleanUp < 0) {
			// binarySearch returns -(insertion point) - 1 if the key can't be found.
			
			// That way I can get the insertion point:
			firstElementToCleanUp = -firstElementToCleanUp-1;
		}
		
		// No wrap: sends keys from inSeqNum up to but excluding the target, setting inSeqNum to
		// each key first because sendFromReceiveQueue removes the entry at inSeqNum.
		if (excludingSeqNum > inSeqNum[flowId]) {

			for (int i=firstElementToCleanUp; (i<totalEntries); i++) {

				final int aSeqNum = list.get(i).intValue();

				if (aSeqNum >= excludingSeqNum) {
					break;
				}

				inSeqNum[flowId] = aSeqNum;
				sendFromReceiveQueue(flowId);
			}
			
			inSeqNum[flowId] = excludingSeqNum;

			return;
		}

		// the range wraps around: send the tail of the sorted keys, then the head below excludingSeqNum
		for (int i=firstElementToCleanUp; (i<totalEntries); i++) {

			final int aSeqNum = list.get(i).intValue();

			inSeqNum[flowId] = aSeqNum;
			sendFromReceiveQueue(flowId);
		}

		// Head of the wrapped range: keys below the insertion point, stopping at the first one not
		// below excludingSeqNum.
		for (int i=0; i<firstElementToCleanUp; i++) {

			final int aSeqNum = list.get(i).intValue();

			if (aSeqNum >= excludingSeqNum) {
				break;
			}

			inSeqNum[flowId] = aSeqNum;
			sendFromReceiveQueue(flowId);
		}
		
		// The target becomes the next expected number, whichever path ran.
		inSeqNum[flowId] = excludingSeqNum;

	}	
	
	/**
	 * 
	 * @param flowId
	 */
	private void sendFromReceiveQueue(final int flowId) {
		
		// Removes and forwards the entry at inSeqNum[flowId]; a missing key or a null placeholder
		// sends nothing, and advancing inSeqNum is left to the caller.
		final ChunkDataEvent chunkDataEvent = receiveQueueArrayList.get(flowId).remove(Integer.valueOf(inSeqNum[flowId]));

		if (NioServer.chartSampler.isCPActive()) {
			
			final Long timer = receiveQueueTimers.remove(Integer.valueOf(inSeqNum[flowId]));
			
			if (timer != null) {
				final long timerDifferenceMillis = (System.nanoTime()-timer) / 1000000;
				NioServer.chartSampler.sample("ReceiveQueueTimer", timerDifferenceMillis);
			}	
				
		}
		
		if (chunkDataEvent != null) {
			sendToFastChannel(chunkDataEvent);
		}		
	}
	
	/**
	 * 
	 */
	private void registerInNextSeqNumMap(SocketChannelContext socketChannelContext, int flowId, int seqNumToRegister) {	

		// Records the number per socket and per flow; this worker's own inSeqNum is not changed.
		socketChannelContext.getInSeqNums()[flowId] = seqNumToRegister;
	}




	public void shutDownThread() {

		// The flag is set before the notify, so the woken thread sees it on its re-check and
		// leaves the loop.
		shutDownThreadRequest = true;
		
		notifyS2FBekho();
	
	}

	public void notifyS2FBekho() {

		synchronized(s2FLock) {
			s2FLock.notifyAll();
		}
		
	}


	/**
	 * Convenience method to register a decrease in the {@link #slowQueue_decapsBytes}
	 * @param len 
	 */
	public void decreaseSlowQueue_decapsBytes(int len) {
		// Called in run as each chunk is taken from the director; increaseSlowQueue_decapsBytes is
		// the matching increment.
		slowQueue_decapsBytes.addAndGet(-len);
		
	}

	/**
	 * Convenience method to register an increase in the {@link #slowQueue_decapsBytes}
	 * @param len 
	 */
	public void increaseSlowQueue_decapsBytes(int len) {
		slowQueue_decapsBytes.addAndGet(len);
		
	}



	public long getSlowQueue_decapsBytes() {
		return slowQueue_decapsBytes.get();
	}



	public void setChunkDataEventAllocator(final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) {
		this.chunkDataEventAllocator = chunkDataEventAllocator;		
	}

}
