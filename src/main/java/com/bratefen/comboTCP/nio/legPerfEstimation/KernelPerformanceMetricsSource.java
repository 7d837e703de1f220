/*
 * Periodically samples kernel TCP statistics for every connected socket in a shared set and turns
 * deltas of the retransmission and sent-segment counters into a moving-sum packet-loss percentage.
 * runPeriodicChecks gates the work on a stat interval and decides whether this round also writes
 * stat logs and the five-minute mean packet-loss files, then calls processMeasurementsAndStatNow
 * for each socket. Changes to packet loss and maximum out rate are handed to the F2SBekhoWorker as
 * LatRateAndPLUpdateRequest objects. State that carries between rounds, such as last counters,
 * moving sums and previous bytes acked, lives in each SocketChannelContext.
 */
package com.bratefen.comboTCP.nio.legPerfEstimation;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.F2SBekhoWorker;
import com.bratefen.comboTCP.nio.LatRateAndPLUpdateRequest;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.QueueImpl;
import com.bratefen.comboTCP.nio.SocketChannelContext;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.stats.MeanPacketLossStats;
import com.bratefen.comboTCP.nio.stats.RetransmissionStats;
import com.bratefen.comboTCP.nio.stats.filters.ConditionalMovingSum;
import com.bratefen.comboTCP.socketUtils.NativeSocketOpts;
import com.bratefen.commonUtils.TextFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.channels.SocketChannel;
import java.util.Calendar;
import java.util.HashSet;

/**
 * Evaluates the performance of each leg from the kernel's TCP socket statistics.
 */
public class KernelPerformanceMetricsSource extends LegPerformanceMetricsSource {

  private static final int MEAN_PL_STATS_INTERVAL_MINUTES = 5; // interval to save mean PL stats
  /**
   * Reused by getNextPLLogStatTimeMs, which overwrites its time on every call.
   */
  private final Calendar theCalendar = Calendar.getInstance();
  /**
   * Set held by reference and iterated on every stat round; only members whose channel is
   * connected are processed.
   */
  private final HashSet<SocketChannelContext> bekhosAllActiveSlowSockets;
  /**
   * All three deadlines are in the millisecond timeframe derived from System.nanoTime, not
   * wall-clock time.
   */
  private long nextDoStatTimeMs, nextLogStatTimeMs, nextMeanPLLogStatTimeMs;
  /**
   * Starts at 0, so the first dt equals nowms itself and does not trigger the short-interval
   * warning.
   */
  private long lastDateMark = 0L;

  /**
   * Gap in milliseconds between the two most recent stat rounds.
   */
  private long dt = 0L;

  private final F2SBekhoWorker f2sBekho; // receives the LatRateAndPLUpdateRequests


  private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
  private static final AsyncLogger stat = AsyncLogger.getLogger("statsLogger");
  private static final AsyncLogger liveStat = AsyncLogger.getLogger("liveStatsLogger");
  /**
   * Captured once at class initialisation, so later log level changes do not affect these flags.
   */
  public static final boolean isStatInfoEnabled = stat.isInfoEnabled();
  public static final boolean isLiveStatInfoEnabled = liveStat.isInfoEnabled();



  public KernelPerformanceMetricsSource(F2SBekhoWorker f2sBekhoWorker,
                                               HashSet<SocketChannelContext> bekhosAllActiveSlowSockets) {
    this.f2sBekho = f2sBekhoWorker;
    this.bekhosAllActiveSlowSockets = bekhosAllActiveSlowSockets;

    // Monotonic milliseconds, the same timeframe as the nowms values compared against the
    // deadlines.
    long nowms = System.nanoTime()/ 1000000L;
    updateNextDoStatTime(nowms);
    nextLogStatTimeMs = nowms + NioServer.LOGSTAT_INTERVAL;
    // Set to now so that the first stat round also writes the mean packet-loss files and then
    // realigns to a five-minute boundary.
    nextMeanPLLogStatTimeMs = nowms;
  }


