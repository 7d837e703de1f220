/*
 * Estimates a slow queue's relative fullness as half the line latency plus its outgoing bytes
 * divided by an effective send rate, keeping the fraction. The outgoing bytes are the queue size,
 * the kernel write-queue bytes, and the SSL leftovers. When the channel has packet loss and
 * DO_PL_PDM is on, the estimate is scaled up by the channel's PDM surplus times the number of
 * MSS-sized packets queued. makeOptionalCalculations stores PLDelayCalculator.solve(loss) minus 1
 * as the caller's surplus. A null queue, a zero BDP, or a NullPointerException yields 0x7fffffff.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.stats.ChannelStatistics;
import com.bratefen.comboTCP.nio.stats.RawChannelStats;
import com.bratefen.comboTCP.socketUtils.NativeSocketOpts;
import com.bratefen.comboTCP.utils.PLDelayCalculator;

public class RelativeFullnessStrategy4Impl implements RelativeFullnessStrategy {
    private static final AsyncLogger log4j = AsyncLogger.getRootLogger();

    @Override
    public double getRelFullness(final QueueImpl queueImpl, final  int length) {
        double result = 0.0d; //should be low!
        if(queueImpl == null) {
            log4j.warn("getRelFullness() was called but the queueImpl argument was null! Are these things still happening? Please report this message to the dev team.");
            result = 0x7fffffff;
            return result;
        }
        try {
            // A BDP of 0 skips the estimate and falls through to the 0x7fffffff result.
            if (queueImpl.getBdp() != 0) {
                final LineSpecs qLineSpecs = queueImpl.getLineSpecs();
                final SocketChannelContext socketChannelContext = queueImpl.getSocketChannelContext();
                final int writeQueueBytes = NativeSocketOpts.getWriteQueueBytesIntFromIoctl(socketChannelContext.getFileDescriptor());
                final double outQSize = queueImpl.getSize() + writeQueueBytes + socketChannelContext.getSslChannel().getTotalLeftoverBytes();
                double effectiveSendRateKBps = qLineSpecs.getOutRateKBps(); //most conservative option
                final RawChannelStats curStats = socketChannelContext.getCurrentStats();
                if(curStats != null) {
                    final double ackOutRateKBps = curStats.getAckOutRateKBps(); //most liberal option
                    // The ack-out rate is subtracted only when it is below the line rate. Example:
                    // 1000 minus 300 gives 700, while an ack rate of 1200 leaves 1000.
                    if(effectiveSendRateKBps > ackOutRateKBps)
                        effectiveSendRateKBps -= ackOutRateKBps;
                }
                //half latency plus the time needed to drain the outgoing bytes
                result = qLineSpecs.getHalfLatencyms() + outQSize / effectiveSendRateKBps;

                ChannelStatistics channelStatistics = queueImpl.getChannelStats();
                // A rounded loss of exactly 0 leaves the base estimate unchanged.
                if(channelStatistics.getRoundedPacketLoss() > 0d && NioServer.DO_PL_PDM) {
                    final double pdmSurplus = channelStatistics.getPDMSurplus();
                    // Packets are rounded up. Example: 3000 bytes with an MSS of 1460 gives
                    // ceil(2.05) = 3.
                    final double packetsInQueue = Math.ceil(outQSize/qLineSpecs.getMaxmss());
                    // Example: a surplus of 0.1 with 3 packets gives 0.3 + 1 = 1.3, so a base of
                    // 70 becomes 91. A surplus of 0 leaves the base unchanged.
                    result = (pdmSurplus * packetsInQueue + 1) * result;
                }

                if(NioServer.chartSampler.isCPActive()) {
                    final String channelName = qLineSpecs.getName();
                    NioServer.chartSampler.sample(channelName + "@UatRelSize", writeQueueBytes);
                    if(curStats != null)
                        NioServer.chartSampler.sample(channelName + "###!!!ackOutRate", curStats.getAckOutRateKBps());
                }

                return result;
            }
        } catch (final NullPointerException e) {
            log4j.warn(new StringBuilder("EEEEP OP EEEP AXA NullPointer exception, tinafto pali? queueImpl=").append(queueImpl)
                    .append(", queueImpl.getSocketChannel()=").append(queueImpl.getSocketChannelContext())
                    .append(". Please report this message to the dev team. Details:").toString(), e);
            // The lowest fullness wins, so the NullPointerException path gives Integer.MAX_VALUE too.
            result = 0x7fffffff;
            return result;
        }
        result = 0x7fffffff;
        return result;
    }

    @Override
    public void makeOptionalCalculations(ChannelStatistics caller, double roundedPacketLoss) {
        // Subtracting 1 stores only the part of the solved multiplier above 1.
        caller.setProbabilityDelayMultiplierSurplus(PLDelayCalculator.solve(roundedPacketLoss) - 1);
    }
}
