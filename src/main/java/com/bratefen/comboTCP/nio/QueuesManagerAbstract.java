/*
 * Base for managers that own the per-channel QueueImpl objects and choose which of them receive
 * outgoing chunks. createNewQueue wires a new LegWERR and QueueImpl to a channel context and
 * registers the leg with the worker; destroyQueue undoes that and frees the pending chunks.
 * Selection and enqueue are split: setNew2BestQueueKeys or setNewBestQueueKey stores the chosen
 * queues in fields, and putIn2BestQueues then uses whatever those fields hold, so a selection call
 * has to come first. Queues are ranked by a relative fullness metric from a strategy picked at
 * construction. Subclasses decide how the hash sets used for selection are filled and how packet
 * loss and contracts are handled.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.queueing.LegWERR;
import com.bratefen.comboTCP.socketUtils.NativeSocketOpts;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract  class QueuesManagerAbstract {
	
	
 private static final AsyncLogger log4j = AsyncLogger.getRootLogger();

 /**
  * All timeouts here are in milliseconds.
  */
 public static final int KEEPALIVE_TIMEOUT = 4 * 1000;
 
 public static final long HEARTBEAT = 1000;

 public static final long HALF_HEARTBEAT = HEARTBEAT / 2;
 
 public static final long DRAINING_TIMEOUT = 4 * 1000;

 /**
  * Static and mutable, so a change through setCutoffPlHeartbeatFactor affects every queue the next
  * time updateHeartBeatTimeout runs.
  */
 public static double CUTOFF_PL_HEARTBEAT_FACTOR = 4;

 /*
  * best and second best queues found by the last relative fullness evaluation
  */
 private QueueImpl bestQueue = null;
 private QueueImpl secondBestQueue = null;
 private double bestQueueKeyLastComputedMetric = 0;
 private double secondBestQueueKeyLastComputedMetric = 0;
 
 private final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;
 
 protected final F2SBekhoWorker f2SWorker;
 protected int allQueueImplsCount;
 protected QueueImpl minPLQueue;
 
 /**
  * setNew2BestQueueKeys ranks only the contexts in this set.
  */
 protected final HashSet<SocketChannelContext> queuesToConsiderForRelFullness = new HashSet<>(); 
 protected final HashSet<SocketChannelContext> queuesToConsiderForFullness = new HashSet<>();
 private final HashSet<SocketChannelContext> bekhosAllActiveSlowSockets;
 
 protected final RelativeFullnessStrategy qStrategy;
 

 public QueuesManagerAbstract(F2SBekhoWorker f2SWorker,
		 ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator,
		 HashSet<SocketChannelContext> bekhosAllActiveSlowSockets) {
	 super();
	 this.f2SWorker = f2SWorker;
	 this.chunkDataEventAllocator = chunkDataEventAllocator;
	 this.bekhosAllActiveSlowSockets = bekhosAllActiveSlowSockets;
	 // A value of 4 selects the strategy-4 implementation; any other value falls back to strategy
	 // 3.
	 if (NioServer.QSTRATEGY == 4)
		 qStrategy = new RelativeFullnessStrategy4Impl();
	 else
		 qStrategy = new RelativeFullnessStrategy3Impl();
	 }
 

 public abstract boolean cannotKeepWriting();


	public abstract void reevaluateGlobalPacketLossState(Set<SocketChannelContext> activeChannelContexts);

	public abstract void renewPurposeContracts();
	
 public abstract void addToHonorableServingLegsHashSets(SocketChannelContext socketChannelContext);

 public abstract void removeFromHonorableServingLegsHashSets(SocketChannelContext socketChannelContext);

 protected static void setCutoffPlHeartbeatFactor(double pl_heartbeatFactor) {
  CUTOFF_PL_HEARTBEAT_FACTOR = pl_heartbeatFactor;
 }


 /**
  * picks the least relatively full queue and, if close enough, a second best one
  * @param length
  * @return the best queue's legWERR, or null if there is no useful leg
  */
 public LegWERR setNew2BestQueueKeys(int length) {
  // This returns before the fields are cleared, so the previous best and second best queues stay
  // set.
  if (this.allQueueImplsCount == 0) return null;
  
  this.bestQueue = null;
  this.secondBestQueue = null;
  this.bestQueueKeyLastComputedMetric = 0;
  this.secondBestQueueKeyLastComputedMetric = 0;
  int usefulLegsAvailable=0;
SocketChannelContext socketChannelContext;
  for (Iterator<SocketChannelContext> it = queuesToConsiderForRelFullness.iterator(); it.hasNext();) {
   socketChannelContext = it.next();
   QueueImpl temp = socketChannelContext.getQueueImpl();
   
   // Legs whose LegWERR reports nothingHere are skipped and not counted as useful.
   if (temp.getLegWERR().nothingHere()) continue;
   
   usefulLegsAvailable++;
   double full = getRelFullness(temp, length);
   if (NioServer.chartSampler.isCPActive()) {
    LineSpecs lSpecs = temp.getLineSpecs();
    if (lSpecs != null) {
     NioServer.chartSampler.sample(lSpecs.getName() + "RelFullness" , full);
    }
   }
   
   // Ranking trace for metrics 5, 3 and 4 in turn: 5 becomes best; 3 beats it, so 3 becomes best
   // and 5 second; 4 does not beat 3 but beats 5, so it becomes second. A metric equal to the
   // best's is treated as a second-best candidate.
   if (bestQueue == null){
    bestQueue = temp;
    this.bestQueueKeyLastComputedMetric = full;
   } else if (full < this.bestQueueKeyLastComputedMetric){//new best, previous best becomes second best
    secondBestQueue = bestQueue;
    secondBestQueueKeyLastComputedMetric = bestQueueKeyLastComputedMetric;
    bestQueue = temp;
    this.bestQueueKeyLastComputedMetric = full;
   } else if (secondBestQueue == null || full < secondBestQueueKeyLastComputedMetric){
    secondBestQueue = temp;
    secondBestQueueKeyLastComputedMetric = full;
   }
  }

  // Null when every candidate was skipped. Past this point a second best survives only within the
  // best line's latency: a best of 10 with 20 ms latency keeps a second at 30 but drops one at 31.
  if (usefulLegsAvailable == 0) return null;
  
  //drop the second best queue when it is worse than the best by more than the best line's latency
  if (secondBestQueue != null && secondBestQueueKeyLastComputedMetric > this.bestQueueKeyLastComputedMetric + this.bestQueue.getLineSpecs().getLatencyms())
   secondBestQueue = null;
  
  // Diagnostic branch: it logs each active slow socket's LegWERR state and contract, then the
  // queued bytes of each fast input queue per class priority, then the sockets again, this time
  // allowing for a context that has no queue yet.
  if (bestQueue == null){
   log4j.error("PAME GIA NULL POINTER me globalBekhoQueueSize=" + f2SWorker.getFastInQueueSize() + ". AS DOUME TI EXEI MESA TO queuesMap");
   
   for (Iterator<SocketChannelContext> it = bekhosAllActiveSlowSockets.iterator(); it.hasNext();) {
	   socketChannelContext = it.next();
    QueueImpl temp = socketChannelContext.getQueueImpl();
    log4j.info(temp.getLineSpecs().getName() + "'s legWERR.nothingHere()=" + temp.getLegWERR().nothingHere() + ". its contract:" + temp.getLegWERR().getHumanReadableContract() + ". isDraining=" + temp.isDraining() + ". sizeOfClassActiveList=" + temp.getLegWERR().getSizeOfClassActiveList() );
   }

   log4j.info("Ma ti diaolo sybainei re poustim. as doume ti exoun mesa ta fastQueues");
   for(int i = 0; i < NioServer.classPriorities.length; i++){
    log4j.info("fastQueues["+i+"] bytes = "+f2SWorker.getFastInQueues()[i].getQueuedBytes());
   }

   log4j.info("Kai ksana:");
   for (Iterator<SocketChannelContext> it = bekhosAllActiveSlowSockets.iterator(); it.hasNext();) {
	   socketChannelContext = it.next();
    QueueImpl temp = socketChannelContext.getQueueImpl();
    if (temp == null) {
     log4j.info(socketChannelContext.getLineSpecs().getName() + " has no LegWERR, it has not finished ssl handshaking yet.");
    } else {
     log4j.info(temp.getLineSpecs().getName() + "\'s legWERR.nothingHere()=" + temp.getLegWERR().nothingHere() + ". its contract:" + temp.getLegWERR().getHumanReadableContract() + ". isDraining=" + temp.isDraining() + ". sizeOfClassActiveList=" + temp.getLegWERR().getSizeOfClassActiveList() );
    }
   }
   
   
  }
  
  return bestQueue.getLegWERR();
 }

 public QueueImpl getBestQueue(){
  return bestQueue;
 }

 public QueueImpl getSecondBestQueue(){
  return secondBestQueue;
 }

 private double getRelFullness(QueueImpl queueImpl, int length) {
  return this.qStrategy.getRelFullness(queueImpl, length);
  }

 
 /**
  * checks whether the queued bytes plus the SSL channel's leftover bytes
  * have reached the line's MSQ (Maximum Size Queue)
  * 
  * @param queueImpl
  * @return 
  */
 protected boolean isSlowQueueFull_NewStyle(QueueImpl queueImpl) {
	 // SSL leftover bytes are counted because they are still waiting to be written to the socket.
	 long slowQueueSize = queueImpl.getSize() + queueImpl.getSocketChannelContext().getSslChannel().getTotalLeftoverBytes();

  long msq = queueImpl.getLineSpecs().getMSQ();
  
  // Reaching MSQ exactly already counts as full: with an MSQ of 64000, 60000 queued bytes plus
  // 4000 leftover bytes is full.
  if (slowQueueSize >= msq) return true;
  return false;
 }

 /**
  * total out queue size of a queue: its pending bytes plus the bytes in the socket's kernel write queue
	 * @param temp 
  * @return 
  */
 protected long getTotalOutQueueSize(QueueImpl temp) {
  // The kernel part is read with an ioctl on the socket's file descriptor, so the result covers
  // bytes not yet sent by the kernel.
  return (temp.getSize() + NativeSocketOpts.getWriteQueueBytesIntFromIoctl(temp.getSocketChannelContext().getFileDescriptor()) );
 }


 /**
  * The order matters: the context joins the selection sets first, then the queue is linked to the
  * context, the leg is linked back to its queue, and the leg is registered with the worker.
  */
 public void createNewQueue(SocketChannelContext socketChannelContext, Set<SocketChannelContext> activeChannelContexts) {
  LineSpecs sockSpecs = socketChannelContext.getLineSpecs();
  this.addToHonorableServingLegsHashSets(socketChannelContext);
  
  int initialBDP = sockSpecs.getOutBDP();

  LegWERR legWERR = new LegWERR(f2SWorker);
  QueueImpl queueImpl = new QueueImpl(f2SWorker, qStrategy, socketChannelContext, initialBDP, legWERR, this);
  
  socketChannelContext.setQueueImpl(queueImpl);
  
  legWERR.setQueueImpl(queueImpl);
  this.f2SWorker.addToLegWERRList(legWERR);
 
}

 /**
  * A context without a queue is left alone, so a second destroy does nothing. The queue is
  * detached from the context and the worker before its chunks are freed.
  */
 public void destroyQueue(SocketChannelContext socketChannelContext, Set<SocketChannelContext> activeChannelContexts) {
  QueueImpl queueImpl = socketChannelContext.getQueueImpl();
  if (queueImpl != null) {
	  this.removeFromHonorableServingLegsHashSets(socketChannelContext);
   this.f2SWorker.removeFromLegWERRList(queueImpl.getLegWERR());
   socketChannelContext.setQueueImpl(null);
   queueImpl.releaseAllPackets(this.chunkDataEventAllocator);
  }
 }

 /**
  * marks the queue as draining and stops it from being considered for new packets
  * @param queueImpl - the channel's queue to drain
  */
 public void markAsDraining(QueueImpl queueImpl) {
	  // Once removed from the serving sets, the queue is no longer a candidate for new packets,
	  // but its pending chunks remain until it drains.
	  queueImpl.markAsDraining();
	  this.removeFromHonorableServingLegsHashSets(queueImpl.getSocketChannelContext());
 }


 /**
  * enqueues the packet to the best and, if set, the second best queue
  * @param packet
  * @param now
  * @param resultArray
  * @return the number of queues the packet was added to
  */
 public int putIn2BestQueues(ChunkDataEvent packet, long now, QueueImpl [] resultArray) {
  // The same ChunkDataEvent instance goes into both queues. resultArray needs room for two
  // entries, and slots that are not written keep their old contents.
  if (bestQueue != null) {
	   bestQueue.addToQueue(packet, now);
   resultArray[0] = bestQueue;
   if (secondBestQueue != null) {
	    secondBestQueue.addToQueue(packet, now);
	    resultArray[1] = secondBestQueue;
    return 2;
   } else {
    	return 1;
   }
  } else {
   // No selected queue means no leg can take the packet, so the worker is told that all lines are
   // down.
   f2SWorker.setAllLinesDown(true);
   return 0;
  }
 }
 
 
 /**
  * picks the least relatively full non-draining queue
  * @param length
  * @param packetTrafficClass
  * @param activeChannelContexts
  */
 public void setNewBestQueueKey(int length, int packetTrafficClass, List<SocketChannelContext> activeChannelContexts) {
  // secondBestQueue is cleared, so a following putIn2BestQueues uses only the new best queue.
  bestQueue = null;
  secondBestQueue = null;
  this.bestQueueKeyLastComputedMetric = 0;
  SocketChannelContext socketChannelContext;
  QueueImpl temp;
  // Unlike setNew2BestQueueKeys, this walks the caller's list rather than the relative fullness
  // set, and it does not check nothingHere.
  for (Iterator<SocketChannelContext> it = activeChannelContexts.iterator(); it.hasNext();) {
	   socketChannelContext = it.next();
   temp = socketChannelContext.getQueueImpl();
   
   if (temp.isDraining()) continue;
   // When ALLOW_SPL is on, only legs whose LegWERR serves this traffic class take part.
   if (NioServer.ALLOW_SPL && ! temp.getLegWERR().splServes(packetTrafficClass)) continue;
   double full = getRelFullness(temp, length);
   if (NioServer.chartSampler.isCPActive()) {
    LineSpecs lSpecs = temp.getLineSpecs();
    if (lSpecs != null) {
     NioServer.chartSampler.sample(lSpecs.getName() + "RelFullness" , full);
    }
   }
   // The strict comparison means the first queue in list order wins a tie; if every queue is
   // skipped, bestQueue stays null and putIn2BestQueues returns 0.
   if (bestQueue == null || full < this.bestQueueKeyLastComputedMetric){
    bestQueue = temp;
    this.bestQueueKeyLastComputedMetric = full;
   }
  }
 }
 
}
