/*
 * Supplies leg performance metrics from iptables measurements. The constructor creates an
 * IptablesMeasurementsProcessor and an IptablesMonitor and links them both ways: the monitor gets
 * the processor, and the processor gets the monitor through a setter. Periodic checks, the next
 * stat delay and stats for broken connections go to that processor instance. Shutdown and
 * write-queue/cwnd updates go to static IptablesMonitor methods.
 */
package com.bratefen.comboTCP.nio.legPerfEstimation;

import com.bratefen.comboTCP.iptables.IptablesMeasurementsProcessor;
import com.bratefen.comboTCP.iptables.IptablesMonitor;
import com.bratefen.comboTCP.nio.F2SBekhoWorker;
import com.bratefen.comboTCP.nio.SocketChannelContext;

import java.util.HashSet;

public class IptablesPerformanceMetricsSource extends LegPerformanceMetricsSource {

    private final IptablesMeasurementsProcessor iptablesMeasurementsProcessor;

    public IptablesPerformanceMetricsSource(F2SBekhoWorker f2sBekhoWorker,
                                            HashSet<SocketChannelContext> bekhosAllActiveSlowSockets) {
        // The worker and the set of active slow sockets go to the processor, so the processor, not
        // this class, decides which sockets are measured.
        iptablesMeasurementsProcessor = new IptablesMeasurementsProcessor(f2sBekhoWorker, bekhosAllActiveSlowSockets);
        IptablesMonitor iptablesMonitor = new IptablesMonitor(iptablesMeasurementsProcessor);
        // This must run after the monitor is built, because the monitor needs the processor first
        // and the processor only learns of the monitor here.
        iptablesMeasurementsProcessor.setIptablesMonitor(iptablesMonitor);
    }

    @Override
    public void runPeriodicChecks(long nowms) {
        iptablesMeasurementsProcessor.runIptablesPeriodicCheck(nowms);
    }

    @Override
    public long getNextDoStatDelay(long nowms) {
        return iptablesMeasurementsProcessor.getNextDoStatDelay(nowms);
    }

    @Override
    public void shutdownThread() {
        // This is a static call, so it acts on IptablesMonitor as a whole rather than on the
        // monitor made in the constructor.
        IptablesMonitor.shutdownThread();
    }

    @Override
    public void calculateAndProcessOutRate(SocketChannelContext socketChannelContext) {
        // no calculation needed in iptables method
    }

    @Override
    public void updateIntervalWriteQueueBytesCwnd(SocketChannelContext socketChannelContext, int writeQueueBytesNow,
                                                  int cwndNow) {
        // The current write-queue bytes and congestion window pass straight to the static monitor
        // method, with no per-instance state here.
        IptablesMonitor.updateIntervalWriteQueueBytesCwnd(socketChannelContext, writeQueueBytesNow, cwndNow);
    }

    @Override
    public void statNowOnlyForBrokenConnections(SocketChannelContext socketChannelContext, boolean doLogStat,
                                                boolean doMeanPLLogStat) {
        iptablesMeasurementsProcessor.statNowOnlyForBrokenConnections(socketChannelContext, doLogStat, doMeanPLLogStat);
    }

}
