/*
 * Extends the common selecting loop with periodic work that only this selector runs: it tracks the
 * active slow sockets reported by all selectors and publishes summary values to files under
 * /dev/shm. Each periodic pass first applies the ADD and REMOVE requests collected by the director
 * to a locked set. At most every 300 seconds it writes the smallest max MSS and the summed
 * incoming rate of handshake-done sockets, and at most every 500 ms it writes the dropped and
 * marked packet counters. One instance is kept in a static field, and getInstance recreates it
 * after the previous one has terminated.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.commonUtils.TextFileUtils;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PrimarySelectingWorker extends SelectingWorker {
  private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
  /**
   * Shared between the selector thread and callers of getAllActiveSlowSocketsSnapshot, and always
   * accessed under allActiveSlowSocketsLock.
   */
  private final HashSet<SocketChannelContext> allActiveSlowSockets = new HashSet<SocketChannelContext>();
  private final Object allActiveSlowSocketsLock = new Object();
  /**
   * These statics hold the last values written and start at -1, so the first real value differs
   * and gets written; being static, they carry over to a recreated instance.
   */
  private static int lastMinMaxMss = -1;
  private static int lastTotalReceiveRate = -1;
  private static long timeLastOptimizedMss;
  private static long timeLastReportedDrops;
  private static long lastPacketsDroppedCount = -1;
  private static long lastPacketsMarkedCount = -1;
  private static PrimarySelectingWorker primarySelectorInstance = null;
  static {
    // Timestamps are backdated by exactly one interval in milliseconds; since the checks use a
    // strict greater-than, the first pass at least a millisecond later writes the files.
    long nowms=System.nanoTime()/1000000;
    timeLastOptimizedMss = nowms - 300_000;
    timeLastReportedDrops = nowms - 500;
  }
  
  private PrimarySelectingWorker(SelectorDirector director,S2FBekhoWorker s2FWorker,F2SBekhoWorker f2SWorker,ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) throws IOException{
    super(director,s2FWorker,f2SWorker,chunkDataEventAllocator,0);
  }
  
  public static synchronized PrimarySelectingWorker getInstance(SelectorDirector director,S2FBekhoWorker s2FWorker,F2SBekhoWorker f2SWorker,ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) throws IOException {
    // Synchronized so concurrent callers share one instance; the arguments are used only when a
    // new instance has to be built.
    if(primarySelectorInstance == null || primarySelectorInstance.isServiceTerminated()) primarySelectorInstance = new PrimarySelectingWorker(director,s2FWorker,f2SWorker,chunkDataEventAllocator);
    return primarySelectorInstance;
  }

  @Override
  protected void runConditionalTasks() {
    runCommonConditionalTasks();
  }

  @Override
  protected void runPeriodicTasks(long nowms) {
    runPrimarySelectorOnlyPeriodicTasks(nowms);
    // Time is re-read because the primary-only tasks may write files, so the simple-selector tasks
    // get a current timestamp.
    nowms=System.nanoTime()/1000000;
    runSimpleSelectorPeriodicTasks(nowms);
  }

  private void runPrimarySelectorOnlyPeriodicTasks(long nowms) {
    /* Only the primary selector runs these */
    ArrayDeque<ActiveSlowSocketUpdateRequest> requestsList=director.getPrimarySelectorSlowSocketsUpdatesFromAllSelectors();
    while(!requestsList.isEmpty()) {
      ActiveSlowSocketUpdateRequest update=requestsList.poll();
      if(update != null) {
        synchronized(allActiveSlowSocketsLock) {
          // Set semantics make a duplicate ADD, or a REMOVE of an absent socket, a no-op.
          switch(update.getOp()) {
          case ADD:
            allActiveSlowSockets.add(update.getSocketChannelContext());
            break;
          case REMOVE:
            allActiveSlowSockets.remove(update.getSocketChannelContext());
            break;
          default:
            break;
          }
        }
      }
    }

    renewOptMss(nowms);
    updatePacketDrops(nowms);
  }  

  private void renewOptMss(long nowms) {
    // Example: handshake-done sockets with max MSS 1400 and 1360 and in-rates 5000 and 3000 kbps
    // give 1360 and 8000, each written only if it differs from the last value written.
    if(nowms-timeLastOptimizedMss>300_000) {
      int newMinMaxMss=0;
      int newTotalReceiveRate=0;
      boolean gotSomething=false;
      synchronized(allActiveSlowSocketsLock) {
        for(SocketChannelContext socketChannelContext:allActiveSlowSockets) {
          if(socketChannelContext.isHandshakeDone()) {
            gotSomething=true;
            LineSpecs ls=socketChannelContext.getLineSpecs();
            // 0 marks the minimum as not yet set, so the first socket's value is always taken.
            if(newMinMaxMss==0 || ls.getMaxmss()<newMinMaxMss ) {
              newMinMaxMss=ls.getMaxmss();
            }
            newTotalReceiveRate+=ls.getInRateKbps();
          }
        }
      }
      // Returning before timeLastOptimizedMss is updated makes the next periodic pass try again
      // instead of waiting another 300 seconds.
      if(!gotSomething) return;
      if(newMinMaxMss!=0 && newMinMaxMss!=lastMinMaxMss) {
        try {
          TextFileUtils.writeToFile("/dev/shm/minmaxmss", String.valueOf(newMinMaxMss), true);
        }catch(FileNotFoundException e) {
          log4j.warn("Could not write to /dev/shm/minmaxmss. Details:", e);
        }
        // Updated even when the write failed, so that value is not retried until the minimum
        // changes.
        lastMinMaxMss=newMinMaxMss;
      }
      if(newTotalReceiveRate!=0 && newTotalReceiveRate!=lastTotalReceiveRate) {
        try {
          TextFileUtils.writeToFile("/dev/shm/totalreceiverate", String.valueOf(newTotalReceiveRate), true);
        }catch(FileNotFoundException e) {
          log4j.warn("Could not write to /dev/shm/totalreceiverate. Details:", e);
        }
        lastTotalReceiveRate=newTotalReceiveRate;
      }
      timeLastOptimizedMss=nowms;
    }
  }

  private static void updatePacketDrops(long nowms) {
    if(nowms-timeLastReportedDrops>500) {
      // Each counter is summed once into a snapshot, so the value compared and the value written
      // are the same.
      long packetsDroppedSnap=packetsDropped.sum();
      if(packetsDroppedSnap!=lastPacketsDroppedCount) {
        try {
          TextFileUtils.writeToFile("/dev/shm/dropped", String.valueOf(packetsDroppedSnap), true);
        }catch(FileNotFoundException e) {
          log4j.warn("Could not write to /dev/shm/dropped. Details:", e);
        }
        lastPacketsDroppedCount=packetsDroppedSnap;
      }
      long packetsMarkedSnap=packetsMarked.sum();
      if(packetsMarkedSnap!=lastPacketsMarkedCount) {
        try {
          TextFileUtils.writeToFile("/dev/shm/marked", String.valueOf(packetsMarkedSnap), true);
        }catch(FileNotFoundException e) {
          log4j.warn("Could not write to /dev/shm/marked. Details:", e);
        }
        lastPacketsMarkedCount=packetsMarkedSnap;
      }
      timeLastReportedDrops=nowms;
    }
  }

  /**
   * Returns the LineSpecs of handshake-done sockets only.
   */
  public List<LineSpecs> getAllActiveSlowSocketsSnapshot(){
    List<LineSpecs> snapshot=new ArrayList<LineSpecs>();
    /* Copy list first, in order to execute operations on the LineSpecs without a lock */
    HashSet<SocketChannelContext> allActiveSlowSocketsCopy;
    synchronized(allActiveSlowSocketsLock) {
      // Copying under the lock keeps the iteration stable while isHandshakeDone and getLineSpecs
      // run without the lock.
      allActiveSlowSocketsCopy=new HashSet<SocketChannelContext>(allActiveSlowSockets);
    }
    for(SocketChannelContext socketChannelContext:allActiveSlowSocketsCopy) {
      if(socketChannelContext.isHandshakeDone()) {
        snapshot.add(socketChannelContext.getLineSpecs());
      }
    }
    return snapshot;
  }
}
