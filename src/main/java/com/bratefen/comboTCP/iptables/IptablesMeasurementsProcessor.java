/*
 * Turns per-socket transmit measurements into rate and packet-loss update requests for the parent
 * worker, and gathers the native socket counters those measurements need. runIptablesPeriodicCheck
 * drives each pass: it asks IptablesMonitor for fresh measurements over the socket set shared with
 * the worker, and on a stat pass it also samples every connected socket's native counters. On a
 * stat pass it then asks the monitor to start the next measurement. Fresh measurements become a
 * packet loss worked out from moving sums of retransmissions over sent segments, plus an out-rate
 * taken from a moving maximum or a moving minimum. statNow stores per-interval diffs, write-queue
 * bytes and cwnd in each socket's next stats, and may append totals to files and log them.
 * setIptablesMonitor must be called before the first stat pass, and the caller moves the stat
 * deadline forward through updateNextDoStatTime.
 */
package com.bratefen.comboTCP.iptables;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.F2SBekhoWorker;
import com.bratefen.comboTCP.nio.LatRateAndPLUpdateRequest;
import com.bratefen.comboTCP.nio.LatRateAndPLUpdateRequest.OutRateType;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.NioServer.WQBCalculation;
import com.bratefen.comboTCP.nio.QueueImpl;
import com.bratefen.comboTCP.nio.SocketChannelContext;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.stats.MeanPacketLossStats;
import com.bratefen.comboTCP.nio.stats.RawChannelStats;
import com.bratefen.comboTCP.nio.stats.RetransmissionStats;
import com.bratefen.comboTCP.nio.stats.filters.ConditionalMovingSum;
import com.bratefen.comboTCP.nio.stats.filters.MovingMaximum;
import com.bratefen.comboTCP.nio.stats.filters.MovingMinimumInstRate;
import com.bratefen.comboTCP.socketUtils.NativeSocketOpts;
import com.bratefen.commonUtils.TextFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.channels.SocketChannel;
import java.util.Calendar;
import java.util.HashSet;

public class IptablesMeasurementsProcessor {

    /**
     * Root logger for warnings and for debug and trace details of the rate-detection steps.
     */
    private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
    /**
     * Periodic statistics logger; its info level is read once at class load into
     * isStatInfoEnabled.
     */
    private static final AsyncLogger stat = AsyncLogger.getLogger("statsLogger");
    private static final AsyncLogger liveStat = AsyncLogger.getLogger("liveStatsLogger");

    public static final boolean isStatInfoEnabled = stat.isInfoEnabled();
    public static final boolean isLiveStatInfoEnabled = liveStat.isInfoEnabled();


    private static final int MEAN_PL_STATS_INTERVAL_MINUTES = 5;

    /**
     * Reused by getNextPLLogStatTimeMs, so every call changes this instance's calendar state.
     */
    private final Calendar theCalendar = Calendar.getInstance();

    /**
     * The deadlines below are monotonic milliseconds from System.nanoTime, not wall-clock times.
     */
    private long nextDoStatTimeMs;
    private long nextLogStatTimeMs;
    private long nextMeanPLLogStatTimeMs;

    private final F2SBekhoWorker f2sBekho;

    private final HashSet<SocketChannelContext> bekhosAllActiveSlowSockets;

    private IptablesMonitor iptablesMonitor;

    public IptablesMeasurementsProcessor(
            final F2SBekhoWorker parent,
            final HashSet<SocketChannelContext> bekhosAllActiveSlowSockets) {
        this.f2sBekho = parent;
        this.bekhosAllActiveSlowSockets = bekhosAllActiveSlowSockets;

        final long nowms = System.nanoTime() / 1000000;
        // Long.MAX_VALUE keeps every pass from being a stat pass until updateNextDoStatTime sets a
        // real deadline.
        nextDoStatTimeMs = Long.MAX_VALUE;
        nextLogStatTimeMs = nowms + NioServer.LOGSTAT_INTERVAL;
        // Due at once, so the first stat pass also writes the mean packet-loss totals.
        nextMeanPLLogStatTimeMs = nowms;
    }

    public void setIptablesMonitor(final IptablesMonitor iptablesMonitor) {
        this.iptablesMonitor = iptablesMonitor;
    }

