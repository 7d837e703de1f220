/*
 * Pairs a queue id with a mutable current size and orders instances by that size, smaller first;
 * the id never changes after construction.
 */
package com.bratefen.comboTCP.nio.queueing;

public class SfqSize implements Comparable<SfqSize>{

    private int queueId;

    private int currentQueueSize = 0;

    public SfqSize(int queueId, int initialSize){
        this.queueId = queueId;
        this.currentQueueSize = initialSize;
    }

    @Override
    public int compareTo(SfqSize o) {
        return currentQueueSize - o.getCurrentQueueSize();
    }

    public int getQueueId() {
        return queueId;
    }

    public int getCurrentQueueSize() {
        return currentQueueSize;
    }

    public void setCurrentQueueSize(int currentQueueSize) {
        this.currentQueueSize = currentQueueSize;
    }
}
