/*
 * Holds one interval's retransmission and output segment deltas for a channel and formats them for
 * logging.
 */
package com.bratefen.comboTCP.nio.stats;

import com.bratefen.asyncLogging.AsyncLogger;

public class MinimalChannelStats {

    private String channelName;

    private long retransDiff = 0, outSegmentsDiff = 0;

    static AsyncLogger log4j = AsyncLogger.getRootLogger();

    public MinimalChannelStats() {}

    public void refurbish() {
        this.retransDiff = 0;
        this.outSegmentsDiff = 0L;
    }

    public void setRetransDiff(final long retransDiff) {
        this.retransDiff = retransDiff;
    }

    public void setOutSegmentsDiff(final long outSegmentsDiff) {
        this.outSegmentsDiff = outSegmentsDiff;
    }

    public long getRetransDiff() {return this.retransDiff;}
    public long getOutSegmentsDiff() {return this.outSegmentsDiff;}

    public String getHumanReadablePLDetails(){
        // This is double division: zero segments gives Infinity, or NaN when retransDiff is also
        // zero, instead of an exception.
        return "Channel name=" + channelName + ", retransDiff=" + this.retransDiff + ", outSegmentsDiff=" + this.outSegmentsDiff + ", INSTANT PL=" + (100.0*this.retransDiff)/this.outSegmentsDiff;
    }

    public boolean hasJustResetPacketCounters(){
        // A negative delta means a cumulative counter went backwards between the two readings.
        if (this.outSegmentsDiff < 0 || this.retransDiff < 0) return true;
        else return false;
    }

}
