/*
 * Recycles RawChannelStats objects in last-in, first-out order: poll takes the head and addFirst
 * puts returned instances back at the head. Recycled objects come back without refurbish having
 * been called.
 */
package com.bratefen.comboTCP.nio.stats;

import java.util.ArrayDeque;

public class ChannelStatsRecycleStack {
    private final ArrayDeque<RawChannelStats> recycleStack = new ArrayDeque<>();

    public RawChannelStats getChannelStatsInstance() {
        if (!this.recycleStack.isEmpty()) {
            return this.recycleStack.poll();
        }
        else {
            return new RawChannelStats();
        }
    }

    public void releaseChannelStatsInstance(final RawChannelStats instance) {
        // ArrayDeque rejects nulls, hence the guard.
        if (instance != null) this.recycleStack.addFirst(instance);
    }
}
