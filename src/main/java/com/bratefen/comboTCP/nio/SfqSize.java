/*
 * Pairs an SFQ queue index with its queued byte count and orders by that count, so SfqBinaryHeap
 * keeps the fullest queue at its root as SfqQdisc adds and removes bytes.
 */
package com.bratefen.comboTCP.nio;

public class SfqSize implements Comparable
{
    private int queueId;
    private int currentQueueSize;
      
    public SfqSize(int queueId, int initialSize)
    {
        this.queueId = queueId;
        currentQueueSize = initialSize;
    }
    
    @Override
    public int compareTo(Object o) {
        
        return currentQueueSize - ((SfqSize)o).getCurrentQueueSize();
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
