/*
 * Byte-bounded first-in first-out queue of ServerDataEvent packets. It tail-drops arrivals once
 * full and keeps a running byte total for getQueuedBytes.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;

import java.util.LinkedList;
import java.util.List;

public class FifoQdisc implements Qdisc
{
    private List<ServerDataEvent> fifo = new LinkedList<ServerDataEvent>();
    private int queuedBytes = 0;
    private int thisQueueMaxBytes;
    static AsyncLogger log4j = AsyncLogger.getRootLogger();

    public FifoQdisc(int thisQueueMaxBytes)
    {
        this.thisQueueMaxBytes = thisQueueMaxBytes;
    }

    @Override
    public boolean isEmpty()
    {
        return this.fifo.isEmpty();
    }

    @Override
    public int getQueuedBytes()
    {
        return this.queuedBytes;
    }

    @Override
    public void add(ServerDataEvent packet)
    {
        // The check comes before adding, so the queue can overshoot by one packet: a max of 1000
        // with 900 queued still accepts a 500-byte packet, reaching 1400.
        if (this.queuedBytes >= this.thisQueueMaxBytes)
        {
            if(NioServer.isDebugEnabled)
                log4j.debug("####################################### DROPPING PACKET ######################");
            NioServer.incPacketsDropped();
            if (NioServer.debug_DUMPDROPS) {
                PacketDump.addToDroppedList(packet);
            }

            return;
        }
        if (NioServer.debug_DUMPDROPS) {
            PacketDump.dumpListNow(packet.nanoTimeEnqueued);
        }
        this.fifo.add(packet);
        this.queuedBytes += packet.data.length;
    }

    @Override
    public ServerDataEvent remove()
    {
        // Callers must check isEmpty first, because LinkedList.remove(0) on an empty list throws
        // IndexOutOfBoundsException.
        ServerDataEvent packet = this.fifo.remove(0);
        this.queuedBytes -= packet.data.length;
        return packet;
    }
}
