/*
 * Holds a request to shrink a queue by a given size, stamped with the request time in
 * milliseconds. Fields are set only in the constructor and read through synchronized getters.
 */
package com.bratefen.comboTCP.nio;

public class ReduceQRequest {

    private QueueImpl queueImpl;
    private int size;
    private long requestDateMs;


    public ReduceQRequest(QueueImpl queueImpl, int size, long requestDateMs) {
        this.queueImpl = queueImpl;
        this.size = size;
        this.requestDateMs = requestDateMs;
    }
    
    public synchronized QueueImpl getQueueImpl() {
        return queueImpl;
    }


    public synchronized int getSize() {
        return size;
    }


    public synchronized long getRequestDateMs() {
        return requestDateMs;
    }
    
}
