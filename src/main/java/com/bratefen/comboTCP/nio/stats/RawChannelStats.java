/*
 * Captures one measuring interval of a channel's traffic counters. refurbish stores the starting
 * readings and clears everything else, each setEnd call turns an end reading into a delta, and
 * setTimeDiff stores the interval length in milliseconds. The rate getters derive per-second
 * values from that length. setEndAckByteCount must run before setTimeDiff, because setTimeDiff
 * computes the ack rate once from the delta present at that moment. Two minimum trackers, current
 * and next, follow the smallest write-queue size and congestion window seen. Instances are reused
 * through ChannelStatsRecycleStack, so refurbish is what makes one ready.
 */
package com.bratefen.comboTCP.nio.stats;

import com.bratefen.asyncLogging.AsyncLogger;

import java.util.concurrent.atomic.LongAccumulator;

public class RawChannelStats {

    private String channelName;
    private long retransDiff = 0, outSegmentsDiff = 0;
    private long startOutPacketCount, startOutByteCount, startInPacketCount, startInPlainAcksPacketCount, startInByteCount, startAckByteCount;
    private long outPacketsDiff = 0, outBytesDiff = 0, inPacketsDiff = 0, inPlainAcksDiff = 0, inBytesDiff = 0, ackBytesDiff = 0;
    /**
     * Volatile, so any thread reading it sees the last value written by setTimeDiff or refurbish.
     */
    private volatile double ackOutRateKBps = 0.0;
    private double dt = 0;
    private boolean fullSendBufferFlag = false, nextFullSendBufferFlag = false;


    /**
     * Each accumulator keeps the minimum of every value fed to it. reset returns it to
     * Long.MAX_VALUE, which is also what get returns when nothing has been accumulated.
     */
    private LongAccumulator minWriteQueueBytesLA = new LongAccumulator(Long::min, Long.MAX_VALUE);
    private LongAccumulator nextMinWriteQueueBytesLA = new LongAccumulator(Long::min, Long.MAX_VALUE);
    private LongAccumulator minCwndLA = new LongAccumulator(Long::min, Long.MAX_VALUE);
    private LongAccumulator nextMinCwndLA = new LongAccumulator(Long::min, Long.MAX_VALUE);

    static AsyncLogger log4j = AsyncLogger.getRootLogger();

    public RawChannelStats() {}

    public void refurbish(final String channelName,
                          final long startOutPacketCount, final long startOutByteCount,
                          final long startInPacketCount, final long startInByteCount,
                          final long startInPlainAcksPacketCount, final long startAckByteCount){
        this.channelName = channelName;
        this.retransDiff = 0;
        this.outSegmentsDiff = 0L;

        this.startOutPacketCount = startOutPacketCount;
        this.startOutByteCount = startOutByteCount;

        this.startInPacketCount = startInPacketCount;
        this.startInByteCount = startInByteCount;
        this.startInPlainAcksPacketCount = startInPlainAcksPacketCount;

        this.startAckByteCount = startAckByteCount;

        this.outPacketsDiff = 0L;
        this.outBytesDiff = 0L;

        this.inPacketsDiff = 0L;
        this.inPlainAcksDiff = 0L;
        this.inBytesDiff = 0L;

        this.ackBytesDiff = 0L;
        this.ackOutRateKBps = 0.0;

        this.dt = 0.0;

        this.fullSendBufferFlag = false;
        this.nextFullSendBufferFlag = false;

        // Resetting the accumulators here keeps minima from an earlier use of a recycled instance
        // out of this interval.
        this.minWriteQueueBytesLA.reset();
        this.nextMinWriteQueueBytesLA.reset();
        this.minCwndLA.reset();
        this.nextMinCwndLA.reset();
    }


    /**
     * Each delta is end minus start, so a counter restarted during the interval gives a negative
     * value, which hasJustResetPacketCounters detects.
     */
    public void setEndOutPacketCount(final long endOutPacketCount){this.outPacketsDiff = endOutPacketCount - this.startOutPacketCount;}
    public void setEndOutByteCount(final long endOutByteCount){this.outBytesDiff = endOutByteCount - this.startOutByteCount;}

    public void setEndInPacketCount(final long endInPacketCount){this.inPacketsDiff = endInPacketCount - this.startInPacketCount;}
    public void setEndInPlainAcksPacketCount(final long endInPlainAcksPacketCount){this.inPlainAcksDiff = endInPlainAcksPacketCount - this.startInPlainAcksPacketCount;}
    public void setEndInByteCount(final long endInByteCount){this.inBytesDiff = endInByteCount - this.startInByteCount;}

