/*
 * Adapts one socket channel's outgoing rate limit, in KBytes per second, to measured throughput
 * and packet loss. Throughput estimates arrive through updateMaxRate and updateInstRate, and loss
 * estimates through updatePacketLoss. applyPLStrategy then maps the loss onto a class from
 * NioServer.plResponseArray and either cuts the rate, cuts the channel off above the extreme
 * limit, or restores the last loss-free rate once loss falls back. Each rate change goes to
 * F2SBekhoWorker.updateLineOutRate and is mirrored in currentOutRate. Serving-set membership and
 * the queue's heartbeat timeout follow the cutoff flag.
 */
package com.bratefen.comboTCP.nio.stats;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.F2SBekhoWorker;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.QueueImpl;
import com.bratefen.comboTCP.nio.QueuesManagerAbstract;
import com.bratefen.comboTCP.nio.RelativeFullnessStrategy;
import com.bratefen.comboTCP.nio.SocketChannelContext;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ChannelStatistics {
    private final F2SBekhoWorker f2SWorker;
    private final QueuesManagerAbstract qMan;
    private final SocketChannelContext socketChannelContext;
    private String channelName;
    /**
     * Rate to return to when loss clears. updateInstRate raises it during loss, and the
     * loss-handling methods never write it, so successive class drops are each computed from it
     * and do not compound.
     */
    private double last_PL_Free_OutRate;
    /**
     * Integer rate last sent to the worker; it is compared against so that unchanged rates are not
     * sent again.
     */
    private int currentOutRate;
    private double packetLoss, roundedPacketLoss, probabilityDelayMultiplierSurplus;
    private boolean significantPL = false, extremePL = false, cutoff = false;//cutoff means the socket channel has been removed from the honorable serving legs
    private int PLClass = -1;//even index into plResponseArray; the matching rate drop value sits at the next (odd) index

    private final boolean selfTuneUprate;
    public final double significantPLLimit = NioServer.plResponseArray[0];
    public final double extremePLLimit = NioServer.plResponseArray[NioServer.plResponseArray.length-1];
    /**
     * Floor applied to every nonzero rate, copied from NioServer when the object is built.
     */
    private int MINIMUM_REASONABLE_OUTRATE = NioServer.MINIMUM_REASONABLE_OUTRATE_KBYTES_PER_SEC;
    private final RelativeFullnessStrategy qStrategy;

    static AsyncLogger log4j = AsyncLogger.getRootLogger();

    public ChannelStatistics(final F2SBekhoWorker f2SWorker, final RelativeFullnessStrategy qStrategy, final SocketChannelContext socketChannelContext, final double initialRate, final QueuesManagerAbstract qMan) {
        this.f2SWorker = f2SWorker;
        this.qStrategy = qStrategy;
        this.qMan = qMan;
        this.socketChannelContext = socketChannelContext;

        this.last_PL_Free_OutRate = initialRate;
        this.currentOutRate = (int)initialRate;
        LineSpecs ls = socketChannelContext.getLineSpecs();
        this.channelName = ls.getName();

        // selfTuneUprate is false here, and every rate and strategy method returns early in that
        // case, so a line that starts at zero stays cut off for this object's whole life.
        if (initialRate == 0.0) {// first initialization case for disabled-from-the-start lines
            this.selfTuneUprate = false;
            this.cutoff = true;
            this.packetLoss = 200.0;//fake
            this.roundedPacketLoss = 200.0;//fake
            this.significantPL = true;
            this.extremePL = true;

            qMan.removeFromHonorableServingLegsHashSets(socketChannelContext);
        }
        else {
            this.packetLoss = 0.0;
            this.roundedPacketLoss = 0.0;
            this.selfTuneUprate = ls.selfTuneUpRate();
        }
    }


    public void updateMaxRate(final double maxRateMovingMedianEstimation) {
        // Tuning from this estimate is frozen while significantPL is set, so loss-driven cuts are
        // not undone by a throughput reading.
        if (!significantPL && selfTuneUprate) {
            double newOutRate = maxRateMovingMedianEstimation/1000.0;//The results are in bytes,..we must convert to KBytes and discard remainder

            if (newOutRate < 0.0) {
                return;//just in case, avoid the negative values
            }

            if (newOutRate < this.MINIMUM_REASONABLE_OUTRATE) newOutRate = this.MINIMUM_REASONABLE_OUTRATE;
            int newOutRateInteger = (int)newOutRate;

            boolean doit = false;
            if (newOutRateInteger > currentOutRate) {
                if (NioServer.isInfoEnabled) log4j.info("WOW BAZW (AYKSANW) NEO RATE GIA TO " + channelName + ": " + newOutRateInteger);
                doit = true;
            }
            else {
                // A decrease passes only when the new rate is below the band set by
                // SELF_TUNE_SENSITIVITY percent. With sensitivity 10 and a current rate of 1000, a
                // new rate of 950 is ignored and 850 is applied.
                if (newOutRateInteger < (1.0-NioServer.SELF_TUNE_SENSITIVITY/100.0) * currentOutRate) {
                    if (newOutRateInteger < this.MINIMUM_REASONABLE_OUTRATE) newOutRateInteger = this.MINIMUM_REASONABLE_OUTRATE;
                    doit = true;
                    if (NioServer.isInfoEnabled) log4j.info("WOW BAZW (MEIWNW) NEO RATE GIA TO " + channelName + ": " + newOutRateInteger);
                }
            }

            if (doit) {
                f2SWorker.updateLineOutRate(socketChannelContext, newOutRateInteger);
                currentOutRate = newOutRateInteger;
                // The fractional value is kept here, while the worker gets the truncated integer.
                last_PL_Free_OutRate = newOutRate;
            }
        }
    }


    public void unCutOffDueToMinExtremePL() {//restores the last packet-loss-free rate and lifts the cutoff
        if (selfTuneUprate) {
            this.restrictMaxRateManuallyDueToPL(this.last_PL_Free_OutRate);

            if (this.cutoff) {
                this.cutoff = false;
                socketChannelContext.getQueueImpl().updateHeartBeatTimeout(this.cutoff);
            }
        }
    }


    public void restrictMaxRateManuallyDueToPL(double newRate) {
        if (selfTuneUprate) {
            // Zero passes through unclamped; it is the rate applyPLStrategy sets on cutoff.
            if (newRate != 0.0 && newRate < this.MINIMUM_REASONABLE_OUTRATE) newRate = this.MINIMUM_REASONABLE_OUTRATE;

            // The comparison uses the truncated value, so a new rate of 512.7 when the current
            // rate is 512 makes no call.
            if (currentOutRate != (int)newRate) {
                if (NioServer.isInfoEnabled) {
                    log4j.info("WOW BAZW NEO RATE GIA TO " + channelName + ": " + (int)newRate + ". LOGW PACKET LOSS = " + packetLoss + "%");


                    // Creates a Throwable only to capture the current call stack for the debug
                    // log; nothing is thrown.
                    if (NioServer.isDebugEnabled) {//put in a stack trace here also
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        new Throwable().printStackTrace(pw);
                        log4j.debug("Applying this packet loss value with call trace:" + sw.toString());
                    }
                }
                f2SWorker.updateLineOutRate(socketChannelContext, (int) newRate);
                currentOutRate = (int) newRate;
            }
        }
    }


    public void updateInstRate(final double instRateMovingAverageEstimation) {
        if (selfTuneUprate) {
            double newOutRate = instRateMovingAverageEstimation/1000.0;//The results are in bytes,..we must convert to KBytes and discard remainder

            if (newOutRate < 0.0) {
                return;//just in case, avoid the negative values
            }

            if (newOutRate < this.MINIMUM_REASONABLE_OUTRATE) newOutRate = this.MINIMUM_REASONABLE_OUTRATE;

            // While packets are being lost, a higher measured rate only updates the rate to
            // restore later, not the live limit.
            if (significantPL) {
                if (newOutRate > this.last_PL_Free_OutRate) {
                    this.last_PL_Free_OutRate = newOutRate;
                }
            }
            else {
                // Outside loss this path only ever raises the limit; decreases come from
                // updateMaxRate.
                int newOutRateInteger = (int)newOutRate;

                if (newOutRateInteger > currentOutRate) {
                    if (NioServer.isInfoEnabled) log4j.info("WOW BAZW (AYKSANW) NEO RATE GIA TO " + channelName + ": " + newOutRateInteger + ". (APO INSTRATE)");
                    f2SWorker.updateLineOutRate(socketChannelContext, newOutRateInteger);
                    currentOutRate = newOutRateInteger;
                    this.last_PL_Free_OutRate = newOutRate;
                }
            }
        }
    }


    public void updatePacketLoss(final double packetLossEstimation) {
        this.packetLoss = packetLossEstimation;
        // Rounds to two decimals: 1.23456 becomes 123.456, rounds to 123, and ends as 1.23.
        this.roundedPacketLoss = Math.round(100.0*this.packetLoss)/100.0;

        // The rate is not changed here; applyPLStrategy must run afterwards to act on the new
        // packetLoss.
        this.qStrategy.makeOptionalCalculations(this, this.roundedPacketLoss);
    }


    public void applyPLStrategy() {
        if (!selfTuneUprate) return;

        QueueImpl thisChannelsQueue = socketChannelContext.getQueueImpl();

        // Works on the unrounded packetLoss. There are three bands: above extremePLLimit the
        // channel is cut off, between the two limits the rate is cut by class, and at or below
        // significantPLLimit any earlier cut is undone.
        if (packetLoss > significantPLLimit) {
            significantPL = true;

            if (packetLoss > extremePLLimit) {
                // The cutoff guard makes repeated extreme readings do nothing after the first.
                if (!cutoff) {
                    this.PLClass = NioServer.plResponseArray.length;//A POSITIVE NUMBER THAT WHEN CHECKED LATER WE WILL KNOW THE REASON

                    extremePL = true;
                    qMan.removeFromHonorableServingLegsHashSets(socketChannelContext);
                    cutoff = true;

                    thisChannelsQueue.updateHeartBeatTimeout(cutoff);
                    this.restrictMaxRateManuallyDueToPL(0.0);
                }
            }
            else {
                boolean doApplyRateDrop = false;

                // Coming down from extreme loss always reapplies a class drop, even if PLClass
                // does not change, so the zero rate is lifted.
                if (extremePL) {
                    extremePL = false;
                    // A draining queue is not put back into the serving sets.
                    if (!thisChannelsQueue.isDraining()) qMan.addToHonorableServingLegsHashSets(socketChannelContext);
                    doApplyRateDrop = true;
                }

                // Thresholds sit at even indices, and class i is picked when packetLoss is at most
                // the threshold at i+2. With thresholds 1 and 3 at indices 0 and 2, a loss of 2.5
                // picks class 0, whose multiplier is then read at index 1.
                for (int i = 0; i < NioServer.plResponseArray.length-2; i += 2) {//find the packet loss class
                    if (packetLoss <= NioServer.plResponseArray[i+2]) {
                        if (this.PLClass != i) {
                            this.PLClass = i;
                            doApplyRateDrop = true;
                        }

                        break;
                    }
                }

                if (doApplyRateDrop) {
                    double plClassRateDrop = NioServer.plResponseArray[this.PLClass+1];
                    // Multiplies the loss-free rate, not the current one. With 1000 KB/s and a
                    // multiplier of 0.5 the limit becomes 500 whatever drops came before, and it
                    // is raised to the minimum if it falls below it.
                    double rateDroppedRate = this.last_PL_Free_OutRate * plClassRateDrop;

                    if (rateDroppedRate < this.MINIMUM_REASONABLE_OUTRATE) rateDroppedRate = this.MINIMUM_REASONABLE_OUTRATE;

                    this.restrictMaxRateManuallyDueToPL(rateDroppedRate);

                    if (cutoff) {
                        cutoff = false;
                        thisChannelsQueue.updateHeartBeatTimeout(cutoff);
                    }
                }
            }
        }
        else {
            // Recovery runs only on the first reading below the limit after a loss episode; later
            // low readings do nothing here.
            if (extremePL || significantPL) {
                if (extremePL) {
                    extremePL = false;
                    if (!thisChannelsQueue.isDraining()) qMan.addToHonorableServingLegsHashSets(socketChannelContext);
                }

                significantPL = false;
                this.PLClass = -1;

                this.restrictMaxRateManuallyDueToPL(this.last_PL_Free_OutRate);

                if (cutoff) {
                    cutoff = false;
                    thisChannelsQueue.updateHeartBeatTimeout(cutoff);
                }
            }
        }
    }


    /**
     * Clears all loss state and restores the loss-free rate whatever the current packetLoss is,
     * unlike applyPLStrategy.
     */
    public void applyMinPLStrategy() {
        if (!selfTuneUprate) return;

        significantPL = false;
        extremePL = false;

        if (!this.socketChannelContext.getQueueImpl().isDraining()) qMan.addToHonorableServingLegsHashSets(socketChannelContext);

        PLClass = -1;
        cutoff = false;
        // The heartbeat timeout is updated even when the channel was not cut off.
        this.socketChannelContext.getQueueImpl().updateHeartBeatTimeout(cutoff);
        this.restrictMaxRateManuallyDueToPL(this.last_PL_Free_OutRate);
    }


    public boolean isSignificantPL() {
        // Derived from the latest packetLoss rather than the significantPL flag, so it can
        // disagree with the flag until applyPLStrategy runs.
        if (packetLoss > significantPLLimit) return true;
        else return false;
    }


    public boolean isExtremePL() {
        if (packetLoss > extremePLLimit) return true;
        else return false;
    }


    public double getRoundedPacketLoss() {
        return this.roundedPacketLoss;
    }


    public boolean selfTuneUpRate() {return this.selfTuneUprate;}
    public double getPDMSurplus() {return this.probabilityDelayMultiplierSurplus;}
    public void setProbabilityDelayMultiplierSurplus(double d) {this.probabilityDelayMultiplierSurplus = d;}

}