  @Override
  public void runPeriodicChecks(long nowms) {
    boolean doStat   = false;
    boolean forceLogStat = false;
    boolean forceMeanPLLogStat = false;

    // The log-stat and mean packet-loss deadlines are only checked inside a stat round, so they
    // can fire up to one STAT_INTERVAL late.
    if (nowms > nextDoStatTimeMs) {
      doStat = true;
      if (nowms > nextLogStatTimeMs) {
        nextLogStatTimeMs = nowms + NioServer.LOGSTAT_INTERVAL;
        forceLogStat = true;
      }
      // Mean PL stats are saved on wall-clock multiples of 5 minutes
      if (nowms >= nextMeanPLLogStatTimeMs) {
        nextMeanPLLogStatTimeMs = getNextPLLogStatTimeMs(nowms);
        forceMeanPLLogStat = true;
      }
    }
    if (doStat == false) { return; }

    for (SocketChannelContext socketChannelContext : bekhosAllActiveSlowSockets) {
      SocketChannel sc = socketChannelContext.getSocketChannel();
      if (sc.isConnected()) {
        this.processMeasurementsAndStatNow(socketChannelContext, nowms, forceLogStat, forceMeanPLLogStat);
      }
    }
    // Rescheduled from nowms rather than from the old deadline, so a late round shifts the
    // schedule forward instead of catching up.
    updateNextDoStatTime(nowms);

    dt = nowms - lastDateMark;
    lastDateMark = nowms;
    // For example, with a STAT_INTERVAL of 3000 ms, two rounds less than 1000 ms apart log this
    // warning.
    if (dt < (NioServer.STAT_INTERVAL/3)) {
      log4j.warn("A too small time interval (dt==" + dt + ") was seen while trying to evaluate our leg performance metrics.");
    }
  }