    public void setEndAckByteCount(final long endAckByteCount){this.ackBytesDiff = endAckByteCount - this.startAckByteCount;}

    /**
     * Bytes per millisecond times 1000 gives bytes per second: 5000 bytes over a dt of 500 gives
     * 10000.0. Before setTimeDiff, dt is 0 and the double division yields Infinity or NaN.
     */
    public double getOutRateBps() {return this.outBytesDiff*1000L / dt;}
    public double getInRateBps() {return this.inBytesDiff*1000L / dt;}
    public double getInRatePps() {return this.inPacketsDiff*1000L / dt;}
    public double getInPlainAckRatePps() {return this.inPlainAcksDiff*1000L / dt;}
    public double getAckOutRateKBps() {return this.ackOutRateKBps;}
    public long getOutPacketsDiff() {return this.outPacketsDiff;}

    public void setFullSendBufferFlag(final boolean full) {this.fullSendBufferFlag = full;}
    public void setNextFullSendBufferFlag(final boolean full) {this.nextFullSendBufferFlag = full;}

    public boolean getNextFullSendBufferFlag() {return this.nextFullSendBufferFlag;}
    public boolean getFullSendBufferFlag() {return this.fullSendBufferFlag;}

    /**
     * Like the update methods, these accumulate rather than overwrite, so an initial value becomes
     * the minimum only if it is below everything accumulated since the last reset.
     */
    public void setInitialNextMinWriteQueueBytes(final int initialWriteQueueBytes, final int initialCwnd) {
        this.nextMinWriteQueueBytesLA.accumulate(initialWriteQueueBytes);
        this.nextMinCwndLA.accumulate(initialCwnd);
    }

    public void setInitialMinWriteQueueBytes(final long initialWriteQueueBytes, final long initialCwnd){
        this.minWriteQueueBytesLA.accumulate(initialWriteQueueBytes);
        this.minCwndLA.accumulate(initialCwnd);
    }

    public void updateNextMinWriteQueueBytes(final int writeQueueBytesNow, final int cwndNow) {
        this.nextMinWriteQueueBytesLA.accumulate(writeQueueBytesNow);
        this.nextMinCwndLA.accumulate(cwndNow);
    }

    public void updateMinWriteQueueBytes(final int writeQueueBytesNow, final int cwndNow) {
        this.minWriteQueueBytesLA.accumulate(writeQueueBytesNow);
        this.minCwndLA.accumulate(cwndNow);
    }

    public long getNextMinWriteQueueBytes() {return nextMinWriteQueueBytesLA.get();}
    public long getMinWriteQueueBytes() {return minWriteQueueBytesLA.get();}
    public long getNextMinCwnd() {return nextMinCwndLA.get();}
    public long getMinCwnd() {return minCwndLA.get();}


    public void setRetransDiff(final long retransDiff) {
        this.retransDiff = retransDiff;
    }

    public void setOutSegmentsDiff(final long outSegmentsDiff) {
        this.outSegmentsDiff = outSegmentsDiff;
    }

    public long getRetransDiff() {return this.retransDiff;}
    public long getOutSegmentsDiff() {return this.outSegmentsDiff;}

    public void setTimeDiff(final long dt){
        this.dt = dt;
        // This division is on longs, so the remainder is dropped (1500 bytes over 1000 ms gives
        // 1.0), and a dt of zero throws ArithmeticException.
        this.ackOutRateKBps = this.ackBytesDiff / dt;//bytes per millisecond equals kilobytes per second
    }

    public String getHumanReadablePLDetails(){
        // Two loss percentages, retransmissions per packet and per segment; a zero denominator
        // prints Infinity or NaN.
        return "Channel name=" + channelName + ", retransDiff=" + this.retransDiff + ", outPacketsDiff=" + this.outPacketsDiff + ", outSegmentsDiff=" + this.outSegmentsDiff + ", " +
                "INSTANT PL=" + (100.0*this.retransDiff)/this.outPacketsDiff +
                ", INSTANT SEG PL=" + (100.0*this.retransDiff)/this.outSegmentsDiff;
    }

    public boolean hasJustResetPacketCounters(){
        // Every delta field is checked, so a reset of any one counter flags the whole interval.
        if (this.outPacketsDiff < 0 || this.outSegmentsDiff < 0 || this.retransDiff < 0
                || this.outBytesDiff < 0 || this.inPacketsDiff < 0 || this.inPlainAcksDiff < 0
                || this.inBytesDiff < 0 || this.ackBytesDiff < 0) return true;
        else return false;
    }

}
