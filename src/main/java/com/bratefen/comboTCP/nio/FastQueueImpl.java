/*
 * Holds pending ChunkDataEvents in an unbounded single-producer single-consumer queue, so only one
 * thread may add and only one may poll. A separate atomic byte count grows with each add. Code
 * that polls through getQueue must subtract the removed length itself with reduceNow.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;

import java.util.concurrent.atomic.AtomicLong;

import org.jctools.queues.SpscUnboundedArrayQueue;

public class FastQueueImpl {
    
    static AsyncLogger log4j = AsyncLogger.getRootLogger();
    
    private static final int FQI_CAPACITY_CHUNKSIZE = 1024;
    private final SpscUnboundedArrayQueue<ChunkDataEvent> pendingData = new SpscUnboundedArrayQueue<>(FQI_CAPACITY_CHUNKSIZE);
    
    private final AtomicLong size = new AtomicLong();
    
    public long addToQueue(ChunkDataEvent chunkDataEvent) {
        pendingData.add(chunkDataEvent);
        return size.addAndGet( chunkDataEvent.getDataLength() );
    }

    public long getSize() {
        return size.get();
    }
    
    public SpscUnboundedArrayQueue<ChunkDataEvent> getQueue() {
        return pendingData;
    }
    
    /**
     * A negative result means more was subtracted than was added. It is returned unchanged and
     * only logged when debug is enabled.
     */
    public long reduceNow(int  subtractSize) {
        long newSize = size.addAndGet(-subtractSize);
        if( newSize < 0 && NioServer.isDebugEnabled) {
            log4j.debug(new StringBuilder(256).append("reduceNow(C3): AXA ORISTE EDW PHGE NA GINEI TO SIZE=").append(newSize).append(". GIA TO QUEUEIMPL TOY FastChannel!!! Super-diplo error diladi.").toString());
        }
        return newSize;
    }
    
}