  /**
   * Splits the native socket stats string on commas: field 0 is the cumulative retransmission
   * count, and fields 2, 3, 4 and 7 are only logged.
   */
  private void processMeasurementsAndStatNow(SocketChannelContext socketChannelContext, long nowms, boolean doLogStat, boolean doMeanPLLogStat){
    SocketChannel sc = socketChannelContext.getSocketChannel();
    LineSpecs ls = socketChannelContext.getLineSpecs();
    String channelName = ls.getName();
    // An empty default means a closed channel fails the length check below, and nothing is
    // measured, logged or enqueued.
    String [] sockInfoParts = new String[0];
    int sockfd = 0;
    if (sc.isOpen()) {
      sockfd = socketChannelContext.getFileDescriptor();
      String sockInfo = NativeSocketOpts.getSocketStats(sockfd);
      sockInfoParts = sockInfo.split(",");
    }
    long retransDiff = 0L;
    long outSegmentsDiff = 0L;

    if (sockInfoParts.length >= 2 ) {
      RetransmissionStats retransStats = socketChannelContext.getLastRetransmissionsCount();
      // The per-socket counter holders are created on the first sample.
      if (retransStats == null)
        retransStats = socketChannelContext.initializeRetransmissionsCount();
      RetransmissionStats outSegmentsStats = socketChannelContext.getLastOutSegmentsCount();
      if (outSegmentsStats == null)
        outSegmentsStats = socketChannelContext.initializeOutSegmentsCount();


      long lastRetrans = retransStats.getLastRetrans();
      long newRetransValue = Long.parseLong(sockInfoParts[0]);
      // A RetransmissionStats holder is reused for out segments, so getLastRetrans here returns
      // the last out-segment counter.
      long lastOutSegments = outSegmentsStats.getLastRetrans();
      long newOutSegmentsValue = NativeSocketOpts.getOutSegments(sockfd);

      // The mean packet-loss stats receive the raw cumulative counters, not the per-interval
      // deltas.
      ls.getMeanPacketLossStats().registerRetransObservation(newRetransValue);
      ls.getMeanPacketLossStats().registerOutPacketsObservation(newOutSegmentsValue);

      // Example: last 120 and new 135 give 15; if the new value is 10, the delta is clamped to 0
      // but 10 is still stored, so the next delta counts from there.
      retransDiff = newRetransValue - lastRetrans;
      if( retransDiff < 0 ) { retransDiff=0; } // counter went backwards (e.g. new session): don't count it
      retransStats.setLastRetrans(newRetransValue);
      retransStats.increaseRetransTotal(retransDiff);

      outSegmentsDiff = newOutSegmentsValue - lastOutSegments;
      if( outSegmentsDiff < 0 ) { outSegmentsDiff=0; } // same case as retransDiff
      outSegmentsStats.setLastRetrans(newOutSegmentsValue);
      outSegmentsStats.increaseRetransTotal(outSegmentsDiff);

      /*    Save MeanPL stats every 5 minutes    */
      if (doMeanPLLogStat) {
        MeanPacketLossStats meanPLStats = ls.getMeanPacketLossStats();

        // Both totals are appended as text to two separate files.
        long outPackets = meanPLStats.getTotalOutPackets();
        long retrans = meanPLStats.getTotalRetrans();

        boolean error = true;
        // After a FileNotFoundException, the loop retries only if the missing parent directories
        // were just created; otherwise it logs a warning for the path that failed and stops.
        while (error){
          error = false;
          String path = ls.getMeanPLOutPacketsPath();

          try {
            TextFileUtils.writeToFile(path, String.valueOf(outPackets), true);
            path = ls.getMeanPLRetransPath();
            TextFileUtils.writeToFile(path, String.valueOf(retrans), true);

          } catch (FileNotFoundException e) {

            File parentFile = (new File(path)).getParentFile();
            if (!parentFile.exists() && parentFile.mkdirs()) {
              // directories didn't exist yet and were created: retry
              error = true;
            } else {
              log4j.warn("Could not write to " + path + ". Details:", e);
            }
          }
        }
      }

      //
      // If there is no queue, then this is an inactive channel. No need to enqueue an update...
      //
      QueueImpl queueImpl = socketChannelContext.getQueueImpl();
      // Stays null when there is no queue, when the sentinel value is seen, or when no loss is
      // computed, and then no packet-loss update is enqueued.
      Double plSetValue = null;
      if (queueImpl != null) {
        double currentPL = queueImpl.getChannelStats().getRoundedPacketLoss();
        if (currentPL != 200.0) { // 200.0 is a sentinel packet loss value; such channels are skipped
          liveStat.info(String.format("%-16s",channelName) + "\t" + "retransDiff:" + retransDiff + "\t" + "outSegmentsDiff:" + outSegmentsDiff);


          if (outSegmentsDiff >= 0 && retransDiff >= 0) {

            // A.) update outSegments CMS
            ConditionalMovingSum segmentSum = socketChannelContext.getSegmentMovingSum();
            // returns the number of observations removed while adding this one
            int deletedSegmentSamples = segmentSum.updateConditionally(outSegmentsDiff);

            // B.) update retrans CMS
            ConditionalMovingSum retransSum = socketChannelContext.getRetransMovingSum();
            // explicitly update from the same observations as the segmentSum CMS
            retransSum.updateExplicitly(retransDiff, deletedSegmentSamples);


            // C.) calculate PL
            if(retransSum.getSum() >= NioServer.PL_MIN_RETRANS_SUM) {
              // Both windows cover the same observations, because the retransmission sum drops
              // exactly the samples the segment sum dropped.
              plSetValue = 100.0 * (retransSum.getSum() / segmentSum.getSum());
              // Values above 100% are invalid and get clamped
              if (plSetValue > 100.0) {
                log4j.warn("INVALID PACKET LOSS VALUE DETECTED FOR CHANNEL " + channelName + ": " + plSetValue + "%. Manually setting 100% to avoid even worse consequences...");
                plSetValue = 100.0;
              }

            } else {
              // With fewer than PL_MIN_RETRANS_SUM retransmissions in the window, loss is reported
              // as 0 instead of a small noisy ratio.
              plSetValue = 0.0;
            }

            // D.) record also in CP
            if (NioServer.chartSampler.isCPActive()) {
              // This is the per-interval ratio; when outSegmentsDiff is 0, the double division
              // yields NaN or Infinity instead of throwing.
              NioServer.chartSampler.sample(channelName + "^^^^^^^IPTABLES-PACKET_LOSS", 100 * ((double) retransDiff / (double) outSegmentsDiff));
              NioServer.chartSampler.sample(channelName + "^^^^^^^IPTABLES-PACKET_LOSS-MOVINGSUM", plSetValue);
            }
          }

          // Compute Uprate from segment deliveries in stat interval
          if (! NioServer.CALC_SEND_RATES_IN_WRITE)
            calculateAndProcessOutRate(socketChannelContext);

        }
      }


      //
      // We'll update stat files here...
      //
      if (doLogStat) {
        // The totals are reset only when stat logging is enabled; otherwise they keep
        // accumulating.
        if(isStatInfoEnabled) {
          stat.info(channelName + " " + retransStats.getRetransTotal() + " " + outSegmentsStats.getRetransTotal() + " " + sockInfoParts[7]);
          retransStats.resetRetransTotal(); // so that we don't keep summing in memory
          outSegmentsStats.resetRetransTotal(); // so that we don't keep summing in memory
        }
        if (isLiveStatInfoEnabled) {
          QueueImpl slowQueue = socketChannelContext.getQueueImpl();
          String pl = null;
          if (slowQueue != null) {
            pl = String.format("%2.2f%%", slowQueue.getChannelStats().getRoundedPacketLoss());
          } else {
            pl = "unknown%";
          }
          // Dividing by 125 converts bytes per second to kbit/s, for example 1,250,000 B/s becomes
          // 10,000 kbps, assuming the native value is in bytes per second.
          long deliveryRateKbps = NativeSocketOpts.getDeliveryRate(sockfd)/125L;
          boolean appLimited = false;
          // A negative delivery rate marks an app-limited measurement
          if (deliveryRateKbps < 0) {
            appLimited = true;
            deliveryRateKbps = -deliveryRateKbps;
          }

          long bbrBWEstimationKbps = NativeSocketOpts.getBBRBandwidthEstimation(sockfd)/125L;

          long newBytesAcked = NativeSocketOpts.getBytesAcked(sockfd);
          long previousBytesAcked = socketChannelContext.getPreviousBytesAcked();
          // The previous bytes-acked sample is updated only on rounds where live stat logging
          // runs.
          socketChannelContext.setPreviousBytesAcked(newBytesAcked);
          long previousBytesAckedTimeMs = socketChannelContext.getPreviousBytesAckedTimeMs(); // 0 if undefined
          socketChannelContext.setPreviousBytesAckedTimeMs(nowms);
          double ackedSendRateMbps = 0.0;
          if (previousBytesAckedTimeMs > 0) {
            // Bytes per millisecond divided by 125 gives Mbit/s, for example 12,500,000 bytes over
            // 1000 ms gives 100 Mbps.
            ackedSendRateMbps = (newBytesAcked - previousBytesAcked) / (125.0 * (nowms - previousBytesAckedTimeMs)); // results in Mbps
          }

          liveStat.info(String.format("%-16s",channelName) + "\t" +
              ls.getOutRateKbps() + "\t" + ls.getLatencyms() + "\t" +
              pl +
              "\tdelivery_rate:" + deliveryRateKbps + "(" + ((appLimited == true)? "" : "non-" ) + "app-limited)" +
              "\tbbr_BW_estimation:" + bbrBWEstimationKbps +
              " rcv_rtt=" + sockInfoParts[4] +
              " rtt=" + sockInfoParts[2] +
              " rttvar=" + sockInfoParts[3] + ", " +
              "CalculatedRealSendRate=" + String.format("%.3f", ackedSendRateMbps) + "Mbps");
        }
      }
      // Update packet loss if it changed:
      if (queueImpl != null) {
        // Compares at two decimals: 1.234 rounds to 1.23, so if the queue already shows 1.23 no
        // request is sent; the request carries the unrounded value.
        if ((plSetValue != null) && (Math.round(100*plSetValue)/100.0 != queueImpl.getChannelStats().getRoundedPacketLoss())) {
          // Only the packet-loss argument is filled in.
          LatRateAndPLUpdateRequest req = new LatRateAndPLUpdateRequest(socketChannelContext, null, plSetValue, null, null, null);
          f2sBekho.enqueuePLUpdateRequest(req);
        }
      }
    }
  }






