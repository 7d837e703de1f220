package tests;

/**
 * Garbage collection time (ms) and count over a measured period.
 */
public class GcStats {
	private final long gcTime;
	private final long gcCount;

	public GcStats(long gcTime, long gcCount) {
		this.gcTime = gcTime;
		this.gcCount = gcCount;
	}

	public long getGcTime() {
		return gcTime;
	}

	public long getGcCount() {
		return gcCount;
	}
}
