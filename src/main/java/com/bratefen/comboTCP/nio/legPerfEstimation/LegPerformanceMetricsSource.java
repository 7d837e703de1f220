/*
 * Abstract contract for a leg performance source: periodic checks driven by a millisecond clock,
 * delay until the next stat round, a shutdown hook, and per-socket hooks for write-queue and cwnd
 * samples, broken-connection stats, and out-rate processing.
 */
package com.bratefen.comboTCP.nio.legPerfEstimation;

import com.bratefen.comboTCP.nio.SocketChannelContext;

public abstract class LegPerformanceMetricsSource {

  public abstract void runPeriodicChecks(long nowms);
  public abstract long getNextDoStatDelay(long nowms);
  public abstract void shutdownThread();
  public abstract void updateIntervalWriteQueueBytesCwnd(SocketChannelContext socketChannelContext, int writeQueueBytesNow, int cwndNow);
  public abstract void statNowOnlyForBrokenConnections(SocketChannelContext socketChannelContext, boolean doLogStat , boolean doMeanPLLogStat);
  public abstract void calculateAndProcessOutRate(SocketChannelContext socketChannelContext);
}