    public void updateNextDoStatTime(final long nowms) {
        // Each call pushes the deadline one STAT_INTERVAL past the given time;
        // runIptablesPeriodicCheck reads this deadline but does not move it.
        nextDoStatTimeMs = nowms + NioServer.STAT_INTERVAL;
    }

    public long getNextDoStatDelay(final long nowms) {
        // Goes negative once the deadline has passed, and is close to Long.MAX_VALUE before the
        // first updateNextDoStatTime call.
        return nextDoStatTimeMs - nowms;
    }

    public void runIptablesPeriodicCheck(long nowms) {
        boolean gotIptablesMeasurements = false;
        if (IptablesMonitor.queryMeasurements(bekhosAllActiveSlowSockets)) {
            gotIptablesMeasurements = true;
        }

        boolean doStat = false;
        boolean forceLogStat = false;
        boolean forceMeanPLLogStat = false;
        // Strictly later than the deadline; the log and mean packet-loss deadlines are only
        // checked on stat passes, so they can fire late by up to one stat interval.
        if (nowms > nextDoStatTimeMs) {
            doStat = true;
            if (nowms > nextLogStatTimeMs) {
                nextLogStatTimeMs = nowms + NioServer.LOGSTAT_INTERVAL;
                forceLogStat = true;
            }
            if (nowms >= nextMeanPLLogStatTimeMs) {
                // Snaps to the next five-minute wall-clock boundary, not to now plus a fixed
                // interval.
                nextMeanPLLogStatTimeMs = getNextPLLogStatTimeMs(nowms);
                forceMeanPLLogStat = true;
            }
        }


        // Neither step needs the socket loop, so it is skipped when there are no measurements and
        // no stat is due.
        if (gotIptablesMeasurements || doStat) {
            for (final SocketChannelContext socketChannelContext : bekhosAllActiveSlowSockets) {
                final SocketChannel sc = socketChannelContext.getSocketChannel();
                // Unconnected sockets get neither step here; statNowOnlyForBrokenConnections lets
                // the caller sample them separately.
                if (sc.isConnected()) {
                    if (gotIptablesMeasurements) {
                        processIptablesMeasurements(socketChannelContext, nowms);
                    }
                    if (doStat) {
                        statNow(socketChannelContext, forceLogStat, forceMeanPLLogStat);
                    }
                }
            }
        }
        if (doStat) {
            // This is costly and can take some significant time at worst case
            // we have to update nowms here
            nowms = System.nanoTime() / 1000000;
            // A false return means the previous measurement is still running, and this period's
            // request is dropped.
            if (!iptablesMonitor.submitIptCommand(nowms)) {
                log4j.warn("IptablesMonitor was called again too soon. The previous execution has not finished yet! Delaying measurement for another period interval.");
            }
        }
    }

    /**
     * Rounds the wall clock up to the next multiple of MEAN_PL_STATS_INTERVAL_MINUTES and adds
     * that gap to the monotonic time. For example, at 10:07:23.456 the minute is 7 and mod is 2,
     * so the time becomes 10:07:00 plus 3 minutes, which is 10:10:00. The gap is 156544 ms. At
     * exactly minute 10, mod is 0, so the next boundary is 10:15, always later than now.
     */
    private long getNextPLLogStatTimeMs(final long nowms) {
        final long nowDateMs = System.currentTimeMillis();
        theCalendar.setTimeInMillis(nowDateMs);
        theCalendar.set(Calendar.SECOND, 0);
        theCalendar.set(Calendar.MILLISECOND, 0);
        final int unroundedMinutes = theCalendar.get(Calendar.MINUTE);
        final int mod = unroundedMinutes % MEAN_PL_STATS_INTERVAL_MINUTES;
        theCalendar.add(Calendar.MINUTE, MEAN_PL_STATS_INTERVAL_MINUTES - mod);
        return nowms + (theCalendar.getTimeInMillis() - nowDateMs);
    }


