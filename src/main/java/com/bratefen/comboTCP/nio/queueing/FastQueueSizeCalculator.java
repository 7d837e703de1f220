/*
 * Reports whether a fast queue is empty and how big its inbound side is.
 */
package com.bratefen.comboTCP.nio.queueing;

public interface FastQueueSizeCalculator {
    boolean isFastQueueEmpty();
    long getFastInQueueSize();
}