  /**
   * A no-op: this source takes no measurements for broken connections.
   */
  @Override
  public void statNowOnlyForBrokenConnections(SocketChannelContext socketChannelContext, boolean doLogStat, boolean doMeanPLLogStat) {

    // Do nothing here
  }
  /**
   * Takes the out rate estimation of the socket and issues a max rate update.
   *
   * @param socketChannelContext
   */
  @Override
  public void calculateAndProcessOutRate(SocketChannelContext socketChannelContext ){
    Double outRateSetValue = null;
    LatRateAndPLUpdateRequest.OutRateType outRateType  = null;
    boolean doMaxUprate = false;

    String channelName = socketChannelContext.getLineSpecs().getName();

    // A non-positive estimate returns early, and no rate request is made.
    double instUprate = socketChannelContext.getOutRateEstimation();
    if (instUprate > 0) {
      doMaxUprate = true;
    } else {
      return ;
    }

    if (NioServer.isTraceEnabled) {
      // Values divided by 1000 here and in the samples below are for display only; the request
      // carries the undivided estimate.
      log4j.trace(channelName + ":Measured instRate=" + instUprate/1000.0 + ", doMaxUprate=" + doMaxUprate);
    }

    if (NioServer.chartSampler.isCPActive()) {
      NioServer.chartSampler.sample(channelName + "^^^^^^^IPTABLES-UPRATE", instUprate / 1000.0);

      if(doMaxUprate){
        NioServer.chartSampler.sample(channelName + "^^^^^^^IPTABLES-MAXUPRATE", instUprate / 1000.0);
      }
    }

    outRateSetValue = instUprate;
    outRateType = LatRateAndPLUpdateRequest.OutRateType.MAXRATE;

    if (outRateSetValue != null) {
      LatRateAndPLUpdateRequest req = new LatRateAndPLUpdateRequest(socketChannelContext,
          null, null, outRateSetValue, null, outRateType);
      // The same flag that stops periodic rate calculation in processMeasurementsAndStatNow
      // decides whether the request is queued or applied immediately.
      if (! NioServer.CALC_SEND_RATES_IN_WRITE) {
        // Do it indirectly in the F2S
        f2sBekho.enqueueLatAndRateUpdateRequest(req);
      } else {
        // Do it directly from here
        req.applyLatRateAndPLUpdate(f2sBekho);
      }
    }

  }