    private void processIptablesMeasurements(
            final SocketChannelContext socketChannelContext,
            final long nowms) {

        // Without current stats or a queue there is nothing to measure or update, so these early
        // returns leave every moving filter untouched.
        final RawChannelStats curStats = socketChannelContext.getCurrentStats();
        if (curStats == null) {
            return;
        }

        final QueueImpl queueImpl = socketChannelContext.getQueueImpl();
        if ( queueImpl == null ) {
            return;
        }
        final double currentPL = queueImpl.getChannelStats().getRoundedPacketLoss();

        // 200.0 is the marker value the queue reports for permanent loss.
        if ( currentPL == 200.0 ) {
            // P/L is determined to be permanent,
            // ignore this state and do not adjust rate
            return;
        }

        final LineSpecs ls = socketChannelContext.getLineSpecs();
        final String channelName = ls.getName();

        // A value that stays null means no request is sent for that quantity. plSetValue stays
        // null when either diff is negative.
        Double plSetValue = null;
        Double outRateSetValue = null;
        OutRateType outRateType = null;


        if (NioServer.isTraceEnabled) {
            log4j.trace(curStats.getHumanReadablePLDetails());
        }

        final long outPacketsDiff = curStats.getOutPacketsDiff();
        final long retransDiff = curStats.getRetransDiff();
        final long outSegmentsDiff = curStats.getOutSegmentsDiff();

        if (NioServer.DEV_DEBUG_202509) {
            liveStat.info(String.format("%-16s", channelName)
                    + "\tretransDiff:" + retransDiff
                    + "\toutPacketsDiff:" + outPacketsDiff
                    + "\toutSegmentsDiff:" + outSegmentsDiff);
        }

        if ( outPacketsDiff >= 0 && retransDiff >= 0L ) {
            final ConditionalMovingSum packetSum = socketChannelContext.getPacketMovingSum();
            // The returned count tells how many old samples this update dropped from the window.
            final int deletedSamples = packetSum.updateConditionally(outPacketsDiff); // update or delete sample

            final ConditionalMovingSum segmentSum = socketChannelContext.getSegmentMovingSum();
            final int deletedSegmentSamples = segmentSum.updateConditionally(outSegmentsDiff); // update or delete sample

            final ConditionalMovingSum retransSum = socketChannelContext.getRetransMovingSum();

            // Fixed to true, so the loss is always retransmissions over segments and the
            // packet-based branches never run.
            final boolean useSegments = true;
            if ( useSegments ) {
                // The retransmission window drops as many samples as the segment window did, so
                // the numerator and denominator of the loss ratio cover the same intervals.
                retransSum.updateExplicitly(retransDiff, deletedSegmentSamples);
            }
            else {
                retransSum.updateExplicitly(retransDiff, deletedSamples);
            }

            // Below the minimum retransmission sum the loss is reported as exactly 0, so a few
            // stray retransmissions do not register as loss.
            if ( retransSum.getSum() >= NioServer.PL_MIN_RETRANS_SUM) {
                if ( useSegments ) {
                    plSetValue = 100.0 * (retransSum.getSum() / segmentSum.getSum());
                }
                else {
                    plSetValue = 100.0 * (retransSum.getSum() / packetSum.getSum());
                    if ( NioServer.ROCKYPLQUICKFIX ) {
                        plSetValue /= 43.7;
                    }
                }
                // PL is capped at 100%
                plSetValue = Math.min(plSetValue, 100.0);
            }
            else {
                plSetValue = 0.0;
            }


            if (NioServer.chartSampler.isCPActive()) {
                NioServer.chartSampler.sample(channelName + "^^^^^^^IPTABLES-PACKET_LOSS", 100.0 * ((double) retransDiff / outPacketsDiff));
                NioServer.chartSampler.sample(channelName + "^^^^^^^IPTABLES-PACKET_LOSS-MOVINGSUM", plSetValue);
            }
        }

        // Uprate
        final double instUprate = curStats.getOutRateBps();

        final double incomingAckPacketRate = curStats.getInRatePps();
        final double incomingPlainAckPacketRate = curStats.getInPlainAckRatePps();
        final double incomingByteRate = curStats.getInRateBps();

        if (NioServer.chartSampler.isCPActive()) {
            NioServer.chartSampler.sample(channelName + "^^^^^^^IPTABLES-UPRATE", instUprate/1000);
            NioServer.chartSampler.sample(channelName + "^^^^^^^IPTABLES-INPACKETRATE", incomingAckPacketRate);
            NioServer.chartSampler.sample(channelName + "^^^^^^^IPTABLES-INBYTERATE", incomingByteRate/1000);
            NioServer.chartSampler.sample(channelName + "^^^^^^^IPTABLES-INPLAINACKRATE", incomingPlainAckPacketRate);

            final int communicatedMaxInRate = ls.getInRateKbps();
            NioServer.chartSampler.sample(channelName + "^^^^^^^IPTABLES-MAXINRATE", communicatedMaxInRate / 8);
        }

        // Update moving minimum
        final MovingMinimumInstRate instRateMovMin = socketChannelContext.getInstRateMovingMinimum();
        // Updated on every measurement whichever branch follows, so the INSTRATE fallback always
        // has current samples.
        instRateMovMin.update(instUprate);


        long minWriteQueueBytes = curStats.getMinWriteQueueBytes();
        final int maxmss = ls.getMaxmss();
        long minCwnd = -1;
        // The minimum-cwnd hit counter lives in LineSpecs, so it persists across measurements.
        if (NioServer.USE_MIN_CWND) {
            minCwnd = curStats.getMinCwnd();
            int minCwndHitCounter = ls.getMinCwndHitCounter();
            // While the window limit minCwnd*maxmss is below the measured minimum queue, the queue
            // value is capped to that limit. After five hits in a row the measured value is used
            // instead. For example, with the counter at 3, a hit makes it 4 and the value is
            // capped; the next hit makes it 5 and the value is kept.
            if (minCwnd * maxmss < minWriteQueueBytes) {
                minCwndHitCounter++;
                if (minCwndHitCounter >= 5) {
                    if (NioServer.isDebugEnabled) {
                        log4j.debug(channelName +
                                ":W0W0W0W0W0W0W0W minCwnd In Action for the " + minCwndHitCounter + " time!" +
                                " minWriteQueueBytes=" + minWriteQueueBytes +
                                ", minCwnd*maxmss=" + minCwnd*maxmss +
                                " LET IT GO THROUGH THIS TIME MAN W0W0W00W0W0W0W0W");
                    }
                }
                else {
                    if (NioServer.isDebugEnabled) {
                        log4j.debug(channelName +
                                ":W0W0W0W0W0W0W0W minCwnd In Action for the " + minCwndHitCounter + " time!" +
                                " minWriteQueueBytes=" + minWriteQueueBytes +
                                ", changed to: " + minCwnd*maxmss + "W0W0W00W0W0W0W0W");
                    }
                    minWriteQueueBytes = minCwnd * maxmss;
                }
            }
            else {
                // The counter decays by one on each miss and never drops below 0, so the cap
                // returns after a few calm intervals.
                minCwndHitCounter = Math.max(minCwndHitCounter - 1, 0);
            }
            ls.setMinCwndHitCounter(minCwndHitCounter);
        }
        final double theMinRate = ls.getMinRate(minWriteQueueBytes, instUprate);

        if (NioServer.isTraceEnabled) {
            log4j.trace(channelName +
                    ":Measured instRate=" + (instUprate/1000.0) +
                    ", minWriteQueueBytes=" + minWriteQueueBytes +
                    ", minRate=" + theMinRate +
                    ", minCwnd=" + minCwnd);
        }

        boolean doMaxUprate = false;
        // A measured rate (instUprate divided by 1000) below the line's minimum rate marks the
        // line as running at its maximum uprate. The checks below can still cancel this.
        if (instUprate/1000.0 < theMinRate) {
            if (NioServer.isDebugEnabled) {
                if (!NioServer.isTraceEnabled) {
                    log4j.debug(channelName +
                            ":Measured instRate=" + (instUprate/1000.0) +
                            ", minWriteQueueBytes=" + minWriteQueueBytes +
                            ", minRate=" + theMinRate +
                            ", minCwnd=" + minCwnd);
                }
                log4j.debug(channelName + ":++++++++++++++MAXUPRATE detected!+++++++++++++++");
            }

            // Uses the moving-sum loss from this pass when it exists, else the queue's current
            // rounded loss. For example, if plSetValue is null and the queue reports 3.5, then 3.5
            // is checked against MAXUPRATE_CANCEL_PL.
            final double packetLoss = (plSetValue == null)? currentPL:plSetValue;

            if ( packetLoss > NioServer.MAXUPRATE_CANCEL_PL ) { // Will not do it for channels with too much PL
                if (NioServer.isDebugEnabled) {
                    log4j.debug(channelName + ": Cancelling MAXUPRATE detection due to packet loss=" + packetLoss);
                }
            }
            else if (minWriteQueueBytes == 0) {
                // An empty queue at some point in the interval means the sender ran out of data,
                // so the low rate does not show a capacity limit.
                if (NioServer.isDebugEnabled) {
                    log4j.debug(channelName + ":-+-+-+-+-+---minWriteQueueBytes == 0 for this STAT_INTERVAL! CANCELLING MAXUPRATE DETECTION---+-+-+-+-+-");
                }
            }
            else {
                // Continue detection process if P/L is negligible
                doMaxUprate = true;


                // The reverse-path check needs a configured in-rate; with 0 the detection stands.
                if ( ls.getInRateKbps() > 0 ) { // only if in-rate has been set!!

                    // Acks per second needed to carry the minimum rate in full-size segments. For
                    // example, a minRate of 1460 with a maxmss of 1460 gives 1000.
                    final double desiredAckPacketRate = Math.ceil(1000.0*theMinRate / maxmss);

                    final double outSegmentsAcked = incomingAckPacketRate + incomingPlainAckPacketRate;

                    // getInRateKbps is an int, so dividing by 8 truncates before scaling. For
                    // example, 1004 kbps gives 125, then 125000 bytes per second.
                    final double maxRcvByteRate = 1000 * (ls.getInRateKbps() / 8);

                    final double tightMaxRcvByteRate = NioServer.REV_PATH_CONG_FACTOR * maxRcvByteRate;

                    if (NioServer.isDebugEnabled) {
                        log4j.debug(channelName + ":...incomingAckPacketRate=" + incomingAckPacketRate +
                                ",incomingPlainAckPacketRate=" + incomingPlainAckPacketRate +
                                ", outPacketsAcked(SUM)=" + (outSegmentsAcked) +
                                " desiredAckPacketRate=" + desiredAckPacketRate);
                        log4j.debug(channelName + ":...... " +
                                "maxRcvByteRate=" + maxRcvByteRate +
                                ", tightMaxRcvByteRate=" + tightMaxRcvByteRate +
                                ", incomingByteRate=" + incomingByteRate + " ......");
                    }


                    // 52 bytes are counted per missing ack packet
                    if ( incomingByteRate > tightMaxRcvByteRate - NioServer.ACK_SIZE * (desiredAckPacketRate - outSegmentsAcked) ) {
                        if (NioServer.isDebugEnabled) {
                            log4j.debug(channelName +":-+-+-+-+-+---Reverse Path Congestion Detected!" +
                                    " CANCELLING MAXUPRATE DETECTION" +
                                    "---+-+-+-+-+-");
                        }
                        doMaxUprate = false;
                    }
                }
            }
        }

        if ( doMaxUprate ) {

            final double maxUprate = instUprate;

            if (NioServer.chartSampler.isCPActive()) {
                NioServer.chartSampler.sample(channelName + "^^^^^^^IPTABLES-MAXUPRATE", maxUprate/1000);
            }

            // Update maximum value moving maximum
            final MovingMaximum movMaximumRate = socketChannelContext.getMaxRateMovMaximum();
            // Only rates from accepted detections enter the moving maximum, which is stamped with
            // nowms.
            movMaximumRate.update(maxUprate, nowms);

            // Get max rate moving maximum estimation:
            final double maxRateMovingMaximumEstimation = movMaximumRate.getEstimation();

            // A non-positive estimate sends no rate request.
            if (maxRateMovingMaximumEstimation > 0) {
                if (queueImpl != null) {
                    outRateSetValue = maxRateMovingMaximumEstimation;
                    outRateType = OutRateType.MAXRATE;
                }
                if (NioServer.chartSampler.isCPActive()) {
                    NioServer.chartSampler.sample(channelName + "^^^^^^^IPTABLES-MAXUPRATE-MOVING_MAXIMUM", maxRateMovingMaximumEstimation/1000);
                }
            }
        }
        else {
            if (queueImpl != null) {
                outRateSetValue = instRateMovMin.getEstimation();
                outRateType = OutRateType.INSTRATE;
                // The moving minimum reports ESTIMATION_NOT_AVAILABLE until it has data, and then
                // no rate is sent.
                if (outRateSetValue == MovingMinimumInstRate.ESTIMATION_NOT_AVAILABLE) {
                    outRateSetValue = null; // don't set it ! No Data
                }
            }
        }


        if ( queueImpl != null ) {
            if (outRateSetValue != null) {
                final LatRateAndPLUpdateRequest req = new LatRateAndPLUpdateRequest(
                        socketChannelContext,
                        null,
                        null,
                        outRateSetValue,
                        null,
                        outRateType);
                // A rate request goes out on every measurement that produced a value, even if the
                // rate has not changed.
                f2sBekho.enqueueLatAndRateUpdateRequest(req);
            }
            // The loss is compared after rounding to two decimals, so tiny changes send nothing.
            // For example, 2.345 rounds to 2.35, and if the queue already reports 2.35, no request
            // is queued.
            if ( plSetValue != null && ((double)Math.round(100 * plSetValue)) / 100 != queueImpl.getChannelStats().getRoundedPacketLoss() ) {
                final LatRateAndPLUpdateRequest req = new LatRateAndPLUpdateRequest(
                        socketChannelContext,
                        null,
                        plSetValue,
                        null,
                        null,
                        null);
                f2sBekho.enqueuePLUpdateRequest(req);
            }
        }




    }

