/*
 * The contract for estimating a queue's relative fullness and for optional per-channel
 * calculations.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.comboTCP.nio.stats.ChannelStatistics;

public interface RelativeFullnessStrategy {
    double getRelFullness(final QueueImpl queueImpl, final int numberOfBytesInAccumulatedChunkData);
    void makeOptionalCalculations(final ChannelStatistics caller, final double roundedPacketLoss);
}
