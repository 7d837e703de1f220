/*
 * Keeps one outgoing queue per slow channel in queuesMap, plus a separate fast queue, and picks
 * the queue or queues that take the next packet by a per-queue relative-fullness metric, where
 * lower is better and the formula depends on NioServer.DISTRIBUTION_ALGORITHM. Callers first call
 * setNewBestQueueKey or setNew2BestQueueKeys to fill bestQueue and secondBestQueue, then
 * putInBestQueue or putIn2BestQueues to enqueue. createNewQueue and destroyQueue keep queuesMap,
 * the server's LegWERR list, the count of channels that are not cut off (which switches
 * packet-loss rate drops) and, under SPL, per-traffic-class leg counts in step. With algorithm 1,
 * size reductions are deferred through reduceQ; otherwise they apply at once.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.LineSpecs;
import com.bratefen.comboTCP.nio.sslPack.ssl.SSLChannel;
import com.bratefen.comboTCP.socketUtils.NativeSocketOpts;

import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueuesManager {



    /**
     * Default delay in ms before a deferred reduce request of a slow queue is applied. It is
     * static, so setSendBufferMaxFlushTime changes it for every QueuesManager.
     */
    private static long SEND_BUFFER_MAX_FLUSH_TIME					= 140;
    /**
     * Holds slow channels only; the fast queue is never put here, so best-queue selection, maxBDP
     * and rate-drop switching never see it.
     */
    Map<Channel, QueueImpl> queuesMap = new HashMap<Channel, QueueImpl>();
    public final static int KEEPALIVE_TIMEOUT						= 4*1000;
    public final static long HEARTBEAT								= 1*1000; //heartbeat every 1 sec
    public final static long DRAINING_TIMEOUT						= 4*1000;

    /**
     * Static, so setCutoffPlHeartbeatFactor changes it for every instance at once.
     */
    public static double CUTOFF_PL_HEARTBEAT_FACTOR					= 4.0;
    /**
     * Pending deferred size reductions, oldest at index 0; reduceQSize appends and updateTranSizes
     * consumes, both while synchronized on this list.
     */
    private List<ReduceQRequest> reduceQ							= new ArrayList<ReduceQRequest>();
    /**
     * Written only by setNewBestQueueKey and setNew2BestQueueKeys, and read by the put methods, so
     * a put uses whatever the last selection chose.
     */
    private QueueImpl bestQueue										= null;
    private QueueImpl secondBestQueue								= null;


    /**
     * Fullness metric of bestQueue at selection time; the second-best metric below is kept so a
     * new candidate can be ranked against both.
     */
    private long bestQueueKeyLastComputedMetric							= 0;
    private long secondBestQueueKeyLastComputedMetric					= 0;
    private QueueImpl fastQueue;
    /**
     * Largest BDP among the slow queues, used as the scale in the C2S and default C3 formulas. It
     * starts at 1 and updateMaxBDP never sets it to 0 or below.
     */
    private int maxBDP												= 1;
    private NioServer owningServer;
    /**
     * Incremented by createNewQueue for queues created with a nonzero BDP, and decremented by
     * destroyQueue for queues that are not cut off.
     */
    private int unCutOffChannelCount								= 0; // used to turn on/off rate drops
    private boolean plRateDropsActive								= false; // used to turn on/off rate drops

    /**
     * @return whether PL rate drops are currently active
     */
    protected boolean arePLRateDropsActive() {
        return plRateDropsActive;
    }

    /**
     * The flag is set before the queues are switched, so arePLRateDropsActive already reports the
     * new state while they are being switched.
     */
    private void activateRateDrops() {
        plRateDropsActive = true;
        switchRateDropsNow(true);
    }

    private void deactivateRateDrops() {
        plRateDropsActive = false;
        switchRateDropsNow(false);
    }

    /**
     * Touches only queues that are not cut off and show significant packet loss; on applies the
     * drop to them and off removes it.
     */
    private void switchRateDropsNow(boolean on) {
        Iterator<QueueImpl> activeQueuesIterator = queuesMap.values().iterator();
        while (activeQueuesIterator.hasNext()) {
            QueueImpl q = activeQueuesIterator.next();
            if(q!=null && !q.isCutOff()) {
                if(on) {
                    if(q.isSignificantPL())
                        q.applyRateDropNow();
                }
                else {
                    if(q.isSignificantPL())
                        q.removeRateDropNow();
                }
            }
        }
    }

    /**
     * Rate drops switch on exactly when the count reaches 2. Going from 2 to 3 does not apply them
     * again; for example, 1→2 activates and 2→3 does nothing.
     */
    protected void incUnCutOffChannelCount() {
        unCutOffChannelCount++;
        if(unCutOffChannelCount==2) {
            activateRateDrops();
        }
    }

    /**
     * Rate drops switch off only when the count falls to exactly 1; a later fall from 1 to 0 does
     * nothing more.
     */
    protected void decrUnCutOffChannelCount() {
        unCutOffChannelCount--;
        if(unCutOffChannelCount==1) {
            deactivateRateDrops();
        }
    }

    /**
     * The number of UnCutOff channels.
     * @return
     */
    protected int getUnCutOffChannelCount() {
        return unCutOffChannelCount;
    }

    static AsyncLogger log4j										= AsyncLogger.getRootLogger();
    /**
     * Maps a traffic class index to the number of legs whose LineSpecs purpose array marks that
     * class. It is maintained only when NioServer.ALLOW_SPL is set.
     */
    private HashMap<Integer,Integer> honorableServingLegsHash = new HashMap<Integer, Integer>();
    /**
     * Number of milliseconds after which a slowQueue element will be reported as fully sent.
     */
    long sendBufferMaxFlushTime;

    public QueuesManager(NioServer owningServer) {
        this.owningServer								= owningServer;
    }

    protected static void setSendBufferMaxFlushTime(long time) {
        SEND_BUFFER_MAX_FLUSH_TIME = time;
    }


    protected static void setCutoffPlHeartbeatFactor(double factor) {
        QueuesManager.CUTOFF_PL_HEARTBEAT_FACTOR = factor;
    }


    /**
     * createFastQueue must have run first, because fastQueue starts null. When chart sampling is
     * active, the fast queue's size after the add is sampled.
     */
    public void putInFastQueue(byte[] data, int length) {
        fastQueue.addToQueue(data, length, null);
        if(NioServer.chartSampler.isCPActive()) {
            NioServer.chartSampler.sample("FastQ AbsFullness",fastQueue.getSize());
        }
    }


    /**
     * The lookup guards against a channel that destroyQueue has already removed; in that case the
     * heartbeat is dropped and at most an info message is logged.
     */
    public void putHeartBeatInSlowQueue(Channel channel, byte[] beat, int length) {
        if(queuesMap.get(channel)!=null) // must check because it might no longer be in slowQueues if the channel was in fact broken but we just didn't know.. so it shouldn't be here anymore
            queuesMap.get(channel).addHeartBeatToQueue(beat);
        else
            if(NioServer.isInfoEnabled)
                log4j.info("Could not putHeartBeatInSlowQueue() because this channel's connection has probably just broken and the channel is not in queuesMap anymore. We don't care about keepalives for broken connections so you can safely ignore this message.");
    }


    /**
     * Uses the pair chosen by the last setNew2BestQueueKeys and enqueues the same data in both. It
     * returns a two-element array when both exist, and otherwise a one-element array holding
     * bestQueue, which is null after the server has been told that all lines are down.
     */
    public QueueImpl[] putIn2BestQueues(byte[] data, int length, Long nanoTimeEnqueued) {
        if(bestQueue!=null) {
            bestQueue.addToQueue(data, length, nanoTimeEnqueued);
            if(secondBestQueue!=null) {
                secondBestQueue.addToQueue(data, length, nanoTimeEnqueued);
                return new QueueImpl[] {bestQueue, secondBestQueue};
            }
        }
        else
            owningServer.setAllLinesDown(true, null);
        return new QueueImpl[] {bestQueue};
    }

    /**
     * Uses the queue chosen by the last setNewBestQueueKey. When none was chosen, the server is
     * told that all lines are down and null is returned.
     */
    public QueueImpl putInBestQueue(byte[] data, int length, Long nanoTimeEnqueued) {
        if(bestQueue!=null)
            bestQueue.addToQueue(data, length, nanoTimeEnqueued);
        else
            owningServer.setAllLinesDown(true, null);
        return bestQueue;
    }


    /**
     * Rebuilds the best and second-best queues from scratch, skipping queues whose LegWERR has
     * nothing queued and queues that are draining. For example, useful queues with fullness 5, 3
     * and 7 in that order give: 5 becomes best; 3 is lower, so 5 moves to second and 3 becomes
     * best; 7 beats neither and is ignored. It returns null when no useful leg exists, otherwise
     * the best queue's LegWERR.
     */
    public LegWERR setNew2BestQueueKeys(int length) {
        bestQueue = null;
        secondBestQueue = null;
        bestQueueKeyLastComputedMetric = 0;
        secondBestQueueKeyLastComputedMetric = 0;
        // Snapshots each queue's skip reason and class-list size at selection time, so the
        // diagnostic branch below can log them next to the current state.
        boolean debug_arr[][] = new boolean[queuesMap.size()][2];
        int debug_sizeArr[] = new int[queuesMap.size()];
        int debug_index=0;
        int usefulLegsAvailable = 0; // how many legs are available for scheduling (not draining and not empty)
        Iterator<QueueImpl> iter = queuesMap.values().iterator();
        while(iter.hasNext()) {
            QueueImpl temp = iter.next();
            // debug_index is advanced on every path before continue, so the snapshot arrays stay
            // aligned with the iteration order when they are read back.
            debug_sizeArr[debug_index] = temp.getLegWERR().sizeOfClassActiveList;
            if(temp.getLegWERR().nothingHere()) {
                debug_arr[debug_index++][0] = true;
                continue;
            }
            if(temp.isDraining()) {
                debug_arr[debug_index++][1] = true;
                continue;
            }
            else {
                usefulLegsAvailable++;
                debug_index++;
            }
            long full = getRelFullness(temp, length);
            if(NioServer.chartSampler.isCPActive()) {
                LineSpecs lSpecs = temp.getLineSpecs();
                if(lSpecs!=null)
                    NioServer.chartSampler.sample(lSpecs.getName()+"RelFullness",full);
            }

            // The first useful queue becomes best whatever its metric, even Integer.MAX_VALUE.
            if(bestQueue==null) {
                bestQueue = temp;
                bestQueueKeyLastComputedMetric = full;
                continue;
            }
            // Only a strictly lower value displaces the best; an equal value falls through to the
            // second-best check.
            if(full < bestQueueKeyLastComputedMetric) {
                secondBestQueue = bestQueue;
                secondBestQueueKeyLastComputedMetric = bestQueueKeyLastComputedMetric;
                bestQueue = temp;
                bestQueueKeyLastComputedMetric = full;
                continue;
            }
            if(secondBestQueue==null || full < secondBestQueueKeyLastComputedMetric) {
                secondBestQueue = temp;
                secondBestQueueKeyLastComputedMetric = full;
                continue;
            }
        }
        if(usefulLegsAvailable==0)
            return null;
        // A diagnostic branch that logs each queue's current state, the byte count of every
        // per-class fast queue, and then the snapshot taken during selection.
        if(bestQueue==null) {
            log4j.error("PAME GIA NULL POINTER me globalBekhoQueueSize="+owningServer.worker.getFastQueueSize()+". AS DOUME TI EXEI MESA TO queuesMap");
            iter = queuesMap.values().iterator();
            while(iter.hasNext()) {
                QueueImpl temp = iter.next();
                log4j.info(temp.getLineSpecs().getName()+"'s legWERR.nothingHere()="+temp.getLegWERR().nothingHere()+
                        ". its contract:"+
                        temp.getLegWERR().getHumanReadableContract()+
                        ". isDraining="+temp.isDraining()+
                        ". sizeOfClassActiveList="+temp.getLegWERR().sizeOfClassActiveList);
            }
            log4j.info("Ma ti diaolo sybainei re poustim. as doume ti exoun mesa ta fastQueues");
            for (int i=0; i < NioServer.classPriorities.length; i++) {
                log4j.info("fastQueues["+i+"] bytes = "+owningServer.worker.getFastQueues()[i].getQueuedBytes());
            }
            log4j.info("Kai ksana:");
            iter = queuesMap.values().iterator();
            while(iter.hasNext()) {
                QueueImpl temp = iter.next();
                log4j.info(temp.getLineSpecs().getName()+"'s legWERR.nothingHere()="+temp.getLegWERR().nothingHere()+". its contract:"+temp.getLegWERR().getHumanReadableContract()+". isDraining="+temp.isDraining() +". sizeOfClassActiveList="+temp.getLegWERR().sizeOfClassActiveList);
            }
            log4j.info("Omws ti swsth stigmh eixa:");
            iter = queuesMap.values().iterator();
            debug_index=0;
            while(iter.hasNext()) {
                QueueImpl temp = iter.next();
                log4j.info(temp.getLineSpecs().getName()+"'s legWERR.nothingHere()="+debug_arr[debug_index][0]+". isDraining="+debug_arr[debug_index][1] +". sizeOfClassActiveList="+debug_sizeArr[debug_index++]);
            }
        }
        return bestQueue.getLegWERR();
    }

    /**
     * Computes bestQueue. If SPL is allowed it computes the best queue from the pool of channels that can serve
     * packetTrafficClass i.e. have the channel socket in their purpose array which will be a proper subset of
     * all the sockets.
     * @param length
     * @param packetTrafficClass - the traffic class of the packet that we will put in the bestQueue. Not used
     * when SPL is disabled.
     */
    public void setNewBestQueueKey(int length, int packetTrafficClass) {
        // Under algorithm 1, due deferred reductions are applied first so that sizes are current.
        // Draining queues are skipped, and under SPL so are queues whose leg does not serve the
        // class. The strictly lowest metric wins, and ties keep the earlier queue. If nothing
        // qualifies, bestQueue stays null, which putInBestQueue treats as all lines down.
        bestQueue = null;
        bestQueueKeyLastComputedMetric = 0;
        if(NioServer.DISTRIBUTION_ALGORITHM == 1) {
            updateTranSizes();
        }
        Iterator<QueueImpl> iter = queuesMap.values().iterator();
        while(iter.hasNext()) {
            QueueImpl temp = iter.next();
            if(temp.isDraining() == true)
                continue;
            if(NioServer.ALLOW_SPL && !temp.getLegWERR().splServes(packetTrafficClass))
                continue;
            long full = getRelFullness(temp, length);
            if(NioServer.chartSampler.isCPActive()) {
                LineSpecs lSpecs = temp.getLineSpecs();
                if(lSpecs!=null)
                    NioServer.chartSampler.sample(lSpecs.getName()+"RelFullness",full);
            }

            if(bestQueue==null || full < bestQueueKeyLastComputedMetric )
            {
                bestQueue = temp;
                bestQueueKeyLastComputedMetric = full;
            }
        }
    }

    /**
     * Used only when SPL is ENABLED
     * @param trafficClass
     * @return
     */
    public boolean canHonorSPLContract(int trafficClass) {
        // True when at least one leg currently marked as serving this class is counted in
        // honorableServingLegsHash.
        if(honorableServingLegsHash.get(trafficClass) > 0)
            return true;
        return false;
    }

    /**
     * Decides whether traffic of a class must be held back, counting only the queues whose leg
     * serves it. The first pass checks whether every serving queue has significant loss and tracks
     * the lowest-loss one. The second pass counts queues without significant loss, or only that
     * lowest-loss queue when all have it. For example, two serving queues with significant loss of
     * 5 and 12 leave only the 5% queue to check.
     */
    protected boolean areAllSlowQueuesFull(int trafficClass) {
        boolean full = true; // assume full to start with
        QueueImpl temp = null;

        // Starting at 100 with a strict comparison means a queue with loss of 100 or more is never
        // chosen as minPLQueue.
        double minPL = 100.0;
        QueueImpl minPLQueue = null;
        boolean allSignificantPL = true; // assume all are significant and search for one that is not
        Iterator<QueueImpl> iter = queuesMap.values().iterator();
        while(iter.hasNext()) {
            temp = iter.next();
            if(!temp.getLegWERR().splServes(trafficClass))
                continue;
            if(temp.isSignificantPL() == false) { // detect that indeed not all are significant
                allSignificantPL = false;
                break;
            }
            if(minPL > temp.getPacketLoss()) { // search for the min
                minPL = temp.getPacketLoss();
                minPLQueue = temp;
            }
        }
        iter = queuesMap.values().iterator();
        while(iter.hasNext()) {
            temp = iter.next();
            if(temp.getPacketLoss() == 200.0)
                continue; // skip this ghost non-queue, to not affect decision making


            if(!temp.getLegWERR().splServes(trafficClass))
                continue;

            // only legs without significant PL count, or the min-PL leg if all legs have significant PL
            if(temp.isSignificantPL() == false || (allSignificantPL && temp.equals(minPLQueue))) {
                if(isSlowQueueFull_NewStyle(temp) == false) {
                    full = false;
                    break;
                }
            }

        }
        // Stays true when no queue is counted, for example when no leg serves the class.
        return full;
    }

    /**
     * Same two-pass rule as the per-class version, but over every slow queue with no traffic-class
     * filter.
     */
    protected boolean areAllSlowQueuesFull() {
        boolean full = true; // assume full to start with
        QueueImpl temp = null;

        double minPL = 100.0;
        QueueImpl minPLQueue = null;
        boolean allSignificantPL = true; // assume all are significant and search for one that is not
        Iterator<QueueImpl> iter = queuesMap.values().iterator();
        while(iter.hasNext()) {
            temp = iter.next();
            if(temp.isSignificantPL() == false) { // detect that indeed not all are significant
                allSignificantPL = false;
                break;
            }
            if(minPL > temp.getPacketLoss()) { // search for the min
                minPL = temp.getPacketLoss();
                minPLQueue = temp;
            }
        }
        iter = queuesMap.values().iterator();
        while(iter.hasNext()) {
            temp = iter.next();
            if(temp.getPacketLoss() == 200.0)
                continue; // skip this ghost non-queue, to not affect decision making
            // only legs without significant PL count, or the min-PL leg if all legs have significant PL
            if(temp.isSignificantPL() == false || (allSignificantPL && temp.equals(minPLQueue))) {
                if(isSlowQueueFull_NewStyle(temp) == false) {
                    full = false;
                    break;
                }
            }

        }
        return full;
    }

    /**
     * Adds the queued bytes, the SSL channel's last WBL and, when encryption is on, its no-Nagle
     * leftovers, and compares the sum with the line's MSQ. For example, 3000 + 1000 + 500 = 4500
     * against an MSQ of 4000 counts as full; a sum equal to the MSQ does not.
     */
    protected boolean isSlowQueueFull_NewStyle(QueueImpl temp) {
        int wbl = 0, nnl=0;
        SSLChannel sslChannel = temp.getSslChannel();
        if(sslChannel != null)
        {
            wbl = sslChannel.getLastWBL();
            if(NioServer.USE_ENCRYPTION)
                nnl = sslChannel.getNoNagleLeftoversSize();
            else
                nnl = 0;
        }
        int slowQueueSize = temp.getSize() + wbl + nnl;
        int msq = temp.getLineSpecs().getMSQ();
        if(slowQueueSize > msq)
            return true;
        else
            return false;
    }

    /**
     * Adds the kernel send-queue bytes of the socket, read through ioctl on its fd, to the
     * user-space queue size.
     */
    protected long getTotalOutQueueSize(QueueImpl temp) {
        return temp.getSize() + NativeSocketOpts.getWriteQueueBytesIntFromIoctl(temp.getSockfd());
    }


    /**
     * Algorithm 1 uses the C2S formula, which looks only at user-space size; every other value
     * goes through the C3 method, which branches again on 3, 4, 5 and a default.
     */
    private long getRelFullness(QueueImpl queueImpl, int length) {
        if(NioServer.DISTRIBUTION_ALGORITHM == 1) return getRelFullness_C2S(queueImpl);
        else
            return getRelFullness_C3(queueImpl, length);
    }

    /**
     * Lower means more preferable. A null queue, a BDP of 0 or a caught NullPointerException gives
     * Integer.MAX_VALUE, so such a queue ranks behind any normal one.
     */
    private long getRelFullness_C3(QueueImpl queueImpl, int length) {
        long result = 0;
        if (queueImpl == null) {
            log4j.warn("getRelFullness_C3() was called but the queueImpl argument was null! Are these things still happening? Please report this message to the dev team.");
            result = Integer.MAX_VALUE;
        }
        else {
            try {
                if(queueImpl.getBdp() != 0) {
                    LineSpecs qLineSpecs = queueImpl.getLineSpecs();
                    int sendRate = qLineSpecs.getMeanSpeedKBitsUP();
                    String channelName = qLineSpecs.getName();
                    int sockfd = queueImpl.getSockfd();
                    int writeQueueBytes = NativeSocketOpts.getWriteQueueBytesIntFromIoctl(sockfd);
                    if(NioServer.chartSampler.isCPActive())
                        NioServer.chartSampler.sample(channelName+"@UatRelSize",writeQueueBytes);
                    if(NioServer.DISTRIBUTION_ALGORITHM == 3) {
                        if(NioServer.ALG_OPTS_PRED) {
                            // Algorithm 3 divides user-space plus kernel bytes, plus the upcoming
                            // packet when ALG_OPTS_PRED is set, by twice the BDP. For example,
                            // (6000 + 2000) / (2 × 4000) = 1.
                            result = (long)((queueImpl.getSize() + writeQueueBytes + length) / ( 2.0 * queueImpl.getBdp()));
                        } else { //basic c3
                            result = (long)((queueImpl.getSize() + writeQueueBytes) / ( 2.0 * queueImpl.getBdp()));
                        }
                    } else if(NioServer.DISTRIBUTION_ALGORITHM == 4) {
                        // Algorithm 4 estimates delivery delay in ms: half the line latency plus
                        // the outstanding bytes divided by the send rate in KB/s. For example,
                        // latency 40, 10240 bytes and 800 kbit/s (100 KB/s) give 20 + 102.4,
                        // truncated to 122.
                        int lineLatency = qLineSpecs.getLatencyms();
                        double outLat = (lineLatency / 2.0);
                        int wbl = 0, nnl = 0;
                        SSLChannel sslChannel = queueImpl.getSslChannel();
                        if(sslChannel!=null) {
                            wbl = sslChannel.getLastWBL();
                            if(NioServer.USE_ENCRYPTION)
                                nnl = sslChannel.getNoNagleLeftoversSize();
                            else
                                nnl = 0;
                        }
                        double outQSize = (double) (queueImpl.getSize() + writeQueueBytes + wbl + nnl);
                        if(outQSize > length && NioServer.ALG_OPTS_PRED) {
                            outQSize += length; // add the upcoming packet only when the queue already exceeds its length
                        }
                        double effectiveSendRateKBps = sendRate / 8.0; // KBytes/s
                        double ackOutRateBps; // bytes/sec
                        // The ACK rate is read while holding
                        // IptablesMonitor.processMeasurementsLock.
                        synchronized (IptablesMonitor.processMeasurementsLock) {
                            ackOutRateBps = IptablesMonitor.getAckOutRate(channelName);
                        }
                        // With ALG_OPTS_ACK, the outgoing ACK rate (bytes/s divided by 1024 to get
                        // KB/s) is subtracted from the send rate. If that would leave zero or
                        // less, the unreduced rate is kept.
                        if(NioServer.ALG_OPTS_ACK) {
                            double newEffectiveSendRateKBps = effectiveSendRateKBps - (ackOutRateBps / 1024d);
                            if(newEffectiveSendRateKBps > 0)
                                effectiveSendRateKBps = newEffectiveSendRateKBps;
                        }
                        result = (long)(outLat + (outQSize / effectiveSendRateKBps )); // roughly ms: bytes divided by KBytes/s
                        if(NioServer.chartSampler.isCPActive())
                            NioServer.chartSampler.sample(channelName+"###!!!ackOutRate",ackOutRateBps);
                    } else if(NioServer.DISTRIBUTION_ALGORITHM == 5) {

                        // Algorithm 5 parses the comma-separated socket stats, takes fields 2 and
                        // 3 as RTT and RTT variance, and returns their difference at once,
                        // bypassing result.
                        String sockInfo = NativeSocketOpts.getSocketStats(sockfd);
                        String[] sockInfoParts = sockInfo.split(",");
                        long tcpi_rtt = Integer.parseInt(sockInfoParts[2]);
                        long tcpi_rtt_var = Integer.parseInt(sockInfoParts[3]);
                        return tcpi_rtt - tcpi_rtt_var;
                    } else {
                        if(NioServer.ALG_OPTS_PRED) {
                            // The default formula scales queued bytes by maxBDP / BDP, so a
                            // smaller-BDP line looks fuller for the same bytes. For example, 4000
                            // bytes with maxBDP 8000 and BDP 2000 gives 16000.
                            result = (long)( (double) (queueImpl.getSize() + writeQueueBytes + length) * maxBDP / queueImpl.getBdp() );
                        } else { //basic c3
                            result = (long)( (double) (queueImpl.getSize() + writeQueueBytes) * maxBDP / queueImpl.getBdp() );
                        }
                    }
                } else {
                    result = Integer.MAX_VALUE;
                }
            }
            catch(NullPointerException e) {
                log4j.warn("EEEEP OP EEEP AXA NullPointer exception, tinafto pali? queuesMap="+(queuesMap==null?"null":"not null")+
                        ", queueImpl="+queueImpl +
                        ", queueImpl.getSocketChannel()="+queueImpl.getSocketChannel()+
                        ". Please report this message to the dev team. Details:",e);
                result = Integer.MAX_VALUE;
            }
        }
        return result;
    }

    /**
     * The C2S formula uses only the user-space queue size scaled by maxBDP / BDP; it ignores
     * kernel bytes and the upcoming packet length, and gives Integer.MAX_VALUE for a null queue or
     * a BDP of 0.
     */
    private long getRelFullness_C2S(QueueImpl queueImpl) {
        if (queueImpl == null) {
            log4j.warn("getRelFullness_C2S() was called but the queueImpl argument was null! Are these things still happening? Please report this message to the dev team.");
            return Integer.MAX_VALUE;
        }
        else {
            try {
                if(queueImpl.getBdp() != 0)
                    return (long)( (double) queueImpl.getSize() * maxBDP / queueImpl.getBdp() );
                else
                    return Integer.MAX_VALUE;
            }
            catch(NullPointerException e) {
                log4j.warn("EEEEP OP EEEP AXA NullPointer exception, tinafto pali? queuesMap="+(queuesMap==null?"null":"not null")+
                        ", queueImpl="+queueImpl +
                        ", queueImpl.getSocketChannel()="+queueImpl.getSocketChannel()+
                        ". Please report this message to the dev team. Details:",e);
                return Integer.MAX_VALUE;
            }
        }
    }

    /**
     * The fast queue has no channel, BDP 0, no line specs, sockfd -1, no SSL channel and no
     * LegWERR, and it is kept apart from queuesMap.
     */
    public void createFastQueue() {
        fastQueue = new QueueImpl(this, owningServer, null, new ArrayList<>(), 0, null, -1, null, null);
    }

    /**
     * Makes sure every class index in the purpose array has an entry, starting at 0, before
     * incrementing the marked ones, so later lookups for those classes find a value.
     */
    private void increaseHonorableServingLegsHashCount(LineSpecs sockSpecs)
    {
        boolean[] purposeArr = sockSpecs.getPurpose();
        for(int i=0; i < purposeArr.length; i++)
        {
            if(honorableServingLegsHash.get(i) == null)
                honorableServingLegsHash.put(i,0);
            if(purposeArr[i] == true)
                honorableServingLegsHash.put(i, honorableServingLegsHash.get(i)+1);
        }
    }

    /**
     * Only decrements the classes marked in the purpose array; the entries are expected to exist
     * from an earlier increase.
     */
    private void decreaseHonorableServingLegsHashCount(LineSpecs sockSpecs)
    {
        boolean[] purposeArr = sockSpecs.getPurpose();
        for(int i=0; i < purposeArr.length; i++)
            if(purposeArr[i] == true)
                honorableServingLegsHash.put(i,honorableServingLegsHash.get(i)-1);
    }

    /**
     * The channel must already be registered in the server's socket-to-line and socket-to-fd
     * tables, because the fd lookup is unboxed. The LegWERR is built first, passed into the
     * QueueImpl, then linked back and registered with the server. A nonzero initial BDP counts the
     * channel as not cut off, which can activate rate drops, and maxBDP is recomputed.
     */
    public void createNewQueue(Channel channel, boolean fast) {
        LineSpecs sockSpecs = owningServer.activeSlowSocketToLineHashTable.get(channel);
        if(NioServer.ALLOW_SPL)
            increaseHonorableServingLegsHashCount(sockSpecs);
        int initialBDP = sockSpecs.getBDP(true);
        int sockfd = owningServer.slowSocketChannelToFDHash.get(channel).intValue();
        SSLChannel sslChannel = owningServer.activeSlowSocketToCustomChannelHashTable.get(channel);
        LegWERR legWERR = new LegWERR(owningServer);
        QueueImpl queueImpl = new QueueImpl(this, owningServer, channel, new ArrayList<>(), initialBDP, sockSpecs, sockfd, sslChannel, legWERR);
        queuesMap.put(channel, queueImpl);
        legWERR.setQueueImpl(queueImpl);
        owningServer.addToLegWERRList(legWERR);
        if(initialBDP!=0) {
            incUnCutOffChannelCount();
        }
        updateMaxBDP();
    }

    /**
     * @param channel
     */
    public void destroyQueue(SelectableChannel channel) {
        // Reverses createNewQueue. SPL counts are decreased only for queues that are not draining,
        // because markAsDraining has already decreased them for draining ones. The cut-off check
        // decides whether the not-cut-off count drops. maxBDP is recomputed even when the channel
        // was unknown.
        QueueImpl queueImpl = queuesMap.get(channel);
        if(queueImpl!=null) {
            if(NioServer.ALLOW_SPL && queueImpl.isDraining() == false)
                decreaseHonorableServingLegsHashCount(queueImpl.getLineSpecs());
            owningServer.removeFromLegWERRList(queueImpl.getLegWERR());
            if(queuesMap.get(channel).isCutOff() == false) { // avoid double counting the cutOff channels
                queuesMap.remove(channel);
                decrUnCutOffChannelCount();
            }
            else
                queuesMap.remove(channel);
        }
        updateMaxBDP();
    }

    /**
     * For example, BDPs 3000, 0 and 5000 give 5000. With no queues, or all BDPs at 0, maxBDP keeps
     * its previous value.
     */
    private void updateMaxBDP() {
        int newMaxBDP = 0;
        Iterator<QueueImpl> iter = queuesMap.values().iterator();
        while(iter.hasNext()) {
            QueueImpl queue = iter.next();
            if(newMaxBDP < queue.getBdp())
                newMaxBDP = queue.getBdp();
        }
        if(newMaxBDP>0)
            maxBDP = newMaxBDP;
    }

    /**
     * @param channel
     * @param bdp
     */
    protected void updateBDP(SocketChannel channel, int bdp) {
        // The channel must have a queue in queuesMap; the new BDP can change maxBDP and so the
        // fullness of every other queue.
        queuesMap.get(channel).setBdp(bdp);
        updateMaxBDP();
    }

    public QueueImpl getFastQueue() {
        return fastQueue;
    }

    public QueueImpl getQueue(Channel channel) {
        return queuesMap.get(channel);
    }

    /**
     * Runs from setNewBestQueueKey under algorithm 1 and uses ms derived from nanoTime. It always
     * inspects the head, applies and removes requests older than the flush time, and stops at the
     * first younger one; the counter caps the passes at the starting size. For example, with a
     * flush time of 140, now 1000 and requests at 800 and 900: 800 (age 200) is applied, 900 (age
     * 100) stops the loop.
     */
    private void updateTranSizes() {
        synchronized (reduceQ) {
            long nowms = System.nanoTime()/1000000;
            int qSize = reduceQ.size();
            // the oldest request is at the head of the reduceQ,
            // so we can parse them one at a time until we reach a non-old one.
            for(int i = qSize-1; i >=0; i--) {
                ReduceQRequest rqr = reduceQ.get(0);
                QueueImpl q = rqr.getQueueImpl();
                if(q.belongsToFastChannel())
                {
                    // requests of the fast channel are reduced immediately
                    sendBufferMaxFlushTime = 0;
                }
                else
                {
                    sendBufferMaxFlushTime = SEND_BUFFER_MAX_FLUSH_TIME;
                }
                // The comparison is strict, so even a fast-channel request with a flush time of 0
                // waits until at least 1 ms has passed.
                if(nowms - rqr.getRequestDateMs() > sendBufferMaxFlushTime) {
                    q.reduceNow(rqr.getSize());
                    reduceQ.remove(0);
                }
                else {
                    break;
                }
            }
        }

    }

    /**
     * Under algorithm 1, the reduction is queued with its enqueue time and applied later by
     * updateTranSizes; otherwise it is applied at once. A null queue, from a channel already
     * removed, is only logged.
     */
    public void reduceQSize(QueueImpl queueImpl, int value) {
        if(NioServer.DISTRIBUTION_ALGORITHM == 1) {
            synchronized (reduceQ) {
                if(queueImpl!=null)
                    reduceQ.add(new ReduceQRequest(queueImpl, value, System.nanoTime()/1000000));
                else
                    if(NioServer.isInfoEnabled)
                        log4j.info("H reduceQSize() prospathise na balei ena reduceQRequest alla den mporese giati mallon molis eixe ginei broken to connection kai eixe bgei to channel apo to queuesMap.");
            }
        }
        else {
            if(queueImpl!=null)
                queueImpl.reduceNow(value);
            else
                if(NioServer.isInfoEnabled)
                    log4j.info("[C3]reduceQSize() could not reduceNow() the queue size because this channel's queue was not found in queuesMap. This probably happened because the connection was broken just now.");
        }
    }

    /**
     * The channel must have a queue in queuesMap.
     */
    public void resetReadTimeout(Channel channel) {
        queuesMap.get(channel).resetReadTimeout();
    }

    /**
     * Returns the queue with the lowest packet loss below 100, or null if there is none.
     * @return
     */
    public QueueImpl getMinPLQueue() {
        // Only a strictly lower loss replaces the current pick, so on ties the first queue in
        // HashMap iteration order wins, and that order is not defined.
        QueueImpl minPLQueue = null;
        double minPL = 100;
        Iterator<QueueImpl> iter = queuesMap.values().iterator();
        while(iter.hasNext()) {
            QueueImpl q = iter.next();
            if(q != null && q.getPacketLoss() < minPL) {
                minPL = q.getPacketLoss();
                minPLQueue = q;
            }
        }
        return minPLQueue;
    }

    /**
     * Marks the channel's queue as draining.
     * @param aChannel
     */
    public void markAsDraining(SocketChannel aChannel) {
        // The channel must have a queue. Draining queues are then skipped by both best-queue
        // selections, and their SPL counts are decreased here, which is why destroyQueue does not
        // decrease them again.
        QueueImpl queueImpl = queuesMap.get(aChannel);
        queueImpl.markAsDraining();
        if(NioServer.ALLOW_SPL)
            decreaseHonorableServingLegsHashCount(queueImpl.getLineSpecs());
    }


}