    /**
     * This method is supposed to be called ONLY for broken connections
     * @param socketChannelContext The SocketChannelContext that the statnow is being done for it
     * @param doLogStat whether to log the stats
     */
    public void statNowOnlyForBrokenConnections(
            final SocketChannelContext socketChannelContext,
            final boolean doLogStat,
            final boolean doMeanPLLogStat) {
        // The socket is sampled even when it is no longer open. statNow then records zero diffs,
        // zero queue bytes and cwnd -1.
        statNow(socketChannelContext, doLogStat, doMeanPLLogStat);
    }

    private void statNow(
            final SocketChannelContext socketChannelContext,
            final boolean doLogStat,
            final boolean doMeanPLLogStat) {

        final SocketChannel sc = socketChannelContext.getSocketChannel();
        final LineSpecs ls = socketChannelContext.getLineSpecs();
        final String channelName = ls.getName();

        // These defaults are stored in the next stats whenever the socket is closed or its stats
        // string has fewer than two fields.
        int writeQueueBytesNow = 0;
        int cwndNow = -1;

        final String[] sockInfoParts;
        int sockfd = 0;
        if (sc.isOpen()) {
            sockfd = socketChannelContext.getFileDescriptor();
            if (NioServer.USE_MIN_CWND) {
                cwndNow = NativeSocketOpts.getCongestionWindowInt(sockfd);
            }
            final String sockInfo = NativeSocketOpts.getSocketStats(sockfd);
            // Field 0 is the cumulative retransmission counter. Field 7 is logged as it stands
            // when stats logging runs.
            sockInfoParts = sockInfo.split(",");
        } else {
            sockInfoParts = new String[0];
        }

        long retransDiff = 0;
        long outSegmentsDiff = 0;

        if (sockInfoParts.length >= 2) {

            writeQueueBytesNow = NativeSocketOpts.getWriteQueueBytesIntFromIoctl(sockfd);

            RetransmissionStats retransStats = socketChannelContext.getLastRetransmissionsCount();
            if (retransStats == null) {
                // The baselines are created lazily on the first readable sample.
                retransStats = socketChannelContext.initializeRetransmissionsCount();
            }

            RetransmissionStats outSegmentsStats = socketChannelContext.getLastOutSegmentsCount();
            if (outSegmentsStats == null) {
                outSegmentsStats = socketChannelContext.initializeOutSegmentsCount();
            }

            final long lastRetrans = retransStats.getLastRetrans();
            final long newRetransValue = Long.parseLong(sockInfoParts[0]);

            final long lastOutSegments = outSegmentsStats.getLastRetrans();
            final long newOutSegmentsValue = NativeSocketOpts.getOutSegments(sockfd);

            final MeanPacketLossStats meanPLStats = ls.getMeanPacketLossStats();
            meanPLStats.registerRetransObservation(newRetransValue);
            retransDiff = newRetransValue - lastRetrans;
            // A counter that went backwards counts as zero new events rather than a negative diff,
            // so the moving sums never take negative input.
            if (retransDiff < 0) {
                retransDiff = 0;
            }
            retransStats.setLastRetrans(newRetransValue);
            retransStats.increaseRetransTotal(retransDiff);

            outSegmentsDiff = newOutSegmentsValue - lastOutSegments;
            if (outSegmentsDiff < 0) {
                outSegmentsDiff = 0;
            }
            // Out-segment counts reuse the RetransmissionStats type, storing the count through its
            // retransmission setters.
            outSegmentsStats.setLastRetrans(newOutSegmentsValue);
            outSegmentsStats.increaseRetransTotal(outSegmentsDiff);

            if (doMeanPLLogStat) {
                // Both totals are read before any write, so a retry in the loop writes the same
                // pair again.
                final long outPackets = meanPLStats.getTotalOutPackets();
                final long retrans = meanPLStats.getTotalRetrans();
                // When a file is not found because its parent directory is missing, the directory
                // is created and both writes are retried from the first file. If the parent
                // exists or cannot be created, a warning is logged and the loop ends.
                boolean error = true;
                while (error) {
                    error = false;
                    String path = ls.getMeanPLOutPacketsPath();
                    try {
                        TextFileUtils.writeToFile(path, String.valueOf(outPackets), true);
                        path = ls.getMeanPLRetransPath();
                        TextFileUtils.writeToFile(path, String.valueOf(retrans), true);
                    } catch (final FileNotFoundException e) {
                        final File parentFile = new File(path).getParentFile();
                        if (!parentFile.exists() && parentFile.mkdirs()) {
                            error = true;
                            continue;
                        }
                        log4j.warn("Could not write to " + path + ". Details:", e);
                    }
                }
            }

            if (doLogStat) {
                if (isStatInfoEnabled) {
                    stat.info(channelName + " " + retransStats.getRetransTotal()
                            + " " + outSegmentsStats.getRetransTotal()
                            + " " + sockInfoParts[7]);
                    // Totals are reset only when the statistics logger is enabled. Otherwise they
                    // keep adding up across log intervals.
                    retransStats.resetRetransTotal();
                    outSegmentsStats.resetRetransTotal();
                }
                if (isLiveStatInfoEnabled) {
                    final QueueImpl slowQueue = socketChannelContext.getQueueImpl();
                    String pl = null;
                    if ( slowQueue != null ) {
                        pl = String.format("%2.2f%%", slowQueue.getChannelStats().getRoundedPacketLoss());
                    }
                    else {
                        pl = "unknown%";
                    }

                    // a negative delivery rate marks an app-limited sample
                    long deliveryRateKbps = NativeSocketOpts.getDeliveryRate(sockfd) / 125;
                    boolean appLimited = false;
                    if ( deliveryRateKbps < 0 ) {
                        appLimited = true;
                        deliveryRateKbps = -deliveryRateKbps;
                    }
                    final long bbrBWEstimationKbps = NativeSocketOpts.getBBRBandwidthEstimation(sockfd) / 125;
                    liveStat.info((String.format("%-16s", channelName))
                            + "\t" + ls.getOutRateKbps()
                            + "\t" + ls.getLatencyms()
                            + "\t" + pl
                            + (NioServer.DEV_DEBUG_202509 ? ("\tdelivery_rate:" + deliveryRateKbps
                                                            + "(" + (appLimited ? "" : "non-") + "app-limited)"
                                                            + "\tbbr_BW_estimation:" + bbrBWEstimationKbps) : ""));
                }
            }
        }

        // In every mode except WQB_MIN, this sample is also submitted to the line's write-queue
        // area.
        if (NioServer.WQB_AREA_MODE != WQBCalculation.WQB_MIN) {
            ls.wqbArea.submitFinal(writeQueueBytesNow);
        }

        // This handoff gives the next interval's stats their write-queue minimum, cwnd and diffs,
        // which processIptablesMeasurements reads back on the next measurement.
        final RawChannelStats nextStats = socketChannelContext.getNextStats();
        if (nextStats != null) {
            nextStats.updateMinWriteQueueBytes(writeQueueBytesNow, cwndNow);
            nextStats.setInitialNextMinWriteQueueBytes(writeQueueBytesNow, cwndNow);
            nextStats.setRetransDiff(retransDiff);
            nextStats.setOutSegmentsDiff(outSegmentsDiff);
        }
    }

}
