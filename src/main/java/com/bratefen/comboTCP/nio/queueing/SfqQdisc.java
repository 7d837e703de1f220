/*
 * Buffers outgoing ChunkDataEvents in 1024 per-flow FIFO queues and hands them out in
 * byte-weighted round robin. add() hashes each packet's salted flow bytes to pick a queue and
 * enqueues it. If the byte limit is already reached, add() first drops one packet, chosen through
 * the queue the heap reports as largest. remove() serves active queues in activeList order,
 * letting each send bytes up to an allowance set by the previous round's largest surplus. Every
 * enqueue, dequeue and drop updates three things together: the queue's deque, its heap key and
 * totalQueuedBytes.
 */
package com.bratefen.comboTCP.nio.queueing;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.SelectingWorker;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.packetHolders.PacketFace;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

public class SfqQdisc implements Qdisc{

    private final static int SFQ_QUEUES = 1024;

    /**
     * Mask for the queue index: 1024 is a power of two, so x & 1023 equals x % 1024 for
     * non-negative x.
     */
    private final static int SFQ_QUEUES_MINUS_ONE = SFQ_QUEUES -1;

    private final ArrayList<ArrayDeque<ChunkDataEvent>> sfqsArrayList = new ArrayList<ArrayDeque<ChunkDataEvent>>(SFQ_QUEUES);
    /**
     * Bytes a queue sent beyond its allowance on its last visit; reset to 0 whenever the queue
     * joins or leaves the active list.
     */
    private final int [] sfqsSurplusCount = new int[SFQ_QUEUES];

    /**
     * Visits left in the current round; at 0 a new round starts, sized to the active queue count.
     */
    private  int roundRobinVisitCount = 0;
    /**
     * previousMaxSC, the largest surplus of the finished round, sets every allowance in the
     * current round, while currentMaxSC collects the maximum for the next one.
     */
    private  int previousMaxSC = 0;
    private  int currentMaxSC = 0;

    /**
     * Queue ids awaiting service. existsInActiveList[q] stays true both while q is here and while
     * q is the queue being served (taken out of this deque), so add() never inserts a queue twice.
     */
    private final ArrayDeque<Integer> activeList = new ArrayDeque<>();
    private  int sizeOfActiveList = 0;
    private final boolean[] existsInActiveList = new boolean[SFQ_QUEUES];

    private int totalQueuedBytes = 0;
    private int thisQueueMaxBytes;

    private int rrIndex = 0;

    private final SfqBinaryHeap sfqHeap;

    private final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;

    static AsyncLogger log4j = AsyncLogger.getRootLogger();

    public SfqQdisc(int thisQueueMaxBytes, ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator){
        this.thisQueueMaxBytes = thisQueueMaxBytes;

        this.chunkDataEventAllocator = chunkDataEventAllocator;

        for(int i =0; i < SFQ_QUEUES; i++){
            sfqsArrayList.add(new ArrayDeque<ChunkDataEvent>());
            sfqsSurplusCount[i] = 0;
            existsInActiveList[i] = false;
        }

        sfqHeap = new SfqBinaryHeap(SFQ_QUEUES);

    }

    @Override
    public boolean isEmpty() {
        // Emptiness is judged by the byte total, not by the deques.
        if(totalQueuedBytes > 0){
            return false;
        }
        return true;
    }

    @Override
    public int getQueuedBytes() {
        return totalQueuedBytes;
    }

    @Override
    public void add(ChunkDataEvent packet) {

        int hashValue = 0;
        int fullhash;

        PacketFace packetFace = packet.getPacketFace();
        if ( packetFace.isLazilyAnalysed() ){
            packetFace.determineHashPrepareArray();
        }


        // mix the salt into the flow hash input before picking a queue
        byte[] hashInputArray = packet.getPacketFace().getHashPrepareArray();
        System.arraycopy( NioServer.salt, 0, hashInputArray, NioServer.QDISC_SALTLESS_HASH_LENGTH, NioServer.QDISC_SALT_LENGTH);
        fullhash = Arrays.hashCode(hashInputArray);
        hashValue = Math.abs(fullhash)%SFQ_QUEUES;

        // Example: fullhash -5 gives 5 & 1023 = 5; Math.abs(Integer.MIN_VALUE) stays negative, but
        // masking it still yields 0, so the index is always 0..1023.
        hashValue = Math.abs(fullhash)&SFQ_QUEUES_MINUS_ONE;

        // when full, drop from the longest queue
        if (totalQueuedBytes >= thisQueueMaxBytes) {
            // At most one packet is dropped per add; if the largest queue is this packet's own,
            // the new packet is discarded and returned to the allocator.
            int maxIndex = sfqHeap.findMax().getQueueId();
            if (maxIndex == hashValue) {
                if(NioServer.isDebugEnabled) {
                    log4j.debug("####################################### DROPPING PACKET ######################");
                }
                SelectingWorker.incPacketsDropped();
                chunkDataEventAllocator.release(packet);
                return;
            }else{
                if(NioServer.isDebugEnabled) {
                    log4j.debug("####################################### DROPPING PACKET --- SFQ OTHER TAILDROP ######################");
                }
                SelectingWorker.incPacketsDropped();
                // Dropping from the tail keeps the packets at the head, which remove() takes next.
                ChunkDataEvent packetToDrop = sfqsArrayList.get(maxIndex).removeLast();
                int dataLength = packetToDrop.getDataLength();
                chunkDataEventAllocator.release(packetToDrop);
                
                sfqHeap.decreaseMax(dataLength);
                totalQueuedBytes = totalQueuedBytes - dataLength;
                
            }
            
        }

        // A newly active queue starts with zero surplus and goes to the tail, behind queues
        // already waiting.
        if(!existsInActiveList[hashValue]){
            existsInActiveList[hashValue] = true;
            activeList.addLast(hashValue);
            sizeOfActiveList++;
            sfqsSurplusCount[hashValue] = 0;

        }
        sfqsArrayList.get(hashValue).add(packet);

        sfqHeap.increaseKeyById(hashValue, packet.getDataLength());
        totalQueuedBytes = totalQueuedBytes + packet.getDataLength();


    }

