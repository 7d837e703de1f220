/*
 * Estimates how long a slow queue needs to deliver its pending bytes plus a new chunk of the given
 * length. The estimate is half the line latency plus the outgoing bytes divided by an effective
 * send rate. The outgoing bytes are the queue size, the kernel write-queue bytes read through
 * ioctl, and the SSL leftovers. The result is truncated to a long. A null queue, a zero BDP, or a
 * NullPointerException during the estimate yields 0x7fffffff. The optional calculation does
 * nothing.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.stats.ChannelStatistics;
import com.bratefen.comboTCP.nio.stats.RawChannelStats;
import com.bratefen.comboTCP.socketUtils.NativeSocketOpts;

public class RelativeFullnessStrategy3Impl implements RelativeFullnessStrategy {
    private static final AsyncLogger log4j = AsyncLogger.getRootLogger();

    @Override
    public double getRelFullness(final QueueImpl queueImpl, final int length) {
        // Being a long, the sum loses its fraction before it is returned as a double.
        long result = 0; //should be low!
        if (queueImpl == null) {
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
                final double outQSize = queueImpl.getSize() + writeQueueBytes
                        + socketChannelContext.getSslChannel().getTotalLeftoverBytes()
                        + length;
                double effectiveSendRateKBps = qLineSpecs.getOutRateKBps(); //most conservative option
                final RawChannelStats curStats = socketChannelContext.getCurrentStats();
                if (curStats != null) {
                    final double ackOutRateKBps = curStats.getAckOutRateKBps(); //most liberal option
                    // The ack-out rate is subtracted only when it is below the line rate, so the
                    // divisor stays at least the line rate minus a smaller value. Example: 1000
                    // minus 300 gives 700, while an ack rate of 1200 leaves 1000.
                    if (effectiveSendRateKBps > ackOutRateKBps)
                        effectiveSendRateKBps -= ackOutRateKBps;
                }
                //half latency plus the time needed to drain the outgoing bytes
                result = (long) (qLineSpecs.getHalfLatencyms() + outQSize / effectiveSendRateKBps);
                // Chart samples are taken only while the chart sampler is active. They do not
                // affect the result.
                if (NioServer.chartSampler.isCPActive()) {
                    final String channelName = qLineSpecs.getName();
                    NioServer.chartSampler.sample(channelName + "@UatRelSize", writeQueueBytes);
                    if (curStats != null)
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
        //nothing
    }
}
