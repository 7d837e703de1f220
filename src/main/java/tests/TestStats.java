/*
 * Carries one run's main-loop results from runTests to runTest: nanoseconds per operation, total
 * milliseconds and operations per second.
 */
package tests;

public class TestStats {

    private long singleOPNs;
    private long totalTimeMs;
    private long opsPerSec;

    public TestStats(long singleOPNs, long totalTimeMs, long opsPerSec) {
        this.singleOPNs = singleOPNs;
        this.totalTimeMs = totalTimeMs;
        this.opsPerSec = opsPerSec;
    }

    public long getSingleOPNs() {
        return singleOPNs;
    }

    public long getTotalTimeMs() {
        return totalTimeMs;
    }

    public long getOpsPerSec() {
        return opsPerSec;
    }
}
