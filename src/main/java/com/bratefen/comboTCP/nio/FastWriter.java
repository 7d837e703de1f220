/*
 * Drains the fast output queue of decapsulated packet chunks on its own thread and writes each
 * packet to the tun device. The write path is chosen once from NioServer.FASTWRITERTYPE: one
 * copies the packet into a reused direct ByteBuffer, the other passes the byte array. A producer
 * enqueues events and calls notifyFastWriter, and run sleeps on keepThreadRunningLock while the
 * queue is empty before handing control to the selected TunWriter, which empties the queue. Each
 * event with data is released to the allocator after its write or drop, and its bytes are taken
 * off the FastQueueImpl total. When the combined fast and slow decapsulated bytes fall back to the
 * low mark, slow reading restarts on all selectors.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nativeTuntap.TunDevice;
import com.bratefen.comboTCP.nativeTuntap.exceptions.ErrnoException;
import com.bratefen.comboTCP.nio.debug.KMPMatch;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.commonUtils.BinToHexToBin;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.nio.ByteBuffer;

import org.jctools.queues.SpscUnboundedArrayQueue;

public class FastWriter implements Runnable {
  private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
  private final TunDevice tunDev;
  private final S2FBekhoWorker worker;
  private final SelectorDirector director;
  /**
   * Sized to NioServer.OVPNMTU and reused for every packet in writeToTunDevice, so larger packets
   * are dropped rather than written.
   */
  private final ByteBuffer tunWriteBuffer;
  private final FastQueueImpl fastQueueImpl;
  /**
   * Single-producer single-consumer queue taken from the FastQueueImpl; this writer thread is its
   * only consumer here, so once isEmpty returns false the following remove or poll yields an
   * element.
   */
  private final SpscUnboundedArrayQueue<ChunkDataEvent> queue;
  /**
   * Guarded by keepThreadRunningLock and cleared by stopExecution; run checks it only while the
   * queue is empty, so packets already queued are still written before the thread exits.
   */
  private boolean keepThreadRunning=true;
  private final Object keepThreadRunningLock=new Object();
  /**
   * Volatile so threads polling isDoneRunning see the exit without taking the lock.
   */
  private volatile boolean doneRunning=false;
  private TunWriter byteBufferTunWriter = new TunWriter() {
    public void writeToTun() {
      writeToTunDevice();
    }
  };
  private TunWriter byteArrayTunWriter = new TunWriter() {
    public void writeToTun() {
      writeByteArraysToTunDevice();
    }
  };
  /**
   * Fixed in the constructor; run calls it each time it wakes to a non-empty queue.
   */
  private TunWriter selectedTunWriter = null;
  /**
   * Must be set through setChunkDataEventAllocator before run starts draining, because every
   * written or dropped event that carries data is released to it.
   */
  private ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;
  
  public FastWriter(TunDevice tunDev,S2FBekhoWorker worker,FastQueueImpl fastOutQueue,SelectorDirector director) {
    this.tunDev=tunDev;
    this.worker=worker;
    this.director=director;
    this.tunWriteBuffer=ByteBuffer.allocateDirect(NioServer.OVPNMTU);
    this.fastQueueImpl=fastOutQueue;
    this.queue=fastQueueImpl.getQueue();
    // Select appropriate tunWriter
    if(NioServer.FASTWRITERTYPE == WriterType.ByteBuffer) {
      selectedTunWriter = byteBufferTunWriter;
    } else if(NioServer.FASTWRITERTYPE == WriterType.ByteArray) {
      selectedTunWriter = byteArrayTunWriter;
    }
  }

  /**
   * Producers call this after enqueuing so a thread blocked in run's wait wakes up; notify is
   * enough because only run waits on this lock.
   */
  public void notifyFastWriter() {
    synchronized(keepThreadRunningLock) {
      keepThreadRunningLock.notify();
    }
  }
  
  @Override
  public void run() {
    final int SETPRIO=NioServer.FWTPRIO;
    if(NioServer.isInfoEnabled) log4j.info(new StringBuilder().append("Setting ").append(Thread.currentThread().getName()).append(" thread's priority to ").append(SETPRIO).append(".").toString());
    Thread.currentThread().setPriority(SETPRIO);
    while(true) {
      synchronized(keepThreadRunningLock) {
        // Because notifyFastWriter takes the same lock, a producer that enqueues and then notifies
        // cannot slip its notify between this check and wait; the loop also absorbs spurious
        // wakeups.
        while(queue.isEmpty()) {
          if(!keepThreadRunning) {
            doneRunning=true;
            return; // FastQueue empty. Terminate since we are told to do so.
          }
          try {
            keepThreadRunningLock.wait(); // FastQueue is empty. Waiting for more to arrive.
          } catch (InterruptedException e) {} // We do not expect interruptions. If we get one, try again to take an element from the FastQueue: continue loop.
        }
      }
      // Called outside the lock so producers can notify during a drain; it returns when the queue
      // empties or a write fails, and the outer loop then checks again.
      selectedTunWriter.writeToTun();
    }
  }
  
  /**
   * While the fastOutQueue is not empty, pop an element and write it to the tun device.
   */
  private void writeByteArraysToTunDevice() {
    // Total bytes written in this drain, sampled as totalDown at the end.
    int len=0;
    // Records whether the last check saw fast plus slow decaps bytes above the low mark; being
    // local, it starts false on every drain. Example with a low mark of 1000: totals of 1200 then
    // 900 trigger one restart at 900, and a later 800 triggers none because the flag was cleared.
    boolean lastDecapsQueuesSizeSeenOver=false;
    ChunkDataEvent chunkDataEvent=null;
    while(!queue.isEmpty()) {
      // Read an element from the fastOutQueue and write it to the tun device
      chunkDataEvent=queue.remove();
      byte[] arr=chunkDataEvent.getData();
      int datalen=chunkDataEvent.getDataLength();
      if(arr == null) {
        log4j.error("##########PTS_PTS_PTS_PTS_PTS##########-CheckPoint-1: FastWriter");
        continue;
      }
      // We cannot split the packet. We will drop the packet.
      if(datalen>NioServer.OVPNMTU) {
        log4j.fatal("A packet larger than the MTU was seen. We will drop the packet instead of truncating it.");
        log4j.fatal(new StringBuilder().append("The packet size was ").append(datalen).append(". dbgFlag=").append(" (Now timestamp = ").append(System.nanoTime()).append(").\nContents:").append(BinToHexToBin.bytesToHex(arr)).toString());
        fastQueueImpl.reduceNow(datalen);
        chunkDataEventAllocator.release(chunkDataEvent);
        continue;
      }
      if(NioServer.debug_TRACE_PACKETS){	      
        if(KMPMatch.indexOf(arr, datalen, NioServer.packetTracePattern)>=0) {
          log4j.info("The configured Pattern was matched in \"FastWriter.run()\" right before fast-write to tun0.");
        }
      }
      int bytesWritten = 0;
      try {
        // The array and length are handed over directly, without copying into tunWriteBuffer.
        bytesWritten=tunDev.writeByteArrayCritical(arr, datalen);
      } catch (ErrnoException e) {
        // The catch runs before finally, so the event is still held while its channel name is read
        // for this log.
        log4j.fatal(new StringBuilder().append("An ErrnoException was encountered while trying to write to the tun device a packet recreated from a chunk read from channel ").append(chunkDataEvent.getChunkFace().getSocketChannelContext().getLineSpecs().getName()).append(". Exception details:\n").toString(), e);
        fastQueueImpl.reduceNow(datalen);
        // released in 'finally'
        return;
      } finally {
        // Runs after success and after ErrnoException alike, so each event reaching the write is
        // released once; nulling the local prevents later use of a released object.
        chunkDataEventAllocator.release(chunkDataEvent);
        chunkDataEvent = null;
      }
      
      // A short write ends this drain after subtracting the full packet length; run sees the queue
      // still non-empty and calls the writer again for the remaining events.
      if(bytesWritten != datalen) {
        log4j.error(new StringBuilder().append("WTF? tunDev.writeByteArray(arr, ").append(datalen).append(") returned ").append(bytesWritten).append(". What went wrong? What is happening??").toString());
        fastQueueImpl.reduceNow(datalen);
        break;
      }
      
      len+=bytesWritten;
      
      // reduceNow returns the fast queue's byte total after the subtraction, which is added to the
      // slow queue's decaps bytes for the low-mark check.
      long newSize=fastQueueImpl.reduceNow(bytesWritten);
      if((newSize + worker.getSlowQueue_decapsBytes())>NioServer.LOWMARK_DECAPS_QUEUES_BYTES) {
        lastDecapsQueuesSizeSeenOver=true;
      }else {
        if(lastDecapsQueuesSizeSeenOver) {
          director.restartSlowReadingForAllSelectors();
        }
        lastDecapsQueuesSizeSeenOver=false;
      }
    }
    if(NioServer.chartSampler.isCPActive()) NioServer.chartSampler.sampleMean("totalDown", len);
  }

  /**
   * Same drain as writeByteArraysToTunDevice, except each packet is copied into the direct
   * tunWriteBuffer and written with writeByteBuffer.
   */
  private void writeToTunDevice() {
    int len=0;
    boolean lastDecapsQueuesSizeSeenOver=false;
    byte[] arr=null;

    while(!queue.isEmpty()) {
      // Read an element from the fastOutQueue and write it to the tun device
      ChunkDataEvent chunkDataEvent=queue.poll();
      arr=chunkDataEvent.getData();
      int datalen=chunkDataEvent.getDataLength();
      
      // Resets position to 0 and limit to capacity before each copy, so bytes from the previous
      // packet do not matter.
      tunWriteBuffer.clear();
      
      if(arr == null) {
        log4j.error("##########POUTSA_POUTSA_POUTSA_POUTSA_POUTSA##########-CheckPoint-1: FastWriter");
        continue;
      }
      // Checked against capacity because put would otherwise throw BufferOverflowException.
      if(datalen>tunWriteBuffer.capacity()) {
        log4j.fatal("A BufferOverflowException would have been thrown here. We will drop the packet instead.");
        log4j.fatal(new StringBuilder().append("The packet size was ").append(datalen).append(" (Now timestamp = ").append(System.nanoTime()).append(").\nContents:").append(BinToHexToBin.bytesToHex(arr)).toString());
        fastQueueImpl.reduceNow(datalen);
        chunkDataEventAllocator.release(chunkDataEvent);
        continue;
      }
      tunWriteBuffer.put(arr,0,datalen);
      // After flip the buffer holds exactly this packet: a 1400-byte packet leaves position 0 and
      // limit 1400.
      tunWriteBuffer.flip();
      
      int bytesWritten = 0;
      if(NioServer.debug_TRACE_PACKETS){	      
        if(KMPMatch.indexOf(arr, datalen, NioServer.packetTracePattern)>=0) {
          log4j.info("The configured Pattern was matched in \"BekhoWorker.run()\" right before fast-write to tun0.");
        }
      }
      try {
        bytesWritten = tunDev.writeByteBuffer(tunWriteBuffer, datalen);
      } catch (ErrnoException e) {
        log4j.fatal(new StringBuilder().append("An ErrnoException was encountered while trying to write to the tun device a packet recreated from a chunk read from channel ").append(chunkDataEvent.getChunkFace().getSocketChannelContext().getLineSpecs().getName()).append(". Exception details:\n").toString(), e);
        fastQueueImpl.reduceNow(datalen);
        // released in 'finally'
        return;
      } finally {
        chunkDataEventAllocator.release(chunkDataEvent);
        chunkDataEvent = null;
      }
      
      if(bytesWritten != datalen) {
        log4j.error(new StringBuilder().append("WTF? tunDev.writeBuffer(tunWriteBuffer, ").append(datalen).append(") returned ").append(bytesWritten).append(" What went wrong? What is happening??").toString());
        fastQueueImpl.reduceNow(datalen);
        break;
      }
      // With bytesWritten equal to datalen this moves position to the limit, so remaining is 0
      // after a complete write.
      tunWriteBuffer.position(bytesWritten);
      if(tunWriteBuffer.remaining() > 0) {
        log4j.error("We could not write the whole packet to the tun Device. WTF???");
        break;
      }
      
      len+=bytesWritten;

      long newSize=fastQueueImpl.reduceNow(bytesWritten);
      if((newSize + worker.getSlowQueue_decapsBytes())>NioServer.LOWMARK_DECAPS_QUEUES_BYTES) {
        lastDecapsQueuesSizeSeenOver=true;
      }else {
        if(lastDecapsQueuesSizeSeenOver) {
          director.restartSlowReadingForAllSelectors();
        }
        lastDecapsQueuesSizeSeenOver=false;
      }
    }
    if(NioServer.chartSampler.isCPActive()) NioServer.chartSampler.sampleMean("totalDown", len);
  }
  
  /**
   * Sets the stop flag and wakes the writer under one lock; notifyFastWriter re-enters that lock,
   * which Java monitors allow. The thread exits once the queue is empty, and isDoneRunning then
   * returns true.
   */
  public void stopExecution() {
    synchronized(keepThreadRunningLock) {
      keepThreadRunning=false;
      notifyFastWriter();
    }
  }
  
  public boolean isDoneRunning() {
    return doneRunning;
  }
  
  public void setChunkDataEventAllocator(ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator){
    this.chunkDataEventAllocator=chunkDataEventAllocator;
  }
  
  public enum WriterType {
    ByteArray,
    ByteBuffer
  }
  private interface TunWriter {
    public void writeToTun();
  }
}
