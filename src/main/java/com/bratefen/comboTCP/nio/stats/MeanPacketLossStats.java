/*
 * Totals packets sent and retransmissions from cumulative counters, adding only the positive steps
 * between successive observations. reset clears the totals but keeps the last observed values as
 * baselines.
 */
package com.bratefen.comboTCP.nio.stats;

public class MeanPacketLossStats {
    /**
     * The Long.MAX_VALUE baseline makes the first observation yield a negative step, so it only
     * seeds the baseline, and a counter that goes backwards is skipped the same way. Observations
     * 100, 150, 20, 50 add 50 and then 30.
     */
    private long lastOutPacketsValue = Long.MAX_VALUE, totalOutPackets = 0;
    private long lastRetransValue = Long.MAX_VALUE, totalRetrans = 0;

    public MeanPacketLossStats() {

    }

    public void reset() {
        this.totalOutPackets = 0;
        this.totalRetrans = 0;
    }

    public void registerOutPacketsObservation(final long newOutPacketsValue) {
        long packetsDiff = newOutPacketsValue - this.lastOutPacketsValue;
        this.lastOutPacketsValue = newOutPacketsValue;

        if (packetsDiff > 0){
            this.totalOutPackets += packetsDiff;
        }
    }

    public void registerRetransObservation(final long newRetransValue) {
        long retransDiff = newRetransValue - this.lastRetransValue;
        this.lastRetransValue = newRetransValue;

        if (retransDiff > 0){
            this.totalRetrans += retransDiff;
        }
    }

    public long getTotalOutPackets() {return this.totalOutPackets;}
    public long getTotalRetrans() {return this.totalRetrans;}
}
