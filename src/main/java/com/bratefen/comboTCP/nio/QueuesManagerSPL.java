/*
 * Tracks, for each traffic class, which slow legs may serve it and which slow queues count when
 * deciding whether writing must stop. honorableServingLegsList is filled from each leg's nominal
 * purpose flags by the add and remove methods, under a lock on that list.
 * reevaluateGlobalPacketLossState rebuilds the per-class fullness sets from the active channels.
 * In self-tuning mode it first applies a packet-loss strategy to each self-tuning channel and then
 * renews the purpose contracts, so the per-class fullness checks use the new contracts.
 * cannotKeepWriting then reads those sets per class.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.queueing.LegWERR;
import com.bratefen.comboTCP.nio.stats.ChannelStatistics;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import static com.bratefen.comboTCP.nio.NioServer.SELF_TUNE_RATES;
import static com.bratefen.comboTCP.nio.NioServer.classPriorities;

public class QueuesManagerSPL extends QueuesManagerAbstract {
    private static final AsyncLogger log4j = AsyncLogger.getRootLogger();

    //==================================================================
    private ArrayList<HashSet<SocketChannelContext>> honorableServingLegsList = new ArrayList<>();
    /**
     * One set per traffic class holding the contexts whose slow queues are checked for fullness.
     * It is cleared and refilled on each reevaluation, with no lock.
     */
    private final ArrayList<HashSet<SocketChannelContext>> queuesToConsiderForFullnessArrayList = new ArrayList<>();
    /**
     * A class counts as full only when every considered queue is full, so an empty set for a class
     * counts as full. Channels with extreme packet loss are never added, so they never hold
     * writing open.
     */
    private FullnessStrategy combox4Fullness = new FullnessStrategy() {
        @Override
        public boolean areAllSlowQueuesFull(int trafficClass) {
            for (SocketChannelContext socketChannelContext : queuesToConsiderForFullnessArrayList.get(trafficClass)) {
                if (!isSlowQueueFull_NewStyle(socketChannelContext.getQueueImpl())) {
                    return false;
                }
            }
            return true;
        }
        @Override
        public void conditionallyAddToFullnessQueueList(int trafficClass, SocketChannelContext socketChannelContext,
                                                        final ChannelStatistics channelStats) {
            if (!channelStats.isExtremePL()) {
                queuesToConsiderForFullnessArrayList.get(trafficClass).add(socketChannelContext);
            }
        }
    };
    /**
     * Fixed to combox4Fullness in the constructor.
     */
    private final FullnessStrategy fullnessStrategy;
    //==================================================================

    //======================================================================
    public QueuesManagerSPL(final F2SBekhoWorker f2SWorker,
                            final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator,
                            final HashSet<SocketChannelContext> bekhosAllActiveSlowSockets) {
        super(f2SWorker, chunkDataEventAllocator, bekhosAllActiveSlowSockets);
        // Both lists get one set per class so that get(trafficClass) is valid for 0 to
        // classPriorities.length-1. Purpose arrays are indexed against these lists, so they must
        // not be longer than classPriorities.
        for(int i = 0; i< classPriorities.length; ++i)
            honorableServingLegsList.add(new HashSet<SocketChannelContext>());
        for(int i = 0; i< classPriorities.length; ++i)
            queuesToConsiderForFullnessArrayList.add(new HashSet<SocketChannelContext>());
        this.fullnessStrategy = combox4Fullness;
    }
    //======================================================================

    //======================================================================
    public void renewPurposeContracts() {
        // For each class that has at least one honorable leg, a leg keeps its nominal flag. For a
        // class with no honorable leg, every leg is opened to it. Example: nominal {true,false}
        // with no leg honoring class 1 gives {true,true}.
        final HashSet<LegWERR> allLegWERRs = f2SWorker.getAllLegWERRs();
        for(final LegWERR legWERR : allLegWERRs) {
            final boolean[] nominalPurpose = legWERR.getQueueImpl().getLineSpecs().getPurpose();
            final boolean[] newPurpose = new boolean[nominalPurpose.length];
            for(int i = 0; i< nominalPurpose.length; ++i)
                if(canHonorSPLContract(i))
                    newPurpose[i] = nominalPurpose[i];
                else
                    newPurpose[i] = true;
            legWERR.setActualSPLContract(newPurpose);

            final StringBuilder sb = new StringBuilder();
            for(int i = 0; i< nominalPurpose.length; ++i)
                sb.append(newPurpose[i]).append(",");
        }
    }
    //======================================================================

    //======================================================================
    public boolean cannotKeepWriting() {
        // With nothing in the fast queues there is nothing to write, so writing stops.
        if (f2SWorker.isFastQueueEmpty())
            return true;
        for (int i = 0; i < classPriorities.length; i++) {
            // One class with waiting fast data and at least one considered slow queue with room is
            // enough to keep writing. Example: class 0 is empty and class 1 has data and a
            // non-full queue, so the result is false.
            if (!f2SWorker.getFastInQueues()[i].isEmpty() && !areAllSlowQueuesFull(i))
                return false;
        }
        return true;
    }

    private boolean areAllSlowQueuesFull(final int trafficClass) {
        return fullnessStrategy.areAllSlowQueuesFull(trafficClass);
    }

    /**
     * Without self-tuning, this only rebuilds counts and sets. With self-tuning, it also picks and
     * applies a PL strategy per channel and renews the contracts before refilling the fullness
     * sets.
     */
    public void reevaluateGlobalPacketLossState(final Set<SocketChannelContext> activeChannelContexts) {
        // In this branch no strategy is applied and no contract is renewed. splServes sees
        // whatever contract was last set, and extreme-PL channels are not filtered out of the
        // fullness sets.
        if(!SELF_TUNE_RATES) {
            //clear queuesToConsiderForFullness for each traffic class
            for(int i = 0; i< classPriorities.length; ++i)
                queuesToConsiderForFullnessArrayList.get(i).clear();
            allQueueImplsCount = 0;
            queuesToConsiderForRelFullness.clear();
            for(final SocketChannelContext socketChannelContext : activeChannelContexts) {
                final QueueImpl q = socketChannelContext.getQueueImpl();
                if(q != null) {
                    if(!q.isDraining()) {
                        final ChannelStatistics channelStats = q.getChannelStats();
                        final double newPL = channelStats.getRoundedPacketLoss();
                        // Channels whose rounded packet loss equals 200.0 are left out of the
                        // count and of both kinds of set.
                        if(newPL != 200.0) {
                            ++allQueueImplsCount;
                            queuesToConsiderForRelFullness.add(socketChannelContext);
                        }
                    }
                    for(int i = 0; i< classPriorities.length; ++i)
                        if(q.getLegWERR().splServes(i) && !q.isDraining()) {
                            final ChannelStatistics channelStats = q.getChannelStats();
                            final double newPL = channelStats.getRoundedPacketLoss();
                            if(newPL != 200.0)
                                queuesToConsiderForFullnessArrayList.get(i).add(socketChannelContext);
                        }
                }
            }
            return;
        }

        //clear queuesToConsiderForFullness for each traffic class
        for(int i = 0; i< classPriorities.length; ++i)
            queuesToConsiderForFullnessArrayList.get(i).clear();

        // Starting at 100.0 means only a channel with loss strictly below 100 can become
        // minPLQueue, so minPLQueue may stay null.
        double minPL = 100.0;
        minPLQueue = null;
        allQueueImplsCount = 0;
        queuesToConsiderForRelFullness.clear();
        int extremePLChannelCount = 0;
        double newPL = 0d;
        QueueImpl q = null;
        ChannelStatistics channelStats = null;
        for (final SocketChannelContext socketChannelContext : activeChannelContexts) {
            q = socketChannelContext.getQueueImpl();
            if (q == null)
                continue;
            if(q.isDraining())
                continue;
            channelStats = q.getChannelStats();
            newPL = channelStats.getRoundedPacketLoss();
            if(newPL != 200.0) {
                ++allQueueImplsCount;
                queuesToConsiderForRelFullness.add(socketChannelContext);
                // Every non-draining channel that is not at 200.0 counts toward
                // allQueueImplsCount. Only self-tuning ones count toward the extreme-PL count and
                // the minimum search.
                if(channelStats.selfTuneUpRate()) {
                    if(channelStats.isExtremePL())
                        ++extremePLChannelCount;
                    if(newPL < minPL) {
                        minPL = newPL;
                        minPLQueue = q;
                    }
                }
            }
        }

        // Example: with 4 counted queues and 2 extreme, 2 < 3 and the plain PL strategy is used.
        // With 3 extreme, 3 < 3 fails and the min-PL branch runs. With a single counted queue that
        // is extreme, 1 < 0 fails as well.
        if(extremePLChannelCount == 0 || extremePLChannelCount < allQueueImplsCount-1) {
            //apply the PL strategy to every self-tuning queue
            for(final SocketChannelContext socketChannelContext: activeChannelContexts) {
                q = socketChannelContext.getQueueImpl();
                if(q == null)
                    continue;
                channelStats = q.getChannelStats();
                // This loop skips draining queues but does not skip channels at 200.0 loss.
                if(channelStats.selfTuneUpRate() && !q.isDraining())
                    q.getChannelStats().applyPLStrategy();
            }
        }
        else {
            //all (or all but one) channels have extreme PL: the min-PL queue gets the min-PL strategy
            for(final SocketChannelContext socketChannelContext: activeChannelContexts) {
                q = socketChannelContext.getQueueImpl();
                if(q == null)
                    continue;
                channelStats = q.getChannelStats();
                // If minPLQueue stayed null, no queue matches it, and every self-tuning queue gets
                // the plain PL strategy.
                if(channelStats.selfTuneUpRate() && !q.isDraining())
                    if(q == minPLQueue)
                        q.getChannelStats().applyMinPLStrategy();
                    else
                        q.getChannelStats().applyPLStrategy();
            }
        }

        // This must come after the strategies are applied and before the fullness sets are
        // refilled, because the splServes checks below depend on the renewed contracts.
        renewPurposeContracts();

        for(final SocketChannelContext socketChannelContext: activeChannelContexts) {
            q = socketChannelContext.getQueueImpl();
            if(q == null)
                continue;
            for(int i = 0; i< classPriorities.length; ++i)
                if(q.getLegWERR().splServes(i) && !q.isDraining()) {
                    channelStats = q.getChannelStats();
                    newPL = channelStats.getRoundedPacketLoss();
                    if(newPL != 200.0)
                        fullnessStrategy.conditionallyAddToFullnessQueueList(i, socketChannelContext, channelStats);
                }
        }
    }
    //======================================================================

    //======================================================================
    public boolean canHonorSPLContract(final int trafficClass) {
        // The same lock as add and remove, so a check never sees a set while it is being changed.
        synchronized (honorableServingLegsList) {
            return honorableServingLegsList.get(trafficClass).size() > 0;
        }
    }
    /**
     * Adds the context to the set of each class its nominal purpose marks true. The sets are
     * HashSets, so adding it again has no effect.
     */
    public void addToHonorableServingLegsHashSets(SocketChannelContext socketChannelContext) {
        final boolean[] purposeArr = socketChannelContext.getLineSpecs().getPurpose();
        synchronized (honorableServingLegsList) {
            for(int i = 0; i< purposeArr.length; ++i) {
                if(purposeArr[i])
                    honorableServingLegsList.get(i).add(socketChannelContext);
            }
        }
    }
    /**
     * Removes the context by the purpose array read now. If that array differs from the one used
     * when adding, entries for other classes remain.
     */
    public void removeFromHonorableServingLegsHashSets(SocketChannelContext socketChannelContext) {
        final boolean[] purposeArr = socketChannelContext.getLineSpecs().getPurpose();
        synchronized (honorableServingLegsList) {
            for(int i = 0; i< purposeArr.length; ++i) {
                if(purposeArr[i])
                    honorableServingLegsList.get(i).remove(socketChannelContext);
            }
        }
    }
    //======================================================================

    //======================================================================
    private interface FullnessStrategy {
        /**
         * trafficClass indexes the per-class sets.
         */
        boolean areAllSlowQueuesFull(final int trafficClass);
        void conditionallyAddToFullnessQueueList(final int trafficClass, final SocketChannelContext socketChannelContext,
                                                 final ChannelStatistics channelStats);
    }
    //======================================================================
}