  @Override
  public void updateIntervalWriteQueueBytesCwnd(SocketChannelContext socketChannelContext, int writeQueueBytesNow, int cwndNow) {
    // Not needed for this Metrics Source
  }




  /**
   * Negative once the stat deadline has passed.
   */
  @Override
  public long getNextDoStatDelay(long nowms) { return (nextDoStatTimeMs - nowms); }

  @Override
  public void shutdownThread() {
    // Do nothing
  }


  public void updateNextDoStatTime(long nowms) {
    nextDoStatTimeMs = nowms + NioServer.STAT_INTERVAL;
  }

  /**
   * @return the time (in the "nowms" timeframe) of the next wall-clock multiple of 5 minutes
   */
  private long getNextPLLogStatTimeMs(long nowms) {
    // Example: at 10:07:42.300 the time becomes 10:07:00, mod is 2 and 3 minutes are added, giving
    // 10:10:00, so nowms plus 137,700 ms is returned; exactly 10:05:00.000 gives 10:10:00.
    long nowDateMs = System.currentTimeMillis();
    theCalendar.setTimeInMillis(nowDateMs);

    // Zero out seconds and millis
    theCalendar.set(Calendar.SECOND, 0);
    theCalendar.set(Calendar.MILLISECOND, 0);

    int unroundedMinutes = theCalendar.get(Calendar.MINUTE);
    int mod = unroundedMinutes % MEAN_PL_STATS_INTERVAL_MINUTES;
    // Calendar.add carries over into the hour and day when the minute overflows.
    theCalendar.add(Calendar.MINUTE, MEAN_PL_STATS_INTERVAL_MINUTES - mod);

    // Convert back to "nowms" timeframe
    return nowms + (theCalendar.getTimeInMillis() - nowDateMs);
  }
}
