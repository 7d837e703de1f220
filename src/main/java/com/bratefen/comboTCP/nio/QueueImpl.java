/*
 * Holds one channel's pending outgoing chunks in a concurrent queue with a running byte total,
 * plus the millisecond deadlines that decide when a write heartbeat is due, when reads have timed
 * out and when a draining queue has run out of time. addToQueue and removeReduceQueue keep the
 * byte total in step with the queue, and each enqueue also pushes the heartbeat deadline forward.
 * All nowms arguments are compared against deadlines built from System.nanoTime divided down to
 * milliseconds, so callers must pass times from that same clock. The constructor also builds the
 * channel's ChannelStatistics from the line's output rate. releaseAllPackets empties the queue and
 * hands chunks back to an allocator once their reference count drops to zero.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.queueing.LegWERR;
import com.bratefen.comboTCP.nio.stats.ChannelStatistics;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class QueueImpl {

	
 private SocketChannelContext socketChannelContext;
 private String channelName;
 /**
  * Only addToQueue and removeReduceQueue update size; anything that polls the queue returned by
  * getQueue directly leaves size unchanged.
  */
 private ConcurrentLinkedQueue <ChunkDataEvent> pendingData = new ConcurrentLinkedQueue <>();
 private LegWERR legWERR;
 //total bytes of the chunks currently pending in this queue
 private final AtomicLong size = new AtomicLong();
 /**
  * Starts as the line's output BDP passed in by the creating manager and can be changed through
  * setBdp.
  */
 private int bdp;//bytes in flight requirement for achieving maximum bandwidth
 
 /**
  * Zero only until the constructor calls resetWritingIdle.
  */
 private long nextWriteHeartbeat = 0;
 private long readTimeoutExpiration = 0;
 private long drainingExpiration = 0;//set once when draining starts
 
 private ChannelStatistics channelStatistics;

 /**
  * write heartbeat interval in ms; shortened by CUTOFF_PL_HEARTBEAT_FACTOR while in cutoff
  */
 private long heartbeatTimeout=1000;

 private volatile boolean isDraining=false;//VOLATILE WOULD MAKE SURE ALL THREADS WILL READ THE SAME VALUE THEY SET IE NO LOCALLY CACHED FALSE


 private static AsyncLogger log4j = AsyncLogger.getRootLogger();
 
 public QueueImpl(F2SBekhoWorker f2SWorker, RelativeFullnessStrategy qStrategy, SocketChannelContext socketChannelContext, int bdp, LegWERR legWERR, QueuesManagerAbstract qMan) {
  this.bdp = bdp;
  this.socketChannelContext = socketChannelContext;
  this.legWERR = legWERR;
  LineSpecs lineSpecs = socketChannelContext.getLineSpecs();
  this.channelName = lineSpecs.getName();
  
  final int lastMaxRate = lineSpecs.getOutRateKbps();
  // For example, an 8000 kbps line gives 1000.0 kilobytes per second to the statistics.
  this.channelStatistics = new ChannelStatistics(f2SWorker, qStrategy, socketChannelContext, lastMaxRate / 8.0, qMan); //rate is in KILO-bits per sec. convert to kilobytes
  this.heartbeatTimeout = QueuesManagerAbstract.HEARTBEAT;
  
  // Both deadlines start from this monotonic millisecond value.
  long nowms = System.nanoTime() / 1000000L;
  resetWritingIdle(nowms);
  // With KEEPALIVE_TIMEOUT at 4000, a queue created at 10000 ms reports a read timeout only after
  // 14000.
  readTimeoutExpiration = nowms + QueuesManagerAbstract.KEEPALIVE_TIMEOUT;
 }
 
 public long getSize(){
	  return size.get();
	 }

 public int getBdp() {
  return bdp;
 }

 protected void setBdp(int bdp) {
  this.bdp = bdp;
 }

 /**
  * The comparison is strict: with a 1000 ms heartbeat and a last enqueue at 5000, the queue is
  * idle only from 5001 on.
  */
 public boolean writingHasBeenIdle(long nowms) {
  if (nowms > nextWriteHeartbeat) return true;
  return false;
 }

 /**
  * Every enqueue counts as writing activity, so the heartbeat deadline moves forward with it.
  */
 public void addToQueue(ChunkDataEvent packet, long nowms) {
  pendingData.add(packet); 
  size.addAndGet(packet.getDataLength());
  
  resetWritingIdle(nowms);
  
	 if (NioServer.chartSampler.isCPActive())
	  NioServer.chartSampler.sample( channelName + "SecretKofterQueueSize" , size.intValue() );

 }
 
 public void resetWritingIdle(long nowms) {
  nextWriteHeartbeat = nowms + heartbeatTimeout;
 }

 public ConcurrentLinkedQueue <ChunkDataEvent> getQueue() {
  return pendingData;
 }

 /**
  * remove() throws NoSuchElementException on an empty queue, so callers must check that the queue
  * is non-empty before calling.
  */
 public ChunkDataEvent removeReduceQueue() {
   ChunkDataEvent packet = pendingData.remove();
   long newSize = size.addAndGet(-packet.getDataLength());
   // The following if only controls the debug log line; a negative total is logged and otherwise
   // left as is.
   if (newSize < 0)
   if (NioServer.isDebugEnabled) log4j.debug("removeReduceQueue(): AXA ORISTE EDW PHGE NA GINEI TO SIZE="+size+". GIA TO QUEUEIMPL TOY "+channelName);

   if (NioServer.chartSampler.isCPActive()){
    NioServer.chartSampler.sample( channelName + "SecretKofterQueueSize", newSize );

    // Sampled only when an enqueue time was recorded; the value is a System.nanoTime difference in ms.
    if (packet.getPacketFace().getNanoTimeEnqueued() > 0)
     NioServer.chartSampler.sample( channelName + "_Enq-FinalDeq_DelayMs" , (System.nanoTime()  - packet.getPacketFace().getNanoTimeEnqueued()) / 1000000L );
   }
   
  return packet;
 }


 public void resetReadTimeout(long nowms) {
  readTimeoutExpiration = nowms + QueuesManagerAbstract.KEEPALIVE_TIMEOUT;
 }

 public boolean readTimeout(long nowms) {
  if (nowms > readTimeoutExpiration) return true;
  return false;
 }

 public void updateHeartBeatTimeout(boolean cutoff) {
  // With HEARTBEAT 1000 and the factor at 4, cutoff gives 250 ms; the new value applies from the
  // next resetWritingIdle.
  if (cutoff) heartbeatTimeout = (long) (QueuesManagerAbstract.HEARTBEAT / QueuesManagerAbstract.CUTOFF_PL_HEARTBEAT_FACTOR);
  else heartbeatTimeout = QueuesManagerAbstract.HEARTBEAT;
 }

 public void markAsDraining() {
	 // Only the first call sets the expiration, so marking again does not extend the draining
	 // time.
	 if (!isDraining) {
	  isDraining = true;
	  drainingExpiration = System.nanoTime() / 1000000L + QueuesManagerAbstract.DRAINING_TIMEOUT;
	 }
 }
 public boolean isDraining() {
  return isDraining;
 }

 public boolean hasDrained() {
  return pendingData.isEmpty();
 }

 public boolean drainingHasExpired(long nowms) {
  // A zero expiration means draining never started, so the check stays false.
  if ( drainingExpiration > 0 && nowms > drainingExpiration) return true;
  return false;
 }
 
 public SocketChannelContext getSocketChannelContext(){
  return socketChannelContext;
 }
 
 public LineSpecs getLineSpecs(){
  return socketChannelContext.getLineSpecs();
 }
 
 public LegWERR getLegWERR(){
  return legWERR;
 }
 
 public ChannelStatistics getChannelStats() {
  return channelStatistics;
 }

 /**
  * The same chunk object can sit in two queues at once (see putIn2BestQueues), which is why it is
  * released by reference count.
  */
 public void releaseAllPackets(ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) {
  while( ! pendingData.isEmpty()) {
   ChunkDataEvent doomedPacket = pendingData.poll();
   //release the chunk only when no other queue still references it
   if (doomedPacket.getPacketFace().decrRefs() <= 0) chunkDataEventAllocator.release(doomedPacket);
  }
 }

}
// class QueueImpl
