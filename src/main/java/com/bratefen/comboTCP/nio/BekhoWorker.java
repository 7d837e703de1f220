package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.LineSpecs;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Processes queued packets: packets read from the fast side are encapsulated
 * (compressed, FEC'ed, headered) and written to the slow channels, while data
 * read from the slow channels is decapsulated, put back in order and written
 * to the fast channel.
 */
public class BekhoWorker implements Runnable {

	private static final boolean LITTLE_ENDIAN = true;

	private Qdisc[] fastQueues = new Qdisc[8]; // Each Qdisc handles a traffic class.

	private int fastQueueBytes = 0;

	private List<ServerDataEvent> slowQueue_decaps = new LinkedList<ServerDataEvent>();

	Object lock = new Object();

	public static final int ENCAPS_OVERHEAD = 8;

	protected HashMap[] receiveQueueArray = new HashMap[256]; // Maps are: <Integer, ByteArrayWithInfo>, keyed by
																// seqNum
	protected HashMap<Integer, Long> receiveQueueTimers = new HashMap<Integer, Long>(); // Arrival time of each
																						// receiveQueue entry, keyed
																						// by seqNum

	private HashMap<Channel, ByteBuffer> slowSocketTemp = new HashMap<Channel, ByteBuffer>();
	private List<Channel> channelsToRemoveFromSlowSocketTemp = new ArrayList<Channel>();
	private HashMap[] slowSocketLastSNMapArray = new HashMap[256]; // Per flow: <Channel, Integer> holding the last
																	// seqNum received on each slow channel

	private ArrayList<HeartBeatOrCommandRequest> heartBeatsAndCommandsRequestList = new ArrayList<HeartBeatOrCommandRequest>();

	public static final int MAXFLOWS = 256;

	public static final int HEARTBEATORCOMMANDFLOWID = 0;

	private int[] inSeqNum = new int[MAXFLOWS];
	private int[] outSeqNum = new int[MAXFLOWS];

	byte[] trimmedBuffer = null;

	private NioServer nioServer = null; // reference to parent NioServer class

	private int fastQueueMaxBytes; // Maximum backlog bytes allowed in Fast Queues

	private byte[] missedTrimmedBuffer = null; // for debugging only

	// ----------------------------------------------------------------------------------------------------

	public static final int MAX_CLASSES = 8;

	// Share of the line dedicated to each traffic class
	public double[] classXPercent = new double[MAX_CLASSES];
	// Each class's share divided by the smallest one, so that the minimum weight
	// equals 1.
	public double[] classWeight = new double[MAX_CLASSES];
	// Control commands exchanged with the remote side
	public static final int CMD_SETLATENCY = 1000;
	public static final int CMD_ISETSENDRATE = 1001;
	public static final int CMD_REPORTSEQNUMS = 1002;
	public static final int CMD_HEARTBEAT = 0;

	public static final int MAX_PACKET_LEN = 128 * 1024;
	public static final int DOUBLE_MAX_PACKET_LEN = 2 * MAX_PACKET_LEN;
	public static final int FOURTIMES_MAX_PACKET_LEN = 4 * MAX_PACKET_LEN;
	public static final int MAX_LEGAL_LEN = 8 * MAX_PACKET_LEN;

	/**
	 * Size passed to the queue manager when selecting the next queue to dequeue
	 * from.
	 */
	private static final int MAX_PACKET_SIZE_MTU = 16384;

	static AsyncLogger log4j = AsyncLogger.getRootLogger();

	// ----------------------------------------------------------------------------------------------------

	public Qdisc[] getFastQueues() {
		return fastQueues;
	}

	/**
	 * Configure NioServer parent's required parameters
	 */
	public void setBekhoFastQueueMaxBytes(int bekhofastqueue_max_bytes) {
		fastQueueMaxBytes = bekhofastqueue_max_bytes;
	}

	/**
	 * Determine if the Fast Queue is full.
	 */
	public boolean isBekhoFastQueueFull() {
		if (fastQueueBytes >= fastQueueMaxBytes) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set the Parent NioServer object.
	 */
	public void setParentClass(NioServer serv) {
		this.nioServer = serv;

	}

	public boolean isFastQueueAlmostEmpty() {
		return true;
	}

	private boolean isFastQueueEmpty() {
		if (NioServer.QDISC_TYPE == 2 || NioServer.QDISC_TYPE == 3) {
			if (globalBekhoQueueSize <= 0) {
				return true;
			}
			return false;
		} else {
			boolean result = true;
			for (int i = 0; i < NioServer.classPriorities.length; i++) {
				result &= fastQueues[i].isEmpty();
			}
			return result;
		}
	}

	protected int getFastQueueSize() {
		if (NioServer.QDISC_TYPE == 2 || NioServer.QDISC_TYPE == 3) {
			return globalBekhoQueueSize;
		} else {
			int result = 0;
			for (int i = 0; i < NioServer.classPriorities.length; i++) {
				result += fastQueues[i].getQueuedBytes();
			}
			return result;
		}
	}

	/**
	 * Increments the Stochastic Fair Queuing salt at most once per hour, wrapping
	 * around after 65535.
	 * @param nowms current time in ms
	 */
	public void perturbSalt(long nowms) {
		if (nowms - NioServer.timeLastPerturbed > 3600000L) {
			int saltInteger = Fq_CoDelQdisc.byteArrayToIntLE(NioServer.salt);
			// Keep the salt within 2 bytes
			if (saltInteger == 65535) {
				saltInteger = 0;
			} else {
				saltInteger += 1;
			}
			NioServer.salt = Fq_CoDelQdisc.intToByteArray(saltInteger);
			NioServer.timeLastPerturbed = nowms;
		}
	}

	public Object fastQueuesLock = new Object();

	public static final int MAX_INTEGER = Integer.MAX_VALUE; // 2^31 - 1
	private static final int HALFMAX_INTEGER = 1073741824; // 2^30

	/**
	 * Parses new data coming from the parent server and adds them at the proper
	 * queue to wait for write interest.
	 */
	public void processData(NioServer server, Channel socket, byte[] data, int count) {

		if (socket == null) { // fast readFast
			ServerDataEvent packet = new ServerDataEvent(server, socket, data, System.nanoTime(), true);
			if (!server.isNowForwarding())
				return;
			int packetClass = packet.getTrafficClass();
			if (NioServer.debug_TRACE_PACKETS && KMPMatch.indexOf(data, NioServer.packetTracePattern) >= 0) {
				log4j.info("The configured Pattern was matched in \"readFast\". Its traffic Class was: " + packetClass);
			}
			// Put the packet in the queue of its traffic class
			synchronized (fastQueuesLock) {
				ArrayList<LegWERR> allLegWERRs = nioServer.getAllLegWERRs();
				synchronized(allLegWERRs) {
					for(LegWERR legWERR: allLegWERRs) {
						legWERR.checkIn(packetClass);
					}
				}
				fastQueues[packetClass].add(packet);
			}
			notifyBekho(); // Notify BekhoWorker that something is up to process.
			if (NioServer.chartSampler.isCPActive())
				NioServer.chartSampler.sample("BekhoDataLen Fast", count);
		} else { // slow readSlow
			synchronized (slowQueue_decaps) {
				slowQueue_decaps.add(new ServerDataEvent(server, socket, data, System.nanoTime(), false));
				increaseSlowQueue_decapsBytes(data.length);
			}
			notifyBekho();
			if (NioServer.chartSampler.isCPActive())
				NioServer.chartSampler.sample("BekhoDataLen Slow", count);
		}
	}

	protected void initConstants() {
		for (int i = 0; i < MAXFLOWS; i++) {
			slowSocketLastSNMapArray[i] = new HashMap<Channel, Integer>();
			receiveQueueArray[i] = new HashMap<Integer, ByteArrayWithInfo>();

		}
		double minPercent = 1;
		for (int i = 0; i < NioServer.classPriorities.length; i++) {
			classXPercent[i] = NioServer.classPriorities[i];
			if (minPercent > classXPercent[i])
				minPercent = classXPercent[i];
			if (NioServer.QDISC_TYPE==1) {
				fastQueues[i] = new SfqQdisc((int)(classXPercent[i]*fastQueueMaxBytes));
			}else if(NioServer.QDISC_TYPE==2) {
				fastQueues[i] = new Fq_CoDelQdisc(fastQueueMaxBytes/NioServer.classPriorities.length, this);
		 	} else if(NioServer.QDISC_TYPE==3) {
		 		fastQueues[i] = new HostNestedFq_CoDelQdisc(fastQueueMaxBytes/NioServer.classPriorities.length, this);
			} else {
				fastQueues[i] = new FifoQdisc((int)(classXPercent[i]*fastQueueMaxBytes));
			}
		}
		for (int i = 0; i < NioServer.classPriorities.length; i++) {
			classWeight[i] = (classXPercent[i] / minPercent);
		}
	}

	private void renewPurposeContracts() {
		ArrayList<LegWERR> allLegWERRs = nioServer.getAllLegWERRs();
		synchronized(allLegWERRs) {
			for(LegWERR legWERR: allLegWERRs) {
				boolean[] nominalPurpose = legWERR.getQueueImpl().getLineSpecs().getPurpose();
				boolean[] newPurpose = new boolean[nominalPurpose.length];
				for(int i=0; i<nominalPurpose.length; i++) {
					if(nioServer.qMan.canHonorSPLContract(i)) {
						newPurpose[i]=nominalPurpose[i];
					}
					else { newPurpose[i]=true; } // universal purpose, accept all classes
				}
				legWERR.setActualSPLContract(newPurpose);
			}
		}
	}

	private boolean cannotKeepWriting() {
		if(NioServer.ALLOW_SPL) {
			if(isFastQueueEmpty()) { return true; }
			for(int i=0; i<NioServer.classPriorities.length; i++) {
				if( !( fastQueues[i].isEmpty() || nioServer.haveFullSlowQueues(i) ) ) { return false; }
			}
			return true;
		}
		else {
			if( isFastQueueEmpty() || nioServer.haveFullSlowQueues() )  { return true; } 
			return false;
		}
	}

	@Override
	public void run() {
		Thread.currentThread().setName("BekhoWorker"); // all BekhoWorker threads have the same name
		int SETPRIO = NioServer.BTPRIO;
		if (NioServer.isInfoEnabled)
			log4j.info("Setting " + Thread.currentThread().getName() + " thread's priority to " + SETPRIO + ".");
		Thread.currentThread().setPriority(SETPRIO);
		// Log any unchecked exceptions
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				log4j.fatal("An uncaught exception has been thrown in Thread " + t.getName(), e);
			}
		});

		ServerDataEvent dataEvent = null;
		boolean slowQueueEmpty = true;
		byte[] headerSeqNum = new byte[4]; // 4 Bytes reserved for seqNums
		ChunkHeader readHeader = new ChunkHeader();
		byte[] headerLen = new byte[4];

		boolean processHeartBeatsOrCommands = false;
		HashSet<Integer> flowsProcessed = new HashSet<Integer>();

		
		while (true) {
			slowQueueEmpty = true;
			processHeartBeatsOrCommands = false;

			while (true) {
				if (shutDownThreadRequest)
					return;
				servicePurposeContractRenewalRequests();
				if (isHeartBeatOrCommandRequested() || !slowQueue_decaps.isEmpty() || !cannotKeepWriting())
					break;
				synchronized (lock) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			if (NioServer.chartSampler.isCPActive()) {
				NioServer.chartSampler.sample("BekhoSlowQueue", slowQueue_decaps.size());
				NioServer.chartSampler.sample("BekhoFastQueue", getFastQueueSize());
			}

			if (isHeartBeatOrCommandRequested()) {
				processHeartBeatsOrCommands = true;
			} else if (!slowQueue_decaps.isEmpty()) {
				synchronized (slowQueue_decaps) {
					slowQueueEmpty = false; // we have at least a slowQueue element to do with
					dataEvent = slowQueue_decaps.remove(0); // remove and return the 1st element from list
					decreaseSlowQueue_decapsBytes(dataEvent.data.length);
					
					if(!channelsToRemoveFromSlowSocketTemp.isEmpty() && slowQueue_decaps.isEmpty()) {
						while(!channelsToRemoveFromSlowSocketTemp.isEmpty()) {
							Channel ch = channelsToRemoveFromSlowSocketTemp.get(0);
							if(ch.equals(dataEvent.socket)) {
								break;
							}
							else {
								slowSocketTemp.remove(ch);
								channelsToRemoveFromSlowSocketTemp.remove(0);
							}
						}
					}
				}
			} else if (!isFastQueueEmpty()) {
				// Choose which queue to dequeue the next packet to encapsulate from
				LegWERR legWERR;
				synchronized(nioServer.qMan) {
					legWERR = nioServer.qMan.setNew2BestQueueKeys(MAX_PACKET_SIZE_MTU);
				}
				if (legWERR == null) {
				   dataEvent = null;
				} else {
					synchronized (fastQueuesLock) {
						dataEvent = legWERR.getPacketFromNextDequeueTrafficClass();
					}
				}
			} else {
				dataEvent = null;
			}

			if (processHeartBeatsOrCommands) {
				while(isHeartBeatOrCommandRequested()) {
					HeartBeatOrCommandRequest hbcr = getNextHeartBeatOrCommandRequest();
					Channel injectionChannel = hbcr.getSocketChannel();
					// Heartbeats and commands reuse the previous sequence number of the command flow
					int myOutSeqNum = decrSeqNum(outSeqNum[HEARTBEATORCOMMANDFLOWID]);
					if (hbcr.isHeartBeat()) {
						trimmedBuffer = trimEncapsulateHeartBeat(myOutSeqNum, 0, null);
						nioServer.sendHeartBeatOrCommand(injectionChannel, trimmedBuffer);
					} else {
						int cmd = hbcr.getCommand();

						switch (cmd) {
						case CMD_SETLATENCY:
							int latencyMs = Integer.parseInt(hbcr.getCmdArgs());
							trimmedBuffer = trimEncapsulateSingleOperandCommand(myOutSeqNum, CMD_SETLATENCY, latencyMs);
							nioServer.sendHeartBeatOrCommand(injectionChannel, trimmedBuffer);
							break;
						case CMD_ISETSENDRATE:
							int rateKBits = Integer.parseInt(hbcr.getCmdArgs());
							trimmedBuffer = trimEncapsulateSingleOperandCommand(myOutSeqNum, CMD_ISETSENDRATE, rateKBits);
							nioServer.sendHeartBeatOrCommand(injectionChannel, trimmedBuffer);
							break;
						case CMD_REPORTSEQNUMS:
							// The operand is the concatenation of the 4-byte outSeqNum of every flow
							byte[] seqNumsArray = new byte[4 * MAXFLOWS];
							for (int i = 0; i < MAXFLOWS; i++) {
								System.arraycopy(intToByteArray(outSeqNum[i]), 0, seqNumsArray, i * 4, 4);
							}
							trimmedBuffer = trimEncapsulateSingleOperandCommand(myOutSeqNum,
									CMD_REPORTSEQNUMS,
									seqNumsArray);
							synchronized(nioServer.qMan) { 
								Iterator<QueueImpl> iter = nioServer.qMan.queuesMap.values().iterator();
								while (iter.hasNext()) {
									QueueImpl temp = iter.next();
									if (log4j.isDebugEnabled())
										log4j.debug("Sending REPORTSEQNUMS to channel " + temp.getLineSpecs().getName());
									nioServer.sendHeartBeatOrCommand(
											temp.getSocketChannel(),
											trimmedBuffer);
								}
							}
							break;
						}
					}
				}
			} else if (slowQueueEmpty) { // Encapsulate a fast-side packet and send it to the slow channels
				if (dataEvent == null)
					continue;
				int flowId = dataEvent.getFlowId();
				trimmedBuffer = trimEncapsulate(outSeqNum[flowId], flowId, dataEvent.data.length, dataEvent.data,
						dataEvent.doesPacketNeedOrderedDelivery(), dataEvent.doFEC(), false);
				if (NioServer.chartSampler.isCPActive())
					NioServer.chartSampler.sample("BekhoNeoThisLen", dataEvent.data.length);
				if (dataEvent.doFEC()) {
					nioServer.sendDuplicatesToSlowChannels(trimmedBuffer, dataEvent.nanoTimeEnqueued,
							dataEvent.getTrafficClass());
					outSeqNum[flowId] = incSeqNum(outSeqNum[flowId]);
				} else if (nioServer.sendToASlowChannel(trimmedBuffer, dataEvent.nanoTimeEnqueued,
						dataEvent.getTrafficClass())) {
					outSeqNum[flowId] = incSeqNum(outSeqNum[flowId]);
				} else {
					missedTrimmedBuffer = new byte[trimmedBuffer.length];
					System.arraycopy(trimmedBuffer, 0, missedTrimmedBuffer, 0, trimmedBuffer.length);
					log4j.error("SOUPER MALAKIA STO SEQNUM:" + outSeqNum[flowId]);
				}
			} else { // Decapsulate data read from a slow channel
				ByteBuffer bBuf;
				if ((bBuf = slowSocketTemp.get(dataEvent.socket)) == null) {
					slowSocketTemp.put(dataEvent.socket, ByteBuffer.allocate(2*(nioServer.MAX_CHUNKSIZE+8)));
					bBuf = slowSocketTemp.get(dataEvent.socket);
				}
				try {
					bBuf.put(dataEvent.data);
				} catch(BufferOverflowException boEx) {
					LineSpecs ls = nioServer.activeSlowSocketToLineHashTable.get((SocketChannel)dataEvent.socket);
					String socketDescr = ls!=null ? ls.getName() : String.valueOf( ((SocketChannel)dataEvent.socket).socket().getPort() );
					log4j.fatal("This would cause a superfatal exception. We now catch this and restart the whole program ASAP. " +
							"The error was encountered when we got a dataEvent.data.length=" + dataEvent.data.length + ", for socket:"+socketDescr+". Details:", boEx);
					System.out.println(new Date()+"@@@@@@@@@@@@@@@@@ WOW dataEvent.data.length="+dataEvent.data.length+" EXIT PROGRAM FOREVER BYE @@@@@@@@@@@@@@@@@");
					killTrelo();
				}
				// limit = position, position = 0
				bBuf.flip();
				boolean breakLoop = false;
				flowsProcessed.clear();
				while (!breakLoop) {
					int remains = bBuf.remaining();

					if (remains < ENCAPS_OVERHEAD) { // don't process incomplete headers
						if (remains > 0)
							bBuf.compact(); // keep the unprocessed data
						else
							bBuf.clear();
						break;
					}
					bBuf.mark(); // mark this position in the ByteBuffer
					bBuf.get(headerSeqNum); // get 4 bytes for header number
					bBuf.get(headerLen); // get 4 bytes for header len


					int seqNum = byteArrayToInt(headerSeqNum);
					readHeader.decode(headerLen, 0);
					int len = readHeader.getLength();

					if( readHeader.isCommand()) {
						// For commands the length field holds the command code
						switch (len) {
							case CMD_SETLATENCY:
								if (remains < ENCAPS_OVERHEAD + 4) {
									breakLoop = true;
									break; // Break from switch-case
								}
								log4j.error("CMD_SETLATENCY received on the Client-Side. THIS IS FORBIDDEN. " +
										"Please report this message to the dev team!");
								bBuf.get(headerLen); // consume the 4-byte operand, reusing headerLen
								len = 0; // So as not to process this command further.
								break;
							case CMD_ISETSENDRATE:
								if (remains < ENCAPS_OVERHEAD + 4) {
									breakLoop = true;
									break; // Break from switch-case.
								}
								bBuf.get(headerLen); // get the 4-byte operand, reusing headerLen
								int remoteSideSendRateKBits = byteArrayToInt(headerLen);
								LineSpecs ls = nioServer.activeSlowSocketToLineHashTable.get((SocketChannel) dataEvent.socket);
								if (ls != null)
									ls.setMeanSpeedKBitsDOWN(remoteSideSendRateKBits);
								len = 0; // So as not to process this command further.
								break;
							case CMD_REPORTSEQNUMS:
								if (remains < ENCAPS_OVERHEAD + 1024) {
									breakLoop = true;
									break; // Break from switch-case.
								}
								byte[] seqNumsArray = new byte[4 * MAXFLOWS];
								bBuf.get(seqNumsArray);

								if (log4j.isDebugEnabled()) {
										ls = nioServer.activeSlowSocketToLineHashTable.get(dataEvent.socket);
										if (ls != null) {
											String channelName = ls.getName();
											log4j.debug("Oh just received REPORTSEQNUMS from channel " + channelName);
										} else {
											log4j.debug("Oh just received REPORTSEQNUMS from a channel that has just went down...");
										}
								}
								for (int i = 0; i < MAXFLOWS; i++) {
									if (NioServer.chartSampler.isCPActive())
										receiveQueueTimers.put(seqNum, System.nanoTime());
									registerInNextSeqNumMap(dataEvent.socket, i,
											byteArrayToInt(seqNumsArray, i * 4));
								}
								len = 0; // So as not to process this command further.
								break;
						}
						if (breakLoop) {
							bBuf.reset(); // Reset the bytebuffers' position to the marked position above
							bBuf.compact(); // Keep the incomplete command for the next read
							break;
						}
					}

					boolean isFECDuplicated = readHeader.isHasBeenFECd();
					boolean needDecompression = readHeader.isCompressed();
					boolean needOrderedDelivery = readHeader.isNeedOrderedDelivery();
					int flowId = readHeader.getFlowId();
					int dbglen = len;
					flowsProcessed.add(flowId);
					if(len<0) {
						LineSpecs ls = nioServer.activeSlowSocketToLineHashTable.get((SocketChannel) dataEvent.socket);
						String socketDescrStr = ls!=null ? ls.getName() : String.valueOf( ((SocketChannel) dataEvent.socket).socket().getPort() );
						log4j.fatal("WoW I'm about to process a dataEvent with negative len=" + len + ", dbglen=" + dbglen + ", this is for socket:"+socketDescrStr);
						log4j.fatal("This was very interesting! Unfortunately I can't proceed with a negative len, so I now need to shut this socket down...");
						log4j.fatal("Naaah, System.exit() has more chances to be observed sometime. Shutting down program.");
						System.out.println(new Date()+"@@@@@@@@@@@@@@@@@ WOW len="+len+" EXIT PROGRAM FOREVER BYE @@@@@@@@@@@@@@@@@");
						killTrelo();
					}
					// Wait for the rest of the chunk if it has not fully arrived yet
					if (remains < ENCAPS_OVERHEAD + len) {
						bBuf.reset(); // Reset the bytebuffers' position to the marked position above
						bBuf.compact(); // Keep the incomplete chunk for the next read
						break;
					}
					boolean sendImmediately = false;
					if (NioServer.PRESERVE_ORDERING && isLessThanSeqNum(seqNum, inSeqNum[flowId])) {
						LineSpecs ls = nioServer.activeSlowSocketToLineHashTable.get(dataEvent.socket);
						int maxSN = getMaxNextSeqNum(inSeqNum, flowId, seqNum);
						if (NioServer.isDebugEnabled && (len > 0 || NioServer.isTraceEnabled)) {
							String channelDescription = null;
							if (ls == null) {
								channelDescription = " with port:";
								channelDescription += ((SocketChannel) dataEvent.socket).socket().getPort();
							} else {
								channelDescription = ": " + ls.getName();
							}
							String msg = "To inSeqNum htan " + inSeqNum[flowId] + " kai phra MIKROTERO seqNum="
									+ seqNum + ", gia to flowId=" + flowId + " apo to channel" + channelDescription;
							if (len > 0) {
								log4j.debug(msg);
								log4j.debug(getInSeqNumStats(flowId));
							} else {
								log4j.trace(msg);
								log4j.trace(getInSeqNumStats(flowId));
							}
						}
						if ( ls==null ) {
							if (NioServer.isDebugEnabled)
								log4j.debug("AXA!! EIXE KOPEI ONTWS TO KOLOCHANELO KAI EIDAME AYTA POY EFTYSE PRIN KLEISEI. ARA DEN " +
									"PEIRAZW TO inSeqNum telika!");
							sendImmediately = true;
						} else if ( !isLessThanSeqNum(maxSN, decrSeqNum(inSeqNum[flowId])) ) {
							// Duplicates produced by FEC are dropped without touching inSeqNum
							if (isFECDuplicated) {
								if (NioServer.isTraceEnabled)
									log4j.trace("PARALABAME ENA DUPLICATE SEQNUM LOGW TOY FEC FEATURE. EPEIDH YPRXOYN KAI MEGALYTERA " +
											"SEQNUMS STO MAP THEWRW OTI TO EXW KSANAPARALABEI ARA DE THA TO STEILW, THA TO " +
											"KANW DROP. KAI DEN PEIRAZW TO inSeqNum!");
								registerInNextSeqNumMap(dataEvent.socket, flowId, seqNum);
								if (NioServer.chartSampler.isCPActive())
									NioServer.chartSampler.sample("BekhoNeoLen", len);
								bBuf.position(bBuf.position()+len);
								continue;
							} else {
								if (NioServer.isDebugEnabled)
									if (len > 0)
										log4j.debug("AXA!! FAINETAI OTI MOLIS EIXE SYNDETHEI TO CHANNEL KAI MAS EFERE " +
									 		"ENA ELAFRWS PALIO SEQNUM. OMWS YPARXOYN KAI MEGALYTERA SEQNUMS STO MAP. " +
									 		"ARA DEN PEIRAZW TO inSeqNum telika!");
									else if (NioServer.isTraceEnabled)
										log4j.trace("PHRAME ENA HEARTBEAT/COMMAND ME ENA ELAFRWS PALIO " +
												"REUSED SEQNUM. OMWS YPARXOYN KAI MEGALYTERA SEQNUMS STO MAP. " +
										 		"ARA DEN PEIRAZW TO inSeqNum telika!");
								sendImmediately = true;
								registerInNextSeqNumMap(dataEvent.socket,	flowId, seqNum);
							}
						} else {
							// The remote side has restarted its sequence numbers
							if (NioServer.isInfoEnabled)
								log4j.info("WOWOW FOBERO EGINE LEEI RESTART APO APENANTI!!! ELA RE MAGKA MOY! to inSeqNum htan " + inSeqNum[flowId]
										+ " kai tha ginei " + seqNum + ", gia to flowId=" + flowId);
							sendAllInSeqNumsUpTo(flowId, seqNum, System.nanoTime());
						}
					}

					byte[] decapsedBuffer = new byte[len];
					bBuf.get(decapsedBuffer);
					if (NioServer.chartSampler.isCPActive() && len>0)
						NioServer.chartSampler.sample("BekhoNeoLen", len);
					
					if (NioServer.debug_TRACE_PACKETS && KMPMatch.indexOf(decapsedBuffer, NioServer.packetTracePattern) >= 0) {
						log4j.info("The configured Pattern was matched in \"BekhoWorker.run() right after (slow-)reading from the ByteBuffer\".");
					}
					if (NioServer.PRESERVE_ORDERING && !sendImmediately) {
						if(!needOrderedDelivery && decapsedBuffer.length != 0) {
							// Packets that need no ordering are forwarded right away; only an empty placeholder is queued
							dataEvent.server.sendToFastChannel(decapsedBuffer, needDecompression);
							decapsedBuffer = new byte[0];
						}
						if(len>0) receiveQueueArray[flowId].put(seqNum, new ByteArrayWithInfo(decapsedBuffer, needDecompression));
						if(NioServer.chartSampler.isCPActive())
							receiveQueueTimers.put(seqNum, System.nanoTime());
						registerInNextSeqNumMap(dataEvent.socket, flowId, seqNum);
					} else {
						if(decapsedBuffer.length != 0) {
							dataEvent.server.sendToFastChannel(decapsedBuffer, needDecompression);
						}
					}
				} // while loop ends
				if(NioServer.PRESERVE_ORDERING) {
				long nowns = System.nanoTime();
				Iterator<Integer> tmpit = flowsProcessed.iterator();
				while(tmpit.hasNext()) {
					int flowId = tmpit.next();
					
					if(!receiveQueueArray[flowId].containsKey(inSeqNum[flowId])) {
						// Skip missing seqNums up to the smallest seqNum last seen on any slow channel
						int minNextSeqNum = getMinNextSeqNum(inSeqNum, flowId);
						if(minNextSeqNum!=-1 && isLessThanSeqNum(inSeqNum[flowId], minNextSeqNum)) {
							if(NioServer.isInfoEnabled) log4j.info("WOW! POLY SPECIAL LELE FAILOVER SE LEITOURGIA SKIPPING INSEQNUMS: " +
									inSeqNum[flowId]+" ews kai "+(minNextSeqNum-1)+" gia to flowId="+ flowId+". Sending any of them");
							if(NioServer.isDebugEnabled) log4j.debug(getInSeqNumStats(flowId));
							sendAllInSeqNumsUpTo(flowId, minNextSeqNum, nowns);
						}
					}
					
					while(receiveQueueArray[flowId].containsKey(inSeqNum[flowId])) {
						sendFromReceiveQueue(flowId, nowns);
						inSeqNum[flowId] = incSeqNum(inSeqNum[flowId]);
					}
				}
				} // if(NioServer.PRESERVE_ORDERING)
			}
		}
	} // run()

	// Only to be used when error conditions are reached in run()
	private static void killTrelo() {
		String cmd = "/opt/bratefen-scripts/killtrelo.sh";
		log4j.warn("We will now run " + cmd);
		try { Thread.sleep(100); }
		catch (InterruptedException ie) { }
		try {
			Process myOwnDeath = Runtime.getRuntime().exec(cmd);
			boolean plzWait = true;
			while(plzWait) {
				try {
					myOwnDeath.waitFor();
					plzWait = false;
				} catch (InterruptedException e) { continue; }
			}
		} catch (IOException e) {
			log4j.error("Exception while trying to run " + cmd
					+ ". We will now simply System.exit(). Details:", e);
			System.exit(-11);
		}
	}

	public static double log2(int n) {
		if (n <= 0) {
			throw new IllegalArgumentException();
		}
		return Math.log(n) / Math.log(2);
	}

	private void sendAllInSeqNumsUpTo(int flowId, int excludingSeqNum, long nowns) {
		int seqNumDistance;
		if (excludingSeqNum >= inSeqNum[flowId]) {
			seqNumDistance = excludingSeqNum - inSeqNum[flowId];
		} else { // wrapped around
			seqNumDistance = MAX_INTEGER - inSeqNum[flowId] + excludingSeqNum;
		}

		// In order to decide the most efficient way to perform the following keySet clean up, we need to run some cost
		// calculations:
		int totalEntries = receiveQueueArray[flowId].size();
		if (totalEntries == 0) {
			log4j.debug("The receiveQueue is empty (size==0) so there is nothing to clean up...");
			inSeqNum[flowId] = excludingSeqNum;
			return;
		}
		double alternativeCost = log2(totalEntries) * (totalEntries + 1) + (2 * totalEntries);
		if (seqNumDistance <= alternativeCost) {
			if (NioServer.isDebugEnabled)
				log4j.debug("Choosing to clean up by incrementing inSeqNum sequentially. The decision was made for "
						+ "a seqNum distance of " + seqNumDistance + " vs " + alternativeCost + " alternativeCost for "
						+ totalEntries + " totalEntries .");
			while (inSeqNum[flowId] != excludingSeqNum) {
				if (receiveQueueArray[flowId].containsKey(inSeqNum[flowId])) {
					sendFromReceiveQueue(flowId, nowns);
				}
				inSeqNum[flowId] = incSeqNum(inSeqNum[flowId]);
			}
		} else {
			// 1- Get a sorted list of the receiveQueue keys
			// 2- Find the first element to be sent
			// 3- Send each element up to excludingSeqNum, handling a wrap around
			if (NioServer.isDebugEnabled)
				log4j.debug("Choosing to clean up by sorting the keySet of the receiveQueue. The decision was made for "
						+ "a seqNum distance of " + seqNumDistance + " vs " + alternativeCost + " alternativeCost for "
						+ totalEntries + " totalEntries .");
			List<Integer> list = new ArrayList<Integer>(receiveQueueArray[flowId].keySet());
			Collections.sort(list);
			int firstElementToCleanUp = Collections.binarySearch(list, inSeqNum[flowId]);
			if (firstElementToCleanUp < 0)
				firstElementToCleanUp = -firstElementToCleanUp - 1;
			if (excludingSeqNum > inSeqNum[flowId]) {
				for (int i = firstElementToCleanUp; i < totalEntries; i++) {
					int aSeqNum = list.get(i);
					if (aSeqNum >= excludingSeqNum)
						break;
					inSeqNum[flowId] = aSeqNum;
					sendFromReceiveQueue(flowId, nowns);
				}
				inSeqNum[flowId] = excludingSeqNum;
				return;
			}
			// We are after a max seqNum wrap around, so 2 sequences are calculated instead of 1
			for (int i = firstElementToCleanUp; i < totalEntries; i++) {
				int aSeqNum = list.get(i);
				inSeqNum[flowId] = aSeqNum;
				sendFromReceiveQueue(flowId, nowns);
			}
			for (int i = 0; i < firstElementToCleanUp; i++) {
				int aSeqNum = list.get(i);
				if (aSeqNum >= excludingSeqNum)
					break;
				inSeqNum[flowId] = aSeqNum;
				sendFromReceiveQueue(flowId, nowns);
			}
			inSeqNum[flowId] = excludingSeqNum;
		}
	}

	private void sendFromReceiveQueue(int flowId, long nowns) {
		ByteArrayWithInfo packet = (ByteArrayWithInfo) receiveQueueArray[flowId].remove(inSeqNum[flowId]);
		byte[] data = packet.getData();
		if (NioServer.chartSampler.isCPActive()) {
			Long timer = receiveQueueTimers.remove(inSeqNum[flowId]);
			if (timer != null)
				NioServer.chartSampler.sample("ReceiveQueueTimer", (System.nanoTime() - timer) / (1000 * 1000));
		}
		if(data.length != 0) { // empty placeholders are not forwarded
			nioServer.sendToFastChannel(data, packet.isNeedsDecompression());
		}
	}

	private String getInSeqNumStats(int flowId) {
		StringBuilder sb = new StringBuilder();
		synchronized (slowSocketLastSNMapArray) {
			Iterator<Channel> mapIterator = slowSocketLastSNMapArray[flowId].keySet().iterator();
			while (mapIterator.hasNext()) {
				SocketChannel chan = (SocketChannel) mapIterator.next();
				LineSpecs als = nioServer.activeSlowSocketToLineHashTable.get(chan);
				sb.append("[Channel's remote port: ").append(chan.socket().getPort()).append(",");
				if (als == null) {
					sb.append("Channel not in activeSlowSocketToLineHashTable (broken?),");
				} else {
					sb.append("Name: ").append(als.getName()).append(",");
				}
				sb.append("Last incoming seqnum: ").append(slowSocketLastSNMapArray[flowId].get(chan)).append("],");
			}
		}
		return sb.toString();
	}

	/**
	 * Compares two sequence numbers; a difference larger than 2^30 is treated as
	 * a wrap around.
	 * @param less
	 * @param more
	 * @return true if less comes before more
	 */
	private static boolean isLessThanSeqNum(int less, int more) {
		if (Math.abs(more - less) > HALFMAX_INTEGER) { // wrap around
			if (less > more) {
				return true;
			} else {
				return false;
			}
		}
		if (less < more) {
			return true;
		} else {
			return false;
		}
	}

	private int incSeqNum(int seqNum) {
		if (++seqNum < 0)
			return 0;
		else
			return seqNum;
	}

	private int decrSeqNum(int seqNum) {
		if (seqNum != 0)
			return seqNum - 1;
		else
			return MAX_INTEGER;
	}

	/**
	 * Initialize the "channel/(seqNum=-1)" pair for the given channel in the map
	 * of every flow.
	 */
	protected void initNextSeqNumMap(Channel channel) {
		synchronized (slowSocketLastSNMapArray) {
			for (int i = 0; i < MAXFLOWS; i++) {
				slowSocketLastSNMapArray[i].put(channel, -1);
			}
		}
	}

	/**
	 * For a specific channel, the value of the last SeqNum that came from this
	 * is updated in the slowSocketLastSNMap.
	 */
	private void registerInNextSeqNumMap(Channel channel, int flowId, int seqNum) {
		synchronized (slowSocketLastSNMapArray) {
			if (slowSocketLastSNMapArray[flowId].containsKey(channel)) {
				slowSocketLastSNMapArray[flowId].put(channel, seqNum);
			}
		}
	}

	protected void removeNextSeqNumMap(Channel channel) {
		synchronized (slowSocketLastSNMapArray) {
			for (int i = 0; i < MAXFLOWS; i++) {
				slowSocketLastSNMapArray[i].remove(channel);
			}
		}
	}

	Iterator<Integer> slowSocketLastSNMapValuesIterator = null;
	int minValue = -1;

	/**
	 * @param referenceValueArray of the parameter Integer array the value of inSeqNum[flowId] is consulted.
	 * @param flowId of the referenceValueArray in order to extract inSeqNum[flowId]
	 * @return the min next seq num in slow sockets
	 */
	private int getMinNextSeqNum(int[] referenceValueArray, int flowId) {
		minValue = -1;
		synchronized (slowSocketLastSNMapArray) {
			slowSocketLastSNMapValuesIterator = slowSocketLastSNMapArray[flowId].values().iterator();
			while (slowSocketLastSNMapValuesIterator.hasNext()) {
				Integer value = (Integer) slowSocketLastSNMapValuesIterator.next();
				if (minValue < 0) {
					minValue = value;
				} else {
					if (value == -1) {
						continue;
					}
					minValue = calcMinCyclicValue(minValue, value, referenceValueArray[flowId]);
				}
			}
		}
		return minValue;
	}

	/**
	 * Calculate the Max of many integers-sequence-numbers
	 * @param referenceValueArr of the parameter Integer array the value of inSeqNum[flowId] is consulted.
	 * @param flowId to get the referenceValueArr with this flowId for the current flow
	 * @param seqNumToIncludeInCalculations an extra seqNum to include in the calculation
	 * @return a calculated Max seq num from many
	 */
	private int getMaxNextSeqNum(int[] referenceValueArr, int flowId, int seqNumToIncludeInCalculations) {
		int maxValue = seqNumToIncludeInCalculations;
		synchronized (slowSocketLastSNMapArray) {
			slowSocketLastSNMapValuesIterator = slowSocketLastSNMapArray[flowId].values().iterator();
			while (slowSocketLastSNMapValuesIterator.hasNext()) {
				Integer value = (Integer) slowSocketLastSNMapValuesIterator.next();
				if (value == -1) {
					continue;
				}
				maxValue = calcMaxCyclicValue(maxValue, value, referenceValueArr[flowId]);
			}
			return maxValue;
		}
	}

	private static int calcMaxCyclicValue(int valueA, int valueB, int referenceValue) {
		
		if(valueA==valueB) { return valueA; }
		boolean aLTRef = isLessThanSeqNum(valueA, referenceValue);
		boolean bLTRef = isLessThanSeqNum(valueB, referenceValue);
		
		if(aLTRef && !bLTRef) { return valueB; }
		if(!aLTRef && bLTRef) { return valueA; }
		
		return isLessThanSeqNum(valueA, valueB) ? valueB : valueA;
	}

	private static int calcMinCyclicValue(int valueA, int valueB, int referenceValue) {
		
		if(valueA==valueB) { return valueA; }
		boolean aLTRef = isLessThanSeqNum(valueA, referenceValue);
		boolean bLTRef = isLessThanSeqNum(valueB, referenceValue);
		
		if(aLTRef && !bLTRef) { return valueA; }
		if(!aLTRef && bLTRef) { return valueB; }
		
		return isLessThanSeqNum(valueA, valueB) ? valueA : valueB;
	}

	public static byte[] trimEncapsulateHeartBeat(int seqNum, int numberRead, byte[] buffer) {
		return trimEncapsulate(seqNum, HEARTBEATORCOMMANDFLOWID, numberRead, buffer, true, false, true);
	}

	/**
	 * Copy the first numberRead bytes of the buffer (compressed if enabled) after
	 * the seqNum and chunk header.
	 * 
	 * @param seqNum the packet sequence number
	 * @param flowId the flow the packet belongs to
	 * @param numberRead actual bytes read, trimming bound
	 * @param buffer the packet data
	 * @param needsOrderedDelivery the receiving side waits for the previous seqNums before sending the packet on.
	 * @param beenFECd whether this packet is a redundancy one
	 * @param isCommand whether this is a heartbeat or control command
	 * @return a trimmed down array with all encapsulation.
	 */
	public static byte[] trimEncapsulate(int seqNum, int flowId, int numberRead, byte[] buffer,
						boolean needsOrderedDelivery, boolean beenFECd, boolean isCommand) {
		byte[] trimmedBuffer = null;
		boolean isCompressed = false;
		if (numberRead != 0 && NioServer.COMPRESSION_OUT == 1) {
			trimmedBuffer = ServerDataEvent.doCompress(buffer, 0, ENCAPS_OVERHEAD, numberRead);
			if(trimmedBuffer[ENCAPS_OVERHEAD-1]==1) { isCompressed = true; }
			// Write the header:
			System.arraycopy(intToByteArray(seqNum), 0, trimmedBuffer, 0, 4); 
			System.arraycopy(
					ChunkHeader.encode(flowId, trimmedBuffer.length - ENCAPS_OVERHEAD, needsOrderedDelivery, beenFECd, isCompressed, isCommand),
					0, trimmedBuffer, 4, 4);
		} else {
			trimmedBuffer = new byte[numberRead + ENCAPS_OVERHEAD];

			System.arraycopy(intToByteArray(seqNum), 0, trimmedBuffer, 0, 4); 
			System.arraycopy(ChunkHeader.encode(flowId, numberRead, needsOrderedDelivery, beenFECd, isCompressed, isCommand),
					0, trimmedBuffer, 4, 4);
			if(numberRead != 0) System.arraycopy(buffer, 0, trimmedBuffer, ENCAPS_OVERHEAD, numberRead); // copy the payload after the header
		}
		return trimmedBuffer;
	}

	/**
	 * Build a command chunk carrying a single int operand.
	 * 
	 * @param seqNum the sequence number
	 * @param cmd the command code
	 * @param operand the operand
	 * @return the encapsulated command
	 */
	public static byte[] trimEncapsulateSingleOperandCommand(int seqNum, int cmd, int operand) {
		byte[] trimmedBuffer = new byte[12];

		System.arraycopy(intToByteArray(seqNum), 0, trimmedBuffer, 0, 4); 
		System.arraycopy(ChunkHeader.encode(HEARTBEATORCOMMANDFLOWID, cmd, false, false, false, true),
				0, trimmedBuffer, 4, 4);
		System.arraycopy(intToByteArray(operand), 0, trimmedBuffer, ENCAPS_OVERHEAD, 4);
		return trimmedBuffer;
	}

	/**
	 * Build a command chunk carrying the given argument bytes.
	 * 
	 * @param seqNum
	 *            the sequence number
	 * @param cmd
	 *            the command code
	 * @param argument
	 *            the argument to send after the header
	 * @return the encapsulated command
	 */
	public static byte[] trimEncapsulateSingleOperandCommand(int seqNum, int cmd, byte[] argument) {
		byte[] trimmedBuffer = new byte[ENCAPS_OVERHEAD + argument.length];

		System.arraycopy(intToByteArray(seqNum), 0, trimmedBuffer, 0, 4); 
		System.arraycopy(ChunkHeader.encode(HEARTBEATORCOMMANDFLOWID, cmd, false, false, false, true),
				0, trimmedBuffer, 4, 4);
		System.arraycopy(argument, 0, trimmedBuffer, ENCAPS_OVERHEAD, argument.length);
		return trimmedBuffer;
	}

	/**
	 * Big-endian (network order) encoding of an int.
	 * @param value
	 * @return the 4 bytes
	 */
	public static final byte[] intToByteArray(int value) {
		return new byte[] {
				(byte) (value >>> 24),
				(byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * Constants used by the byteArrayToInt methods
	 */
	private static final int pos1 = 24; // byte position 1
	private static final int pos2 = 16; // byte position 2
	private static final int pos3 = 8; // byte position 3
	private static final int bloat = 0xFF; // byte mask

	public static final int byteArrayToInt(byte[] b, int offset) {
		return byteArrayToIntLE(b, offset);
	}

	public static final int byteArrayToInt(byte[] b) {
		return byteArrayToIntLE(b);
	}

	public static final int byteArrayToIntLE(byte[] b) {
		int value = (b[0] << pos1) + ((b[1] & bloat) << pos2) + ((b[2] & bloat) << pos3) + (b[3] & bloat);
		return value;
	}

	public static final int byteArrayToIntBE(byte[] b) {
		int value = (b[3] << pos1) + ((b[2] & bloat) << pos2) + ((b[1] & bloat) << pos3) + (b[0] & bloat);
		return value;
	}

	public static final int byteArrayToIntLE(byte[] b, int offset) {
		int value = (b[0+offset] << pos1) + ((b[1+offset] & bloat) << pos2) + ((b[2+offset] & bloat) << pos3) + (b[3+offset] & bloat);
		return value;
	}

	public static final int byteArrayToIntBE(byte[] b, int offset) {
		int value = (b[3+offset] << pos1) + ((b[2+offset] & bloat) << pos2) + ((b[1+offset] & bloat) << pos3) + (b[0+offset] & bloat);
		return value;
	}

	/**
	 * Set to true to make run() return.
	 */
	private boolean shutDownThreadRequest = false;

	/**
	 * Shuts down this worker thread
	 */
	public void shutDownThread() {
		shutDownThreadRequest = true;
		notifyBekho();
	}

	private boolean isHeartBeatOrCommandRequested() {
		synchronized (heartBeatsAndCommandsRequestList) {
			return !heartBeatsAndCommandsRequestList.isEmpty();
		}
	}

	private HeartBeatOrCommandRequest getNextHeartBeatOrCommandRequest() {
		synchronized (heartBeatsAndCommandsRequestList) {
			return heartBeatsAndCommandsRequestList.remove(0);
		}
	}

	private Boolean purposeContractRenewalRequested = false;

	public void requestPurposeContractRenewal() {
		synchronized(purposeContractRenewalRequested) {
			purposeContractRenewalRequested = true;
		}
		notifyBekho();
	}

	private void servicePurposeContractRenewalRequests() {
		if(purposeContractRenewalRequested) {
			synchronized (purposeContractRenewalRequested) {
				renewPurposeContracts();
				purposeContractRenewalRequested = false;
			}
		}
	}

	/**
	 * Queues a heartbeat to be sent on the given channel.
	 * @param channel the channel to send the heartbeat on
	 */
	public void requestHeartBeatInjection(SelectableChannel channel) {
		synchronized (heartBeatsAndCommandsRequestList) {
			heartBeatsAndCommandsRequestList.add(new HeartBeatOrCommandRequest((SocketChannel) channel, 0, null));
		}
		notifyBekho();
	}

	public void requestControlCommandInjection(SocketChannel channel, int command, String args) {
		synchronized (heartBeatsAndCommandsRequestList) {
			heartBeatsAndCommandsRequestList.add(new HeartBeatOrCommandRequest(channel, command, args));
		}
		notifyBekho();
	}

	/**
	 * To be called whenever something new to process is available
	 */
	public void notifyBekho() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	private int slowQueue_decapsBytes = 0;
	private Object slowQueue_decapsBytesLock = new Object();

	public void decreaseSlowQueue_decapsBytes(int length) {
		synchronized(slowQueue_decapsBytesLock) {
			slowQueue_decapsBytes -= length;
		}
	}

	public void increaseSlowQueue_decapsBytes(int length) {
		synchronized(slowQueue_decapsBytesLock) {
			slowQueue_decapsBytes += length;
		}
	}

	private int globalBekhoQueueSize = 0;
	private Object globalBekhoQueueSizeLock = new Object();

	public void decreaseGlobalBekhoQueueSize(int length) {
		synchronized(globalBekhoQueueSizeLock) { 
			globalBekhoQueueSize -= length;
		}
	}
	public void increaseGlobalBekhoQueueSize(int length) {
		synchronized(globalBekhoQueueSizeLock) {
			globalBekhoQueueSize += length;
		}
	}

	public void requestSlowSocketTempRemoval(SelectableChannel channel) {
		synchronized(slowQueue_decaps) {
			channelsToRemoveFromSlowSocketTemp.add(channel);
		}
	}

	public int getSlowQueue_decapsBytes() {
		return slowQueue_decapsBytes;
	}

} // END OF CLASS BekhoWorker
