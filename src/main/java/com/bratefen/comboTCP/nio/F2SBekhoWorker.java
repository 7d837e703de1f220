/*
 * Runs one worker thread that takes packets read from the fast side and holds them in
 * per-traffic-class queueing disciplines. It then writes them to the active slow channels through
 * BekhoSenders, each tagged with a per-flow sequence number and a chunk header. The reader hands
 * packets in through a bounded single-producer queue. Other threads post slow-socket changes,
 * rate, latency and loss updates, heartbeats and commands through concurrent queues, and run()
 * drains all of these on its own thread. When nothing can be written or moved it sleeps on a lock
 * until notifyF2SBekho() is called or the next metrics deadline passes. It also runs periodic
 * tasks (salt perturbation, leg metric checks, compression statistics dumps) and rewrites the
 * tunnel's tc shaping through an external script when the summed line rates change.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.debug.KMPMatch;
import com.bratefen.comboTCP.nio.legPerfEstimation.IptablesPerformanceMetricsSource;
import com.bratefen.comboTCP.nio.legPerfEstimation.KernelPerformanceMetricsSource;
import com.bratefen.comboTCP.nio.legPerfEstimation.LegPerformanceMetricsSource;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.ChunkHeader;
import com.bratefen.comboTCP.nio.packetHolders.PacketDataUtils;
import com.bratefen.comboTCP.nio.packetHolders.PacketFace;
import com.bratefen.comboTCP.nio.queueing.FastQueueSizeCalculator;
import com.bratefen.comboTCP.nio.queueing.FifoQdisc;
import com.bratefen.comboTCP.nio.queueing.Fq_CoDelQdisc;
import com.bratefen.comboTCP.nio.queueing.HostNestedFq_CoDelQdisc;
import com.bratefen.comboTCP.nio.queueing.LegWERR;
import com.bratefen.comboTCP.nio.queueing.Qdisc;
import com.bratefen.comboTCP.nio.queueing.SfqQdisc;
import com.bratefen.comboTCP.nio.sslPack.ssl.SSLChannel;
import com.bratefen.comboTCP.nio.stats.AllPacketSizesCompressionStats;
import com.bratefen.comboTCP.nio.stats.SinglePacketSizeCompressionStats;
import com.bratefen.commonUtils.TextFileUtils;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SelectionKey;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.LongAdder;

import org.jctools.queues.SpscArrayQueue;
import org.xerial.snappy.Snappy;

public class F2SBekhoWorker implements Runnable {
	private final static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	/**
	 * Volatile so that a request set by shutDownThread() on another thread is seen at the top of
	 * the next main-loop pass.
	 */
	private volatile boolean shutDownThreadRequest = false;
	/**
	 * Monitor the worker waits on when idle; every poster of work wakes it through
	 * notifyF2SBekho().
	 */
	private final Object f2SLock = new Object();
	
	/**
	 * Heartbeats and control commands travel on flow 0, and they read the flow 0 sequence counter
	 * without advancing it.
	 */
	public final static int HEARTBEATORCOMMANDFLOWID = 0;
	
	/**
	 * Running sum, in kbit/s, of the out rates of handshaken slow lines; it grows on handshake,
	 * shrinks on removal and moves by the difference on rate changes, and setupTcTun() scales it
	 * into tc rates.
	 */
	private final LongAdder tcTunSumOutRate = new LongAdder();
	
	/**
	 * Starts true and is cleared in serviceActiveSlowSocketUpdateRequests() when a handshake
	 * completes.
	 */
	private boolean allLinesDown = true;
	
	private final Qdisc[] fastQueues = new Qdisc[MAX_CLASSES]; //one per traffic class: SfqQdisc, FifoQdisc, Fq_CoDelQdisc or HostNestedFq_CoDelQdisc
	private int fastQueueBytes = 0;
	/**
	 * Byte budget for all fast queues together; going above it makes run() start the head-drop
	 * pass.
	 */
	private long fastQueueMaxBytes;
	private final FastQueueSizeCalculator fastQueueSizeCalculatorImpl;
	/**
	 * Byte counter that stands for the fast-queue size only when an FQ-CoDel variant is
	 * configured; it is changed through increaseGlobalBekhoQueueSize() and
	 * decreaseGlobalBekhoQueueSize().
	 */
	private int globalBekhoQueueSize=0;
	
	/**
	 * Sockets reported as added by the selectors and not yet removed; queue creation, loss
	 * evaluation, command fan-out and the metrics source all work on this set.
	 */
	private final HashSet<SocketChannelContext> bekhosAllActiveSlowSockets = new HashSet<>();
	
	/**
	 * Filled from any thread by enqueueLatAndRateUpdateRequest() and drained once per main-loop
	 * pass; loss requests have their own queue because applying them triggers a global loss
	 * reevaluation.
	 */
	private final ConcurrentLinkedQueue<LatRateAndPLUpdateRequest> latAndRateRequestQueue = new ConcurrentLinkedQueue<>();
	private final ConcurrentLinkedQueue<LatRateAndPLUpdateRequest> pLRequestQueue = new ConcurrentLinkedQueue<>();
	
	/**
	 * The send loop serves every pending heartbeat or command before it writes or moves any data
	 * packets.
	 */
	private final ConcurrentLinkedQueue<HeartBeatOrCommandRequest> heartBeatsAndCommandsRequestQueue = new ConcurrentLinkedQueue<>();
	
	/**
	 * When the reader queue holds this many packets, processDataPacket() blocks on FRQ_Lock until
	 * the worker drains it.
	 */
	private final static int FRQ_MAXCAPACITY = 5000; 
	/**
	 * SpscArrayQueue supports one producer thread and one consumer thread, so processDataPacket()
	 * must be called from a single reader thread.
	 */
	private final SpscArrayQueue<ChunkDataEvent> fastReaderQueue = new SpscArrayQueue<>(FRQ_MAXCAPACITY);
	private final Object FRQ_Lock = new Object();
	
	/**
	 * Next sequence number per flow, indexed by flowId; it goes into each packet header and is
	 * advanced with SequenceNumber.incSeqNum() after every send.
	 */
	private final int[] outSeqNum = new int[NioServer.BEKHO_MAXFLOWS];
	
	/**
	 * Packet actually handed to the sender: the dequeued packet itself or the compressed copy that
	 * trimEncapsulate() returns.
	 */
	private ChunkDataEvent encapsulatedPacket;
	
	/**
	 * Starts at 0, so the first main-loop pass runs the periodic tasks at once.
	 */
	private long nextPeriodicCheckExpiration = 0;
	
	public final static int MAX_CLASSES = 8;
	/**
	 * Each class's share, copied from NioServer.classPriorities; it sizes SFQ and FIFO queues and
	 * is the source of classWeight.
	 */
	private final double[] classXPercent = new double[MAX_CLASSES];
    /**
     * Class share divided by the smallest share, so the least favoured class gets weight 1.
     */
    public final double[] classWeight = new double[MAX_CLASSES];
	
	private final SelectorDirector director;
	private final QueuesManagerAbstract qMan;
	private final BekhoSenders bekhoSender;
    
    private final LegPerformanceMetricsSource legPerformanceMetricsSource;
    
    private final PacketDataUtils packetDataUtils = new PacketDataUtils(true, false);
    
    /**
     * Pool for packet buffers; every packet this worker drops or no longer needs goes back through
     * release().
     */
    private ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;

    private DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Day stamp of the last compression dump; a change of day makes runPeriodicTasks() move the
     * finished day's stats into the _yesterday files.
     */
    private String previousCheckDay = LocalDateTime.now().format(dtf);
    /**
     * Legs whose checkIn() is told the class of each packet moved into the fast queues.
     */
    private final HashSet<LegWERR> allLegWERRs = new HashSet<>();
    
	public F2SBekhoWorker(SelectorDirector director, long bekhofastqueue_max_bytes, ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator){
		this.director = director;
		fastQueueMaxBytes = bekhofastqueue_max_bytes;
		this.chunkDataEventAllocator = chunkDataEventAllocator;

		// Fills index 0 up to, but not including, the last index with 1, so those flows start
		// numbering at 1.
		Arrays.fill(outSeqNum, 0, outSeqNum.length-1, 1); //1 positive int
		
		if (NioServer.USE_KERNEL_LEG_PERF_METRICS) {
			legPerformanceMetricsSource = new KernelPerformanceMetricsSource(this, bekhosAllActiveSlowSockets);
		} else {
			legPerformanceMetricsSource = new IptablesPerformanceMetricsSource(this, bekhosAllActiveSlowSockets);
		}
		
		// Starts at 1.0, the largest share possible, and ends as the smallest class share, which
		// becomes the weight divisor.
		double minPercent = 1.0;
		
		for (int i = 0; i < NioServer.classPriorities.length; i++) {
			classXPercent[i] = NioServer.classPriorities[i];
			if (minPercent > classXPercent[i]) {
				minPercent = classXPercent[i];
			}
			if (NioServer.QDISC_TYPE == NioServer.QDiscType.QDISC_SFQ) {
				// SFQ and FIFO get a byte limit in proportion to the class share: with
				// fastQueueMaxBytes 1,000,000 and a share of 0.3, the class holds 300,000 bytes.
				fastQueues[i] = new SfqQdisc((int)(classXPercent[i] * fastQueueMaxBytes), chunkDataEventAllocator);
			} else if (NioServer.QDISC_TYPE == NioServer.QDiscType.QDISC_FQ_CODEL) {
				// FQ-CoDel variants split the budget equally, whatever the shares: 4 classes of a
				// 1,000,000 budget get 250,000 bytes each.
				fastQueues[i] = new Fq_CoDelQdisc((int) (fastQueueMaxBytes / NioServer.classPriorities.length), this, chunkDataEventAllocator);
			} else if (NioServer.QDISC_TYPE == NioServer.QDiscType.QDISC_HOST_FQ_CODEL) {
				fastQueues[i] = new HostNestedFq_CoDelQdisc((int) (fastQueueMaxBytes / NioServer.classPriorities.length), this, chunkDataEventAllocator);
			} else {
				fastQueues[i] = new FifoQdisc((int) (classXPercent[i] * fastQueueMaxBytes), chunkDataEventAllocator);
			}
		}
		
		// For shares 0.5, 0.3 and 0.2 the minimum is 0.2, which gives weights 2.5, 1.5 and 1.0.
		for (int i = 0; i < NioServer.classPriorities.length; i++) {
			classWeight[i] = classXPercent[i] / minPercent;
		}
		
		// SFQ and FIFO queues each report their own bytes, so emptiness and size are found by
		// scanning every configured class.
		if (NioServer.QDISC_TYPE != NioServer.QDiscType.QDISC_FQ_CODEL && NioServer.QDISC_TYPE != NioServer.QDiscType.QDISC_HOST_FQ_CODEL) {
			fastQueueSizeCalculatorImpl = new FastQueueSizeCalculator() {
				@Override
				public boolean isFastQueueEmpty() {
					for (int i = 0; i < NioServer.classPriorities.length; i++) {
						if (!fastQueues[i].isEmpty()) {
							return false;
						}
					}
					return true;
				}

				@Override
				public long getFastInQueueSize() {
					int result = 0;
					for (int i = 0; i < NioServer.classPriorities.length; i++) {
						result += fastQueues[i].getQueuedBytes();
					}
					return result;
				}
			};
		} else {
			// FQ-CoDel variants are measured by the shared globalBekhoQueueSize counter instead of
			// a scan; any value at or below zero counts as empty.
			fastQueueSizeCalculatorImpl = new FastQueueSizeCalculator() {
				@Override
				public boolean isFastQueueEmpty() {
					if (globalBekhoQueueSize <= 0) {
						return true;
					} else {
						return false;
					}
				}
				
				@Override
				public long getFastInQueueSize() {
					return globalBekhoQueueSize;
				}
			};
		}
		
		if (NioServer.ALLOW_SPL) {
			qMan = new QueuesManagerSPL(this, chunkDataEventAllocator, bekhosAllActiveSlowSockets);
		} else {
			qMan = new QueuesManagerSimple(this, chunkDataEventAllocator, bekhosAllActiveSlowSockets);
		}
		
		// Built last because it needs the queue manager created just above.
		bekhoSender = new BekhoSenders(this, qMan, director, chunkDataEventAllocator);
	}
	
	public LegPerformanceMetricsSource getLegPerformanceMetricsSource() {
		return legPerformanceMetricsSource;
	}
	
	boolean isFastQueueEmpty(){
		return fastQueueSizeCalculatorImpl.isFastQueueEmpty();
	}

	public long getFastInQueueSize(){
		return fastQueueSizeCalculatorImpl.getFastInQueueSize();
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("F2SBekhoWorker");
		
		int SETPRIO = NioServer.BTPRIO;
		if (NioServer.isInfoEnabled) {
			log4j.info("Setting " + Thread.currentThread().getName() + " thread's priority to " + SETPRIO + ".");
		}
		Thread.currentThread().setPriority(SETPRIO);
		
		// Installs a JVM-wide default handler, so it covers every thread that has no handler of
		// its own, not just this worker.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				log4j.fatal("An uncaught exception has been thrown in Thread " + t.getName(), e);
			}
		});
		
		ChunkDataEvent packetDataEvent = null;
		// The time is read lazily: once per write burst or command, then reused for every send in
		// it.
		boolean nowmsIsStale = true;
		long nowms=0;
		
		// Each pass applies socket changes, periodic tasks, loss and rate updates in that order,
		// then either sleeps or runs the send loop.
		while (true) {
			if (shutDownThreadRequest) {
				destroyQueueImpls();
				break;
			}
			
			// Socket changes are applied before loss requests, so loss requests for sockets added
			// in this pass pass the membership check in processPLUpdateRequests().
			boolean hadSlowSocketUpdate = serviceActiveSlowSocketUpdateRequests();
			nowms = System.nanoTime()/1000000L;
			runPeriodicTasksIfExpired(nowms);
			
			boolean hadPLUpdate = processPLUpdateRequests();
			
			// The reevaluation runs once per pass, however many updates arrived.
			if (hadSlowSocketUpdate || hadPLUpdate) {
				qMan.reevaluateGlobalPacketLossState(bekhosAllActiveSlowSockets);
			}
			
			processLatAndRateUpdateRequests();
			
			// The sleep is capped by the metrics source's next statistics deadline, so its
			// sampling stays on time.
			long maxWait = legPerformanceMetricsSource.getNextDoStatDelay(nowms);
			
			// Sleeps only when there is nothing to do: no heartbeat or command pending, no channel
			// able to take data, nothing waiting from the reader, and fast queues within budget,
			// so no drop pass is due.
			if (heartBeatsAndCommandsRequestQueue.isEmpty() && qMan.cannotKeepWriting() && fastReaderQueue.isEmpty() && getFastInQueueSize() <= fastQueueMaxBytes) {
				if (maxWait > 0) {// avoids waiting with a non-positive timeout
					synchronized (f2SLock) {
						try {
							f2SLock.wait(maxWait); //woken up early by notifyF2SBekho()
						} catch (InterruptedException e) {}
					}
				}
			} else {
				if (NioServer.chartSampler.isCPActive()) {NioServer.chartSampler.sample("BekhoFastQueue", getFastInQueueSize());}
				
				packetDataEvent = null;
				nowmsIsStale = true;
				// Each pass either sends one heartbeat or command, or, once none are left, does
				// one write-and-refill round and leaves.
				while (true) {
					if (heartBeatsAndCommandsRequestQueue.isEmpty()) {
						boolean packetsDequeuedFromBekhoFastQueue=false;
						//----------- Send packets from the fast queues to the slow channels --------------------
						nowmsIsStale = true;
						// Keeps writing while the queue manager reports that some channel can
						// accept data.
						while (!qMan.cannotKeepWriting()) {					
							if (nowmsIsStale) {nowms = System.nanoTime()/1000000L; nowmsIsStale=false;}
							
							packetDataEvent = null;
							// Picks the best leg for an OVPNMTU-sized packet; a null leg or an
							// empty class yields no packet, and the loop asks again.
							LegWERR legWERR = qMan.setNew2BestQueueKeys(NioServer.OVPNMTU);
							if (legWERR != null) {
								packetDataEvent = legWERR.getPacketFromNextDequeueTrafficClass();
								packetsDequeuedFromBekhoFastQueue = true;
							}
							
							if (packetDataEvent==null) continue;
							
							PacketFace packetFace = packetDataEvent.getPacketFace();
							// Lazily analysed packets get their flow, ordering and FEC decisions
							// only now, just before encapsulation, which needs them in the header.
							if (packetFace.isLazilyAnalysed()) {
								packetFace.determineFlowId();
								packetFace.determineOrderedDeliveryNeed();
								packetFace.determineMustFEC();
							}
							int flowId = packetFace.getFlowId();
							if (flowId < 0) {
								log4j.error("Popopo flowId=" + flowId + ". Xamos tha ginei tha kollhsoune ola. packetFace.isLazilyAnalyzed()=" + packetFace.isLazilyAnalysed());
								log4j.error(packetDataEvent.toString());
								log4j.error(packetFace.toString());
							}
							
							// Uses the flow's current number; the counter moves on only after the
							// send call.
							encapsulatedPacket = trimEncapsulate(outSeqNum[flowId], packetDataEvent, false);
							
							if (NioServer.chartSampler.isCPActive()) {NioServer.chartSampler.sample("BekhoNeoThisLen", packetDataEvent.getDataLength());}
							
							// FEC packets are duplicated across slow channels and other packets go
							// to one channel; both cases advance the flow's number by exactly one.
							if(packetFace.doFEC()){
								bekhoSender.sendDuplicatesToSlowChannels(encapsulatedPacket, nowms);
								outSeqNum[flowId] = SequenceNumber.incSeqNum(outSeqNum[flowId]);
							} else {
								bekhoSender.sendToASlowChannel(encapsulatedPacket, nowms);
								outSeqNum[flowId] = SequenceNumber.incSeqNum(outSeqNum[flowId]);
							}
						}
						//--------- none of the channels can take more packets now; move the read packets into the fast queues ------------------
						boolean fastReaderQueueSizeReduced=false;
						
						// Moves every packet waiting in the reader queue into the fast queue of
						// its traffic class.
						while (true) {
							if (fastReaderQueue.isEmpty()) {
								// Wakes a reader blocked in processDataPacket() only if this round
								// freed at least one slot.
								if (fastReaderQueueSizeReduced) {
									synchronized (FRQ_Lock) {
										FRQ_Lock.notify();
									}
								}
								
								if (!packetsDequeuedFromBekhoFastQueue) { //skip the drop pass if we did dequeue packets
									//preventive action so that this thread doesnt run out of heap space
									boolean logEntryOnce=false;
									while(true) {
										// Drops packets from the queue heads until the total is
										// back within fastQueueMaxBytes; each drop is counted and
										// its buffer returned to the pool.
										if (getFastInQueueSize() <= fastQueueMaxBytes) {
											if (logEntryOnce) {
												log4j.info("HEY HEY done dropping packets. New fastInQueueSize=" + getFastInQueueSize() + ".");
											}
											break; //breaking out of preventive action
										}
										
										if (!logEntryOnce) {
											log4j.info("HEY HEY dequeueing and dropping packets to reduce FASTINQUEUESIZE and avoid out of heap space errors. Action starting with params: fastQueueMaxBytes:" + fastQueueMaxBytes + ", fastInQueueSize=" + getFastInQueueSize() + ".");
											logEntryOnce=true;
										}
										
										LegWERR legWERR = qMan.setNew2BestQueueKeys(NioServer.OVPNMTU);
										if (legWERR != null) {
											ChunkDataEvent chunkDataEvent = legWERR.getPacketFromNextDequeueTrafficClass();
											if (chunkDataEvent != null) {
												if (NioServer.isDebugEnabled) {log4j.debug("####################################### FULL BEKHOBUFFER DROPPING PACKET --- F2SBEKHOWORKER EXTERNAL HEADDROP_1 ######################");}
												SelectingWorker.incPacketsDropped();
												chunkDataEventAllocator.release(chunkDataEvent);
											}
										} else {
											// With no leg available, each pass removes one packet
											// from every class, so classes lose packets at the
											// same pace regardless of weight.
											for (int i = 0; i < NioServer.classPriorities.length; i++) { //burst (but traffic class aware) queue emptying
												ChunkDataEvent chunkDataEvent = fastQueues[i].remove();
												
												if (chunkDataEvent != null) {
													if (NioServer.isDebugEnabled) {log4j.debug("####################################### FULL BEKHOBUFFER DROPPING PACKET --- F2SBEKHOWORKER EXTERNAL HEADDROP_2 ######################");}
													SelectingWorker.incPacketsDropped();
													chunkDataEventAllocator.release(chunkDataEvent);
												}
											}
										}
									}
								}
								break; //get out of fastReaderQueue draining loop
							} 
							
							// Cannot be null: the queue was just found non-empty and this loop is
							// its only consumer.
							ChunkDataEvent chunkDataEvent = fastReaderQueue.poll();
							fastReaderQueueSizeReduced = true;
							
							//unpack traffic class from packet's PacketFace object
							PacketFace packetFace = chunkDataEvent.getPacketFace();
							if (packetFace.isLazilyAnalysed()) {packetFace.determineTrafficClass();}
							int packetClass = packetFace.getTrafficClass();
							
							// Every leg learns the packet's class before the packet is queued.
							for (LegWERR legWERR : allLegWERRs) {
								legWERR.checkIn(packetClass);
							}
							
							// The class read from the PacketFace is used directly as the index
							// into fastQueues.
							fastQueues[packetClass].add(chunkDataEvent);
						}
						
						break; //get out of hbAndCmd loop
					} else {
						if (nowmsIsStale) {nowms = System.nanoTime()/1000000L; nowmsIsStale=false;}

						//prepare a heartbeat or command packet flowId=0
						HeartBeatOrCommandRequest hbcr = heartBeatsAndCommandsRequestQueue.poll();
						// For CMD_REPORTSEQNUMS the context is null, as queued by
						// serviceActiveSlowSocketUpdateRequests(), and the packet is sent to every
						// active socket instead.
						SocketChannelContext socketChannelContext = hbcr.getSocketChannelContext();

						// If flow 0's next number is 42, the control packet carries 41 and the
						// counter stays at 42.
						int myOutSeqNum = SequenceNumber.decrSeqNum(outSeqNum[HEARTBEATORCOMMANDFLOWID]); //heartbeats and commands reuse the last seqNum sent on flow 0
						
						if (hbcr.isHeartBeat()){
							//send heartbeat packet
							packetDataEvent = trimEncapsulateHeartBeat(myOutSeqNum);
							
							bekhoSender.sendHeartBeatOrCommand(socketChannelContext, packetDataEvent, nowms);
												
						} else { //a command should be sent
							int cmd = hbcr.getCommand();
							// Codes other than CMD_SETLATENCY, CMD_ISETSENDRATE and CMD_REPORTSEQNUMS are polled
							// and discarded without sending anything.
							switch(cmd){
							case NioServer.CMD_SETLATENCY: //latency command
								int latencyMs = hbcr.getCmdArg();
								// The latency in milliseconds travels as the single operand after
								// the header.
								packetDataEvent = trimEncapsulateSingleOperandCommand(myOutSeqNum, NioServer.CMD_SETLATENCY, latencyMs);

								bekhoSender.sendHeartBeatOrCommand(socketChannelContext, packetDataEvent, nowms);
								
								break;
							case NioServer.CMD_ISETSENDRATE: //out rate command
								int rateKBits = hbcr.getCmdArg();
								packetDataEvent = trimEncapsulateSingleOperandCommand(myOutSeqNum, NioServer.CMD_ISETSENDRATE, rateKBits);
								
								bekhoSender.sendHeartBeatOrCommand(socketChannelContext, packetDataEvent, nowms);
								
								break;
							case NioServer.CMD_REPORTSEQNUMS:
								//the 8 byte header is followed by the 256 outSeqNums, 4 bytes each
								packetDataEvent = trimEncapsulateReportSeqNumsCommand(myOutSeqNum);
								byte[] data = packetDataEvent.getData();
								for (int i = 0; i < NioServer.BEKHO_MAXFLOWS; i++) {
									// Flow i's number is written at byte 8 + 4*i; for example,
									// flow 3 occupies bytes 20 to 23.
									IntegerByteArrayConverter.intToByteArray(data, 8 + 4 * i, outSeqNum[i]);
								}
								
								if (NioServer.isDebugEnabled) {log4j.debug("Now preparing the CMD_REPORTSEQNUMS to be sent to our peer");}
								// The reference count starts at the size of the whole set; each
								// inactive socket gives its reference back at once, and the buffer
								// is released here when the count reaches zero.
								packetDataEvent.getPacketFace().setRefs(bekhosAllActiveSlowSockets.size());
								for (SocketChannelContext scContext : bekhosAllActiveSlowSockets) {
									if (scContext.isActive()) {
										if (NioServer.isDebugEnabled) {log4j.debug("Now sending the CMD_REPORTSEQNUMS to " + scContext.getLineSpecs().getName());}
										
										bekhoSender.sendHeartBeatOrCommand(scContext, packetDataEvent, nowms);
										
									} else {
										if (NioServer.isDebugEnabled) {log4j.debug(scContext.getLineSpecs().getName() + " is not active, we will not send the CMD_REPORTSEQNUMS to this channel, we will decrRefs for the packetFace.");}
										
										if (packetDataEvent.getPacketFace().decrRefs() <= 0) {
											if (NioServer.isDebugEnabled) {log4j.debug("The refs for this CMD_REPORTSEQNUMS have reached zero, releasing its packetDataEvent right away...");}
											
											chunkDataEventAllocator.release(packetDataEvent);
										}
									}
								}
								break;
							}
						} //end of command creation and sending
					}
				} //loop ends once all heartbeats and commands have been sent and the fast queues have been refilled
			}
		} //end mainloop
	}
	
	/**
	 * With PERIOD_INTERVAL 1000, a run at nowms 5000 sets the next expiry to 6000, and the tasks
	 * run again only once nowms exceeds 6000.
	 */
	private void runPeriodicTasksIfExpired(long nowms) {
		if (nowms > nextPeriodicCheckExpiration) {
			nextPeriodicCheckExpiration = nowms + NioServer.PERIOD_INTERVAL;
			runPeriodicTasks(nowms);
		}
	}

	private void runPeriodicTasks(long nowms) {
		perturbSalt(nowms);
		
		legPerformanceMetricsSource.runPeriodicChecks(nowms);
		
		if (NioServer.DO_COMPRESSION_STATS) {
			/* DUMP COMPRESSION STATS TO TMPFS */

			if (nowms > NioServer.nextCompressionStatsF1DumpExpiration) {
				// Overall (F1) stats are written every compressionStatsF1IntervalMs; per-size (F2)
				// stats only when their own timer has also expired.
				NioServer.nextCompressionStatsF1DumpExpiration = nowms + NioServer.compressionStatsF1IntervalMs;

				String nowStr = LocalDateTime.now().format(dtf);
				// On a change of day, the finished day is written to the _yesterday files with
				// reset, then the new day's snapshot goes to the current files, and the F2 timer
				// restarts.
				if (!nowStr.equals(previousCheckDay)) {
					//day roll
					NioServer.nextCompressionStatsF2DumpExpiration = nowms + NioServer.compressionStatsF2IntervalMs;
					
					//first we dump the old snapshot
					dumpF1CompressionStats(previousCheckDay, true/*resetValues*/);		
					dumpF2CompressionStats(previousCheckDay, true/*resetValues*/);
					//...and then we dump the new snapshot
					dumpF1CompressionStats(nowStr, false/*resetValues*/);
					dumpF2CompressionStats(nowStr, false/*resetValues*/);
					
					previousCheckDay = nowStr;
				} else {
					//within the same day
					dumpF1CompressionStats(nowStr, false/*resetValues*/);
					
					if (nowms > NioServer.nextCompressionStatsF2DumpExpiration) {
						NioServer.nextCompressionStatsF2DumpExpiration = nowms + NioServer.compressionStatsF2IntervalMs;
						dumpF2CompressionStats(nowStr, false/*resetValues*/);
					}
				}
			}
		}
	}

	/**
	 * Writes a first line with the day, then one line per packet size from 1 to OVPNMTU, skipping
	 * sizes whose stats string is null; with reset set, it targets the _yesterday file and zeroes
	 * each size it wrote.
	 */
	private void dumpF2CompressionStats(String nowStr, boolean reset) {
		String filename;
		if (reset) {
			filename = "/dev/shm/perSizeCompStats_yesterday";
		} else {
			filename = "/dev/shm/perSizeCompStats";
		}
		StringBuilder sb = new StringBuilder(nowStr + "\n");
		
		SinglePacketSizeCompressionStats stat;
		String nextLine;
		
		for (int i = 1; i <= NioServer.OVPNMTU; i++) {
			stat = NioServer.perSizeCompStats.get(i);
			nextLine = stat.getStatsString();
			if (nextLine!=null) {
				sb.append(nextLine + "\n");
				if (reset) {stat.resetValues();}
			}
		}
		
		try {
			// A failed write is only logged; the statistics stay in memory.
			TextFileUtils.writeToFile(filename, sb.toString(), true);
		} catch(FileNotFoundException e) {
			log4j.warn("Could not write to " + filename + ". Details:", e);
		}
	}

	/**
	 * Appends the day and the overall stats; with reset, the stats object is replaced by a fresh
	 * one after the write, so the new day starts from zero.
	 */
	private void dumpF1CompressionStats(String nowStr, boolean reset) {
		String filename;
		if (reset) {
			filename = "/dev/shm/overallCompStats_yesterday";
		} else {
			filename = "/dev/shm/overallCompStats";
		}
		
		try {
			TextFileUtils.writeToFile(filename, nowStr + "," + NioServer.overallCompStats.getStatsString(), true);
		} catch (FileNotFoundException e) {
			log4j.warn("Could not write to " + filename + ". Details:", e);
		}
		
		if (reset) {
			NioServer.overallCompStats = new AllPacketSizesCompressionStats(false);
		}
	}
	
	/**
	 * Drains the selectors' pending socket adds and removes, then their completed handshakes, and
	 * returns true when the caller should reevaluate the global loss state.
	 */
	private boolean serviceActiveSlowSocketUpdateRequests() {
		boolean result = false;

		ArrayDeque<ActiveSlowSocketUpdateRequest> requestsList = director.getF2SBekhoSlowSocketsUpdatesFromAllSelectors();
		//now we traverse that dequeue of requests
		while (!requestsList.isEmpty()) {
			ActiveSlowSocketUpdateRequest update = requestsList.poll();
			if (update != null) {
				switch (update.getOp()) {
					// An added socket only joins the set; its queue is created later, when its
					// handshake is reported below.
					case ADD: {
						SocketChannelContext socketChannelContext = update.getSocketChannelContext();
						bekhosAllActiveSlowSockets.add(socketChannelContext);
						break;
					}
					case REMOVE: {
						SocketChannelContext socketChannelContext = update.getSocketChannelContext();
						bekhosAllActiveSlowSockets.remove(socketChannelContext);
						// Queue, contracts, peer sequence report and tc rate are undone only for
						// sockets that had completed the handshake, since only those had a queue
						// and had their rate added to the sum.
						if (socketChannelContext.isHandshakeDone()) {
							qMan.destroyQueue(socketChannelContext, bekhosAllActiveSlowSockets);
							qMan.renewPurposeContracts();
							
							//send our peer the current sequenceNumbers of all the flows
							requestControlCommandInjection(null, NioServer.CMD_REPORTSEQNUMS, -1);
							
							//update tc settings
							tcTunSumOutRate.add(-socketChannelContext.getLineSpecs().getOutRateKbps());
							setupTcTun();
						}
						result = true;
						break;
					}
				} //end switch update_op
			} 
		}//end of "while requestQueue is not empty"
		
		ArrayDeque<SocketChannelContext> handshakesList = director.getF2SBekhoHandshakesFromAllSelectors();
		while (!handshakesList.isEmpty()) {
			SocketChannelContext handshakeUpdate = handshakesList.poll();
			if (handshakeUpdate != null) {
				if (!handshakeUpdate.isHandshakeDone()) {
					log4j.error("We have been notified about a handshake completion but we cannot confirm this!");
					continue;
				}
				
				LineSpecs ls = handshakeUpdate.getLineSpecs();
				
				if (NioServer.isTraceEnabled) {log4j.trace("Bekho received handshake completed request to activate Queue for " + ls.getName());}
				
				// Reading is enabled only as the last step, after the queue, purpose contracts,
				// peer rate command and tc rate are in place.
				qMan.createNewQueue(handshakeUpdate, bekhosAllActiveSlowSockets);
				setAllLinesDown(false);
				qMan.renewPurposeContracts();

				//update tc settings
				requestControlCommandInjection(handshakeUpdate, NioServer.CMD_ISETSENDRATE, ls.getOutRateKbps());
				tcTunSumOutRate.add(ls.getOutRateKbps());
				setupTcTun();

				//START READING FROM THIS CHANNEL
				SelectingWorker sw = director.getSelectorByLineSpecs(ls);
				sw.addToPendingChanges(new ChangeRequest(handshakeUpdate.getSocketChannel(), ChangeRequest.RequestType.CHANGEOPS, SelectionKey.OP_READ));
				
				result = true; //to trigger reevaluateGlobalPacketLossState(bekhosAllActiveSlowSockets)
			}
		}
		return result;
	}
	
	/**
	 * May be called from any thread; the request is applied on the worker at its next pass.
	 */
	public void enqueueLatAndRateUpdateRequest(LatRateAndPLUpdateRequest req) {
		latAndRateRequestQueue.add(req);
	}
	
	public void enqueuePLUpdateRequest(LatRateAndPLUpdateRequest req) {
		pLRequestQueue.add(req);
	}
	
	/**
	 * Requests for sockets no longer in the active set are discarded, which covers updates that
	 * arrive after a socket was removed.
	 */
	private void processLatAndRateUpdateRequests() {
		while (!latAndRateRequestQueue.isEmpty()) {
			LatRateAndPLUpdateRequest req = latAndRateRequestQueue.poll();
			if (req != null && bekhosAllActiveSlowSockets.contains(req.getSocketChannelContext())) {
				req.applyLatRateAndPLUpdate(this);
			}
		}
	}
	
	//Returns true if at least one packet loss update was applied, so that the caller
	//reevaluates the global packet loss state once, together with any slow socket updates.
	private boolean processPLUpdateRequests() {
		boolean result = false;
		while (!pLRequestQueue.isEmpty()) {
			LatRateAndPLUpdateRequest req = pLRequestQueue.poll();
			if (req != null && bekhosAllActiveSlowSockets.contains(req.getSocketChannelContext())) {
				if (NioServer.isDebugEnabled) {log4j.debug("Ok here is a PL request at last! " + req.getHumanReadableRequestDetails());}
				result = true;
				req.applyLatRateAndPLUpdate(this);
			}
		}
		return result;
	}
	
	public void updateLineInRate(SocketChannelContext socketChannelContext, int newInRateKbit) {
		LineSpecs lSpecs = socketChannelContext.getLineSpecs();
		lSpecs.setInRateKbps(newInRateKbit);

		QueueImpl queueImpl = socketChannelContext.getQueueImpl();
		if (queueImpl != null) {
			// The BDP update is skipped only when the socket has no queue yet.
			queueImpl.setBdp(lSpecs.getOutBDP());
		}

		if (!NioServer.AUTO_TCP_BUFFERS) {
			try {
				socketChannelContext.setSlowSocketTcpSendBufferSize();
			} catch (IOException e) {
				log4j.error("Could not set sendBufferSize for channel: " + lSpecs.getName() + " in updateLineInRate(). Details: ", e);
			}
		}
	}
	
	public void updateLineOutRate(SocketChannelContext socketChannelContext, int newOutRate) {
		LineSpecs lSpecs = socketChannelContext.getLineSpecs();

		int oldOutRate = lSpecs.getOutRateKbps();
		// The argument is multiplied by 8: 1250 becomes 10000 kbit/s, and with an old rate of 8000
		// the difference is 2000.
		int newOutRateKbit = 8 * newOutRate;
		int diff = newOutRateKbit - oldOutRate;
		lSpecs.setOutRateKbps(newOutRateKbit);
		
		socketChannelContext.getQueueImpl().setBdp(lSpecs.getOutBDP());
		
		if (NioServer.SELF_TUNE_RATES_AND_TC) { //tc is only retuned when rates are self-tuned
			// Only the difference is added, so the sum keeps matching the total over all lines.
			tcTunSumOutRate.add(diff);
			setupTcTun();
		}
		
		if (!NioServer.AUTO_TCP_BUFFERS) {
			try {
				socketChannelContext.setSlowSocketTcpSendBufferSize();
			} catch (IOException e) {
				log4j.error("Could not set sendBufferSize for channel: " + lSpecs.getName() + " in updateLineOutRate(). Details: ", e);
			}
		}
		SSLChannel sslChannel = socketChannelContext.getSslChannel();
		sslChannel.updateNoNagleMinDelay(NioServer.USE_MY_NO_NAGLE != NioServer.NONAGLE_STATUS.NONAGLE_FALSE);
		
		// A zero or negative rate is stored locally but not announced to the peer.
		if (newOutRateKbit>0) {
			requestControlCommandInjection(socketChannelContext, NioServer.CMD_ISETSENDRATE, newOutRateKbit); //We have to notify our peer of our OutRate change
		}
	}
	
	public void updateLineLatency(SocketChannelContext socketChannelContext, int newLatency) {
		// Non-positive latencies are ignored and leave the line unchanged.
		if (newLatency <= 0) {
			return;
		}

		LineSpecs lSpecs = socketChannelContext.getLineSpecs();

		lSpecs.setLatency(newLatency);
		socketChannelContext.getQueueImpl().setBdp(lSpecs.getOutBDP());
		
		if (!NioServer.AUTO_TCP_BUFFERS) {
			try {
				socketChannelContext.setSlowSocketTcpSendBufferSize();
			} catch (IOException e) {
				log4j.error("Could not set sendBufferSize for channel: " + lSpecs.getName() + " in updateLineLatency(). Details: ", e);
			}
		}
	}
	
	/**
	 * Called by the reader for each packet; while forwarding is off, the packet goes straight back
	 * to the pool.
	 */
	public void processDataPacket(ChunkDataEvent newPacket) {
		if (!SelectingWorker.isNowForwarding()) {
			chunkDataEventAllocator.release(newPacket); //not forwarding: drop the packet
			return;
		}
		
		while (true) {
			// The fast path takes no lock; FRQ_Lock is used only when the queue is full.
			if (fastReaderQueue.offer(newPacket)) {
				break;
			} else {// queue is full: wait until the bekho thread drains it
				synchronized(FRQ_Lock) {
					// Offering again under the lock covers the case where the worker drains and
					// notifies between the failed offer and the wait, since the worker notifies
					// under the same lock.
					if (fastReaderQueue.offer(newPacket)) {
						break;
					}
					try {
						FRQ_Lock.wait();
					} catch (InterruptedException e) {}
				}
			}
		}
		
		//packet tracing for debugging
		if (NioServer.debug_TRACE_PACKETS) {
			if (KMPMatch.indexOf(newPacket.getData(), newPacket.getDataLength(), NioServer.packetTracePattern) >= 0) {
				if (newPacket.getPacketFace().isLazilyAnalysed()) {newPacket.getPacketFace().determineTrafficClass();}
				log4j.info("The configured Pattern was matched in \"readFast\". Its traffic Class was: " + newPacket.getPacketFace().getTrafficClass());
			}
		}
		// Wakes the worker in case it is sleeping in its idle wait.
		notifyF2SBekho();
		
		if (NioServer.chartSampler.isCPActive()) {NioServer.chartSampler.sample("BekhoDataLen Fast", newPacket.getDataLength());}
	}
	
	protected void notifyF2SBekho() {
		synchronized (f2SLock) {
			f2SLock.notify();
		}
	}
	
	public boolean getAllLinesDown(){
		return allLinesDown;
	}
	
	public void setAllLinesDown(boolean allDown){
		allLinesDown = allDown;
	}
	
	public boolean isBekhoFastQueueFull(){
		// Equality already counts as full here, while run() starts dropping only when the size
		// exceeds the budget.
		if (getFastInQueueSize() >= fastQueueMaxBytes) {
			return true;
		}
		
		return false;
	}
	
	public Qdisc[] getFastInQueues(){
		return fastQueues;
	}
	
	/**
	 * Runs on the worker after a shutdown request and hands each active socket's queue to the
	 * queue manager for destruction.
	 */
	public void destroyQueueImpls(){
		int c=0;
		for (SocketChannelContext socketChannelContext : bekhosAllActiveSlowSockets) {
			if (NioServer.isDebugEnabled) {
				c++;
				log4j.debug("Destroying Queue for queue #" + c + "...");
			}
			qMan.destroyQueue(socketChannelContext, bekhosAllActiveSlowSockets);
		}
	}
	
	//Writes the seqNum and chunk header into the packet, or into a compressed copy of it, and returns that packet
	public ChunkDataEvent trimEncapsulate(int seqNum, ChunkDataEvent packet, boolean isCommand) {
		boolean isCompressed=false;
		
		PacketFace packetFace = packet.getPacketFace();		
		byte[] data = packet.getData();
		
		if (packetFace.isLazilyAnalysed()) {
			
			int numRead = packet.getDataLength();
			
			if (NioServer.isTraceEnabled) {log4j.trace("about to trimEncapsulate a lazy real Packet with an encaps including dataLength=" + (numRead + 8));}
			
			// Compression reads the payload after the 8 reserved header bytes into a pooled buffer
			// sized to Snappy's worst case plus 8 header bytes.
			if (numRead!=0 && NioServer.COMPRESSION_OUT == NioServer.CompressionType.PACKET_COMPRESSION) { 
				int maxCompressedLength = Snappy.maxCompressedLength(numRead-8);
				ChunkDataEvent newPacket = chunkDataEventAllocator.allocate(maxCompressedLength+8);
				int compressedLen = packetDataUtils.doCompress(data, 8, numRead-8, newPacket.getData(), 8, false);
				
				// A negative length means compression gave no usable result; the spare buffer goes
				// back to the pool and the original is sent uncompressed.
				if (compressedLen<0) {
					chunkDataEventAllocator.release(newPacket);
					
					encodeAndSetHeader(data, seqNum, packetFace, isCompressed, isCommand);
					return packet;
				} else {
					// On success the header's length field is compressedLen minus 8 and the
					// compressed flag is set; the packet returned is the copy, not the argument.
					newPacket.refurbishAsPacketCopyDetails(compressedLen, packetFace.getNanoTimeEnqueued());
				
					isCompressed=true;
					encodeAndSetHeader(newPacket.getData(), seqNum, packetFace.getFlowId(), compressedLen-8, packetFace.doesPacketNeedOrderedDelivery(), packetFace.doFEC(), isCompressed, isCommand, packetFace.isECNMarkApplied());
					return newPacket;					
				}
			} else { //Packet compression is not active
				encodeAndSetHeader(data, seqNum, packetFace, isCompressed, isCommand);
				return packet;
			}
		} else { // eagerly analysed packets already carry their compression flag in byte 7
			if (data[7] == 1) {
				isCompressed = true;
			}
	
			if (NioServer.isTraceEnabled) {log4j.trace("about to trimEncapsulate an eager real Packet with a" + (isCompressed?" compressed":"n uncompressed") + " encaps including dataLength=" + packetFace.getDataLength());}
	
			encodeAndSetHeader(data, seqNum, packetFace, isCompressed, isCommand);
			return packet;
		}
	}
	
	/**
	 * Bytes 0 to 3 hold the sequence number, ChunkHeader is written from byte 4 and the payload
	 * starts at byte 8; the length field is the data length minus 8, so a 1408-byte packet gives
	 * 1400.
	 */
	private void encodeAndSetHeader(byte[] destArray, int seqNum, PacketFace srcPacketFace, boolean isCompressed, boolean isCommand) {
		IntegerByteArrayConverter.intToByteArray(destArray, 0, seqNum);
		ChunkHeader.encode(destArray, 4, srcPacketFace.getFlowId(), srcPacketFace.getDataLength()-8, srcPacketFace.doesPacketNeedOrderedDelivery(), srcPacketFace.doFEC(), isCompressed, isCommand, srcPacketFace.isECNMarkApplied());
	}
	
	private void encodeAndSetHeader(byte[] destArray, int seqNum, int flowId, int pureDataLength, boolean needOrderedDelivery, boolean doFEC, boolean isCompressed, boolean isCommand, boolean isECNMarkApplied) {
		IntegerByteArrayConverter.intToByteArray(destArray, 0, seqNum);
		ChunkHeader.encode(destArray, 4, flowId, pureDataLength, needOrderedDelivery, doFEC, isCompressed, isCommand, isECNMarkApplied);
	}
	
	/**
	 * Builds a header-only 8-byte packet on flow 0 with the command flag set and a length of zero.
	 */
	public ChunkDataEvent trimEncapsulateHeartBeat(int seqNum){
		if (NioServer.isTraceEnabled) {log4j.trace("about to trimEncapsulate a heartbeat");}
		
		boolean isCompressed = false;
		
		ChunkDataEvent cmdPacket = chunkDataEventAllocator.allocate(8);
		cmdPacket.refurbishAsPacket(0L, 8, true);
		encodeAndSetHeader(cmdPacket.getData(), seqNum, HEARTBEATORCOMMANDFLOWID, 0/*dataLength*/, true, false, isCompressed, true, false);
		
		return cmdPacket;
	}
	
	public ChunkDataEvent trimEncapsulateSingleOperandCommand(int seqNum, int cmd, int operand) {
		if (NioServer.isTraceEnabled) {log4j.trace("about to trimEncapsulate a single operand command with cmd=" + cmd + " and operand=" + operand);}
	
		boolean isCompressed = false;
		
		ChunkDataEvent cmdPacket = chunkDataEventAllocator.allocate(NioServer.SINGLE_SIMPLE_ARG_TOTAL_COMMAND_LEN);
		byte[] data = cmdPacket.getData();
		cmdPacket.refurbishAsPacket(0L, NioServer.SINGLE_SIMPLE_ARG_TOTAL_COMMAND_LEN, true);
		// The operand is written at ENCAPS_OVERHEAD, right after the header.
		encodeAndSetHeader(data, seqNum, HEARTBEATORCOMMANDFLOWID, cmd/*the command code goes into the dataLength field*/, true, false, isCompressed, true, false);
		IntegerByteArrayConverter.intToByteArray(data, NioServer.ENCAPS_OVERHEAD, operand);
		
		return cmdPacket;
	}
	
	/**
	 * Only the header is written here, with the command code in the length field; run() fills in
	 * the sequence numbers after byte 8.
	 */
	public ChunkDataEvent trimEncapsulateReportSeqNumsCommand(int seqNum){
		if (NioServer.isTraceEnabled) {log4j.trace("about to trimEncapsulate a reportSeqNumsCommand");}
		
		boolean isCompressed = false;
		
		ChunkDataEvent cmdPacket = chunkDataEventAllocator.allocate(NioServer.REPORTSEQNUMS_TOTALCOMMANDLENGTH);
		cmdPacket.refurbishAsPacket(0L, NioServer.REPORTSEQNUMS_TOTALCOMMANDLENGTH, true);
		encodeAndSetHeader(cmdPacket.getData(), seqNum, HEARTBEATORCOMMANDFLOWID, NioServer.CMD_REPORTSEQNUMS, true, false, isCompressed, true, false);
		
		return cmdPacket;
	}
	
	/**
	 * Callable from any thread; the worker wakes and sends the heartbeat before any further data.
	 */
	public void requestHeartBeatInjection(SocketChannelContext socketChannelContext){
		heartBeatsAndCommandsRequestQueue.add(new HeartBeatOrCommandRequest(socketChannelContext, HEARTBEATORCOMMANDFLOWID, -1));
		notifyF2SBekho();
	}

	public void requestControlCommandInjection(SocketChannelContext socketChannelContext, int command, int arg){
		heartBeatsAndCommandsRequestQueue.add(new HeartBeatOrCommandRequest(socketChannelContext, command, arg));
		notifyF2SBekho();
	}

	private void setupTcTun(){
		if (NioServer.ENABLE_TC) {
			try{
				if (tcTunSumOutRate.sum() > 0) {
					// With a sum of 20000 and TC_TUN_RATIO 0.9, the script gets 18000, 1800, 16200
					// and 18000 after the device name.
					int tunSumRate = (int) (NioServer.TC_TUN_RATIO * tcTunSumOutRate.doubleValue());
					
					String cmd = "tc-tun-ack.sh setup " + NioServer.TUN_DEV_NAME + " " + tunSumRate + " " + ((int)(0.1*tunSumRate)) + " " + ((int)(0.9*tunSumRate)) + " " + tunSumRate;
					
					if (NioServer.isDebugEnabled) {log4j.debug("Setting tc-tun: " + cmd);}
								Process proc = Runtime.getRuntime().exec(cmd );
								
								// Waits for the script to exit, retrying on interrupt; the calling
								// thread is blocked until then.
								while(true) {
									try{
										proc.waitFor();
										break;
									} catch(InterruptedException ee) {
									}
								}
                            	
								InputStream is = proc.getInputStream( );
								int n = 0;
								StringBuffer result = new StringBuffer(); 
								
								// Reads the script's output up to end of stream for the debug log.
								while (n >= 0) {
									n = is.read(); 
									result.append((char)n);
								}
								if (NioServer.isDebugEnabled) {log4j.debug(result);}
				} else {
					if (NioServer.isInfoEnabled) {log4j.info("Setting tc-tun: FAILED cause: sumRate<=0");}
				}
			}
			catch(IOException ex){ log4j.error("Error running tc-tun-ack.sh. Details: ", ex); }
		}
	}
	
	/**
	 * Together with the increase below, keeps the counter that stands for the fast-queue size
	 * under FQ-CoDel.
	 */
	public void decreaseGlobalBekhoQueueSize(int length) {
		globalBekhoQueueSize -= length;
	}
	
	public void increaseGlobalBekhoQueueSize(int length) {
		globalBekhoQueueSize += length;
	}
	
	public void shutDownThread() {
		shutDownThreadRequest = true;
		// Notifying as well as setting the flag wakes an idle worker, so it sees the request
		// without waiting out its timeout.
		notifyF2SBekho();
	}
	
	public void markAsDraining(QueueImpl queueImpl) {
		qMan.markAsDraining(queueImpl);
	}
	
	/**
	 * Increments the salt modulo 65536, so 65535 wraps to 0; the due time moves by a fixed step
	 * from its previous value, not from nowms.
	 */
	public static void perturbSalt(long nowms) {
		if (nowms >= NioServer.timeForNextPerturbation) {
			if (NioServer.saltInteger == 65535) {
				NioServer.saltInteger = 0; //this values are integers but we only use the last 2 bytes
			} else {
				NioServer.saltInteger += 1;
			}
			
			IntegerByteArrayConverter.intTo2ByteSalt(NioServer.salt, NioServer.saltInteger);

			NioServer.timeForNextPerturbation += NioServer.PERTURB_INTERVAL_MS; // salt perturbation once an hour
		}
	}
	
	public void addToLegWERRList(LegWERR legWERR) {
		allLegWERRs.add(legWERR);
	}
	
	public void removeFromLegWERRList(Object legWERR) {
		allLegWERRs.remove(legWERR);
	}
	
	public HashSet<LegWERR> getAllLegWERRs() {
		return allLegWERRs;
	}
	
	public void shutdownLegPerformanceMetricsSourceThread() {
		legPerformanceMetricsSource.shutdownThread();
	}
	
	/**
	 * Passes the current write-queue bytes and congestion window of a socket on to the metrics
	 * source.
	 */
	public void updateIntervalWriteQueueBytesCwnd(SocketChannelContext socketChannelContext, int writeQueueBytesNow, int cwndNow) {
		legPerformanceMetricsSource.updateIntervalWriteQueueBytesCwnd(socketChannelContext, writeQueueBytesNow, cwndNow);
	}
}
