package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Hands packets and commands of an F2SBekhoWorker to the selecting workers of the slow channels.
 */
public class BekhoSenders { 

    private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
    private final F2SBekhoWorker f2SWorker;
    private final QueuesManagerAbstract qMan;
    private final SelectorDirector director;
    private final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;
    
    public BekhoSenders(F2SBekhoWorker worker,
            QueuesManagerAbstract qMan,
            SelectorDirector director,
            ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) {
        
        this.f2SWorker = worker;
        this.qMan = qMan;
        this.director = director;
        this.chunkDataEventAllocator = chunkDataEventAllocator;
    }
    
    /**
     * Queues a heartbeat or command on the socket's own queue and asks its selecting worker for
     * write interest. On each early return (no line specs, inactive socket, no queue) this call
     * gives up its reference to the packet, and the packet is released only when that was the last
     * reference.
     */
    public void sendHeartBeatOrCommand(SocketChannelContext socketChannelContext, ChunkDataEvent cmdPacket, long nowms) {
        
        LineSpecs ls = socketChannelContext.getLineSpecs();
        
        if(ls == null) {
            // release the command packet (if we are not the last managing it)
            if(cmdPacket.getPacketFace().decrRefs() <= 0) {
                this.chunkDataEventAllocator.release(cmdPacket);
            }
            return;
        }
        
        // Get the chosen SelectingWorker
        SelectingWorker sw = director.getSelectorByLineSpecs(ls);
        
        SocketChannel toSocket = socketChannelContext.getSocketChannel();
        
        if(!socketChannelContext.isActive()) {
            // release the command packet (if we are not the last managing it)
            if(cmdPacket.getPacketFace().decrRefs() <= 0) {
                this.chunkDataEventAllocator.release(cmdPacket);
            }
            return;
        }
        
        QueueImpl aQueueImpl = socketChannelContext.getQueueImpl();
        if(aQueueImpl == null) {
            // release the command packet (if we are not the last managing it)
            if(cmdPacket.getPacketFace().decrRefs() <= 0) {
                this.chunkDataEventAllocator.release(cmdPacket);
            }
            return;
        }
        
        synchronized(aQueueImpl.getQueue()) {
            aQueueImpl.addToQueue(cmdPacket, nowms);
            // Write interest is requested only while some line is up. The packet is queued either
            // way.
            if(!f2SWorker.getAllLinesDown()) {
                // CHANGEOPS to interest SelectableChannel.OP_WRITE
                sw.addToPendingChanges(new ChangeRequest(toSocket, ChangeRequest.RequestType.CHANGEOPS, SelectionKey.OP_WRITE));
            }
        }
        
        // wake up our sw-selector
        sw.wakeupSelector();
    }
    
    public void sendToASlowChannel(ChunkDataEvent packet, long nowms) {
        send(packet, false, nowms);
    }
    
    public void sendDuplicatesToSlowChannels(ChunkDataEvent packet, long nowms) {
        send(packet, true, nowms);
    }
    
    /**
     * Always enqueues on the best queue. With duplicate set and a second-best queue present, the
     * packet is also enqueued there. The extra reference taken for that second put is dropped
     * again if the put returns null.
     */
    private void send(ChunkDataEvent packet, boolean duplicate, long nowms) {
        // Get the chosen SelectingWorkers
        SelectingWorker bestQueueSW = director.getSelectorByLineSpecs(this.qMan.getBestQueue().getLineSpecs());
        SelectingWorker secondBestQueueSW = null;
        boolean secondBestEnqueueSuccessful = false;
        // The second-best queue is read twice here, once for the null test and once for its line
        // specs.
        if(duplicate && this.qMan.getSecondBestQueue() != null) {
            secondBestQueueSW = director.getSelectorByLineSpecs(this.qMan.getSecondBestQueue().getLineSpecs());
            //!!!This can not go before the if above
            if(secondBestQueueSW != null) {
                packet.getPacketFace().incRefs(); // increase ref counter so that no matter when the first put in the queue will
                                                  // be completed nothing bad can happen to packet handle (for the second put in the queue)
            }
        }
        
        // Enqueue the given packet on the best fast queue
        bestQueueSW.putInQueue(
            true,
            this.qMan,
            packet,
            nowms
        );
        
        // Enqueue the given packet on the second best fast queue, if exists
        if(duplicate && secondBestQueueSW != null) {
            
            if(secondBestQueueSW.putInQueue(
                    false,
                    this.qMan,
                    packet,
                    nowms
                ) != null) {
                
                secondBestEnqueueSuccessful = true;
            }
            else if(packet.getPacketFace().decrRefs() <= 0) {
                this.chunkDataEventAllocator.release(packet); // packet could not be enqueued.
            }
        }
        
        // wake up the selector of the bestQueueSW
        bestQueueSW.wakeupSelector();
        
        // secondBestEnqueueSuccessful implies secondBestQueueSW is non-null. Both queues may
        // belong to the same worker, which is then woken only once.
        if(secondBestEnqueueSuccessful && bestQueueSW != secondBestQueueSW) {
            // wake up the selector of the secondBestQueueSW
            secondBestQueueSW.wakeupSelector();
        }
        
    }

    
}