    /**
     * State of the queue being served across remove() calls; -1 before the first call means no
     * queue is in progress.
     */
    private int curLoopNextSFQRRIndex = -1;
    private int curLoopAllowance = 0;
    private int curLoopSent = 0;
    @Override
    public ChunkDataEvent remove() {

        if(curLoopNextSFQRRIndex >= 0){
            if(curLoopSent < curLoopAllowance && !(sfqsArrayList.get(curLoopNextSFQRRIndex).isEmpty())){
                ChunkDataEvent packet = sfqsArrayList.get(curLoopNextSFQRRIndex).remove();
                sfqHeap.decreaseKeyById(curLoopNextSFQRRIndex, packet.getDataLength());
                totalQueuedBytes = totalQueuedBytes - packet.getDataLength();
                curLoopSent += packet.getDataLength();
                return packet;
            }
            // Example: allowance 1 with one 1500-byte packet sent gives surplus 1499.
            sfqsSurplusCount[curLoopNextSFQRRIndex] =  curLoopSent - curLoopAllowance;
            if(sfqsSurplusCount[curLoopNextSFQRRIndex] > currentMaxSC){
                currentMaxSC = sfqsSurplusCount[curLoopNextSFQRRIndex];
            }

            // A queue with packets left goes back to the tail; an emptied one leaves the active
            // set with its surplus cleared.
            if(!(sfqsArrayList.get(curLoopNextSFQRRIndex).isEmpty())){
                activeList.addLast(curLoopNextSFQRRIndex);
            }else{
                existsInActiveList[curLoopNextSFQRRIndex] = false;
                sfqsSurplusCount[curLoopNextSFQRRIndex] = 0;
                sizeOfActiveList--;
            }
            roundRobinVisitCount--;
            //visit the next queue
        }

        // Skips active entries whose queue has emptied, e.g. after add() tail-dropped their last
        // packet; with none left, ArrayDeque.remove throws NoSuchElementException.
        do{
            // a new round starts once every active queue has been visited
            if(roundRobinVisitCount == 0){
                previousMaxSC = currentMaxSC;
                roundRobinVisitCount = sizeOfActiveList;
                currentMaxSC = 0;
            }

            curLoopNextSFQRRIndex = activeList.remove();
            if(!(sfqsArrayList.get(curLoopNextSFQRRIndex).isEmpty())){
                break;
            }
            existsInActiveList[curLoopNextSFQRRIndex] = false;
            sfqsSurplusCount[curLoopNextSFQRRIndex] = 0;
            sizeOfActiveList--;
            roundRobinVisitCount--;
        }while (true);


        // Example: previousMaxSC 1499 gives a queue with surplus 1499 an allowance of 1 byte and a
        // queue with surplus 0 an allowance of 1500. The first packet is sent before the allowance
        // is checked.
        curLoopAllowance = 1+previousMaxSC-sfqsSurplusCount[curLoopNextSFQRRIndex];
        curLoopSent = 0;

        ChunkDataEvent packet = null;
        packet = sfqsArrayList.get(curLoopNextSFQRRIndex).remove();

        sfqHeap.decreaseKeyById(curLoopNextSFQRRIndex, packet.getDataLength());
        totalQueuedBytes = totalQueuedBytes - packet.getDataLength();
        curLoopSent += packet.getDataLength();
        return packet;
    }




    private void incRRIndex(){
        if(++rrIndex == SFQ_QUEUES){
            rrIndex = 0;
        }
    }

}
