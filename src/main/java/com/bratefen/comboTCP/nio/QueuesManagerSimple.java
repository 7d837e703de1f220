/*
 * Manages slow-queue fullness with one shared set for all traffic classes, so purpose contracts do
 * nothing here. The constructor picks a fullness strategy from QSTRATEGY. Value 4 drops extreme-PL
 * channels from the fullness set. Any other value drops significant-PL channels, and when every
 * counted channel has significant loss, fullness is judged by minPLQueue alone.
 * reevaluateGlobalPacketLossState rebuilds the counters and sets and, with self-tuning, applies a
 * PL strategy to each self-tuning channel. cannotKeepWriting reads the result.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.stats.ChannelStatistics;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.util.HashSet;
import java.util.Set;

import static com.bratefen.comboTCP.nio.NioServer.QSTRATEGY;
import static com.bratefen.comboTCP.nio.NioServer.SELF_TUNE_RATES;

public class QueuesManagerSimple extends QueuesManagerAbstract {

    //===========================================================================
    private int significantPLChannelCount;
    /**
     * This is true when significantPLChannelCount equals allQueueImplsCount. With no counted
     * channels, 0 == 0 also sets it true.
     */
    private boolean areAllSignificantPL;
    /**
     * Used for any QSTRATEGY other than 4. When all channels have significant PL, only minPLQueue
     * decides fullness, and a null minPLQueue counts as full. Otherwise every considered queue
     * must be full, and an empty set counts as full.
     */
    private FullnessStrategy combox3Fullness = new FullnessStrategy() {
        //===========================================================================
        @Override
        public boolean areAllSlowQueuesFull() {
            if (areAllSignificantPL) {
                if (minPLQueue == null)
                    return true;
                return isSlowQueueFull_NewStyle(minPLQueue);
            }
            else
                for (final SocketChannelContext socketChannelContext : queuesToConsiderForFullness)
                    if (!isSlowQueueFull_NewStyle(socketChannelContext.getQueueImpl()))
                        return false;
            return true;
        }
        //===========================================================================

        //===========================================================================
        @Override
        public void conditionallyAddToFullnessQueueList(final SocketChannelContext socketChannelContext,
                                                        final ChannelStatistics channelStats) {
            if (channelStats.isSignificantPL() == false)
                queuesToConsiderForFullness.add(socketChannelContext);
        }
        //===========================================================================
    };
    /**
     * Full only when every considered queue is full, with extreme-PL channels never considered. An
     * empty set counts as full.
     */
    private FullnessStrategy combox4Fullness = new FullnessStrategy() {
        //===========================================================================
        @Override
        public boolean areAllSlowQueuesFull() {
            for (final SocketChannelContext socketChannelContext : queuesToConsiderForFullness)
                if (!isSlowQueueFull_NewStyle(socketChannelContext.getQueueImpl()))
                    return false;
            return true;
        }
        //===========================================================================

        //===========================================================================
        @Override
        public void conditionallyAddToFullnessQueueList(final SocketChannelContext socketChannelContext,
                                                        final ChannelStatistics channelStats) {
            if (!channelStats.isExtremePL())
                queuesToConsiderForFullness.add(socketChannelContext);
        }
        //===========================================================================
    };
    private final FullnessStrategy fullnessStrategy;
    //===========================================================================

    //===========================================================================
    public QueuesManagerSimple(final F2SBekhoWorker f2SWorker,
                               final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator,
                               final HashSet<SocketChannelContext> bekhosAllActiveSlowSockets) {
        super(f2SWorker, chunkDataEventAllocator, bekhosAllActiveSlowSockets);
        // Only the exact value 4 selects combox4Fullness.
        if(QSTRATEGY == 4)
            this.fullnessStrategy = combox4Fullness;
        else
            this.fullnessStrategy = combox3Fullness;
    }
    //======================================================================

    //=====================================================================
    //===== purposes apply to SPL mode only
    //=====================================================================
    public void renewPurposeContracts() {

    }

    public void addToHonorableServingLegsHashSets(SocketChannelContext socketChannelContext) {

    }

    public void removeFromHonorableServingLegsHashSets(SocketChannelContext socketChannelContext) {

    }
    //=====================================================================

    //===========================================================================
    public boolean cannotKeepWriting() {
        // Unlike the SPL manager, fullness is one check over all classes, not a check per class
        // with fast data waiting.
        if (f2SWorker.isFastQueueEmpty() || areAllSlowQueuesFull()) {
            return true;
        }
        return false;
    }
    private boolean areAllSlowQueuesFull() {
        return fullnessStrategy.areAllSlowQueuesFull();
    }
    //===========================================================================

    //===========================================================================
    public void reevaluateGlobalPacketLossState(final Set<SocketChannelContext> activeChannelContexts) {
        // Without self-tuning, every counted channel goes into both sets with no PL filter.
        // areAllSignificantPL and minPLQueue are not reset here and keep what the last self-tuning
        // pass left.
        if (SELF_TUNE_RATES == false) {
            allQueueImplsCount = 0;
            queuesToConsiderForFullness.clear();
            queuesToConsiderForRelFullness.clear();
            for (final SocketChannelContext socketChannelContext : activeChannelContexts) {
                final QueueImpl q = socketChannelContext.getQueueImpl();
                if (q == null)
                    continue;
                if (q.isDraining())
                    continue;
                final ChannelStatistics channelStats = q.getChannelStats();
                final double newPL = channelStats.getRoundedPacketLoss();
                // Channels whose rounded packet loss equals 200.0 are excluded from the counters
                // and the sets.
                if (newPL != 200.0) {
                    ++allQueueImplsCount;
                    queuesToConsiderForRelFullness.add(socketChannelContext);
                    queuesToConsiderForFullness.add(socketChannelContext);
                }
            }
            return;
        }

        // Starting at 100.0 means only a self-tuning channel with loss strictly below 100 becomes
        // minPLQueue.
        double minPL = 100.0;
        int extremePLChannelCount = 0;
        minPLQueue = null;
        allQueueImplsCount = 0;
        significantPLChannelCount = 0;
        areAllSignificantPL = false;
        queuesToConsiderForFullness.clear();
        queuesToConsiderForRelFullness.clear();
        QueueImpl q = null;
        ChannelStatistics channelStats = null;
        for (final SocketChannelContext socketChannelContext : activeChannelContexts) {
            q = socketChannelContext.getQueueImpl();
            if (q == null)
                continue;
            if (q.isDraining())
                continue;
            channelStats = q.getChannelStats();
            final double newPL = channelStats.getRoundedPacketLoss();
            if (newPL != 200.0) {
                ++allQueueImplsCount;
                queuesToConsiderForRelFullness.add(socketChannelContext);
                // The fullness filter runs for every counted channel, whether or not it
                // self-tunes.
                fullnessStrategy.conditionallyAddToFullnessQueueList(socketChannelContext, channelStats);

                // The extreme and significant counts and the minimum search cover only self-tuning
                // channels, while allQueueImplsCount covers all counted ones.
                if(channelStats.selfTuneUpRate()) {
                    if(channelStats.isExtremePL())
                        ++extremePLChannelCount;
                    if (channelStats.isSignificantPL()) {
                        ++significantPLChannelCount;
                    }
                    if (newPL < minPL) {
                        minPL = newPL;
                        minPLQueue = q;
                    }
                }
            }
        }
        // Example: 3 counted channels, all self-tuning with significant loss, give 3 == 3 and set
        // the flag. If one of them does not self-tune, the count is 2 and the flag stays false.
        if(significantPLChannelCount == allQueueImplsCount)
            areAllSignificantPL = true;
        // If no self-tuning channel has loss below 100, no strategy is applied this round.
        if(minPLQueue == null)
            return;

        // Example: with 4 counted queues and 2 extreme, 2 < 3 and the plain PL strategy is used.
        // With 3 or 4 extreme, the min-PL branch runs.
        if(extremePLChannelCount == 0 || extremePLChannelCount < allQueueImplsCount-1) {
            //apply the PL strategy to every self-tuning queue
            for(final SocketChannelContext socketChannelContext: activeChannelContexts) {
                q = socketChannelContext.getQueueImpl();
                if(q == null)
                    continue;
                channelStats = q.getChannelStats();
                if(channelStats.selfTuneUpRate() && !q.isDraining())
                    q.getChannelStats().applyPLStrategy();
            }
        }
        else {
            //all (or all but one) channels have extreme PL: the min-PL queue gets the min-PL strategy
            //and is always considered for fullness
            for(final SocketChannelContext socketChannelContext: activeChannelContexts) {
                q = socketChannelContext.getQueueImpl();
                if(q == null)
                    continue;
                channelStats = q.getChannelStats();
                if(channelStats.selfTuneUpRate() && !q.isDraining())
                    if(q == minPLQueue) {
                        q.getChannelStats().applyMinPLStrategy();
                        // The min-PL queue is added to both sets even if the filter dropped it. If
                        // it is already there, the set ignores the duplicate.
                        queuesToConsiderForFullness.add(socketChannelContext);
                        queuesToConsiderForRelFullness.add(socketChannelContext);
                    }
                    else
                        q.getChannelStats().applyPLStrategy();
            }
        }
    }

    //===========================================================================
    private interface FullnessStrategy {
        boolean areAllSlowQueuesFull();
        void conditionallyAddToFullnessQueueList(final SocketChannelContext socketChannelContext, final ChannelStatistics channelStats);
    }
    //===========================================================================
}
