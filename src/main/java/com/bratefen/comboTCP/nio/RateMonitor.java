package com.bratefen.comboTCP.nio;

import java.util.Date;

/**
 * This class' purpose is to use a private boolean variable 'mustRestartMaxMeasuring'
 * in order to restart the measuring window in case of ... something
 * 
 */
public class RateMonitor {
    
    /**
     * Guards the byte accumulators, which sample() updates while the getters read and reset them.
     */
    private Object lock = new Object();
    
    private int maxAcc = 0;
    private long maxTime0 = 0;
    private int instAcc = 0;
    // packet loss estimation
    private int plAcc = 0;
    private int plRetrans0 = 0;
    private long instTime0 = 0;
    private boolean mustRestartMaxMeasuring = false;
    
    private static final int MIN_SAMPLE_SIZE = 150000; // bytes
    protected static final int MAX_DEV_PERCENT = 1; // % of deviation when small differences between samples are measured

    /**
     * Static, so each constructor call overwrites it for every RateMonitor: 100 packets gives
     * 150000 bytes.
     */
    private static int MIN_MEAN_PL_SAMPLE_SIZE = MIN_SAMPLE_SIZE * 3;
    
    public RateMonitor(int min_pl_sample_packets) {
        MIN_MEAN_PL_SAMPLE_SIZE = 1500 * min_pl_sample_packets;
    }

    /**
     * Counts each size into all three accumulators; each getter resets only its own.
     */
    public void sample(int size) {
        synchronized(lock) {
            maxAcc += size;
            instAcc += size;
            plAcc  += size;
        }
    }
    
    
    /**
     * @param name
     * @param maxmss
     * @param total_retrans
     * @param writeQueueBytesNow 
     * @return  the estimated accumulative packet loss rate of
     * the flow (in packets) during the latest observation
     * interval.
     */
    public double getPacketLoss(String name, int maxmss,
            int total_retrans, int writeQueueBytesNow) {
        
        final int writeQueueBytesNowSize = writeQueueBytesNow;
        
        // if the new value of the loss counter has wrapped around
        // the old one then set the latter to the new one 
        // and return no valid result
        if (total_retrans < plRetrans0) {
            // A retransmission count below the stored base is taken as a counter reset, so both
            // bases are reset and no result is given this time.
            plRetrans0 = total_retrans;
            synchronized(lock) {
                // Bytes still in the write queue are carried into the next interval instead of
                // being counted now.
                plAcc = writeQueueBytesNowSize;
            }
            return -1;
        }

        // (A) if there is no sufficient data since the last successful PL 
        // estimation call  then return -1 (we return before any changes
        // to the module's state and thus have no repercussions to the rate 
        // of the samples
        
        synchronized(lock) {
        if (plAcc - writeQueueBytesNowSize <= 0) {
            return -1;
        }

        // (B) If there is enough (by our perspective) data in the socket's
        // queue to estimate PL rate
        if ((plAcc - writeQueueBytesNowSize) >= MIN_MEAN_PL_SAMPLE_SIZE) {
            
            // Loss ratio = retransmissions / (packets + retransmissions), where packets = bytes /
            // maxmss: 300000 B, maxmss 1500 and 10 retransmissions give 10/210, about 0.048.
            int retransDiff = total_retrans - plRetrans0;
            double result = retransDiff / ((double)(plAcc - writeQueueBytesNowSize) / maxmss + retransDiff);
            // set the new plRetrans0
            plRetrans0 = total_retrans;
            synchronized(lock) {
                plAcc = writeQueueBytesNowSize;
            }
            return result;
        }
        // result valid only over great periods of data flow, so return -1
        return -1;
        }
    }

    /**
     * @return an estimate of the instantaneous rate (in KBps) of the flow
     * over the last "observation interval or duration".
     */
    public int getInstRate(String dbg, int maxmss,
            int bdpNow, int writeQueueByesNow) {   
            // Time is in milliseconds, so bytes per ms is roughly kB/s: 300000 bytes over 200 ms
            // gives 1500.
            long now = (new Date()).getTime();
            
        // in order to answer there must be at least MIN_SAMPLE_SIZE bytes
        // of samples
            final int writeQueueBytesNowSize = writeQueueByesNow;

            // during the measurement interval we first accumulate 100's of KB of
            // data
            
                if ((instAcc - writeQueueBytesNowSize) >= MIN_SAMPLE_SIZE) {
                    
                    int result = 0;
                    // as soon as we already have the needed data then we answer the query
                    synchronized(lock) {
                        // The first qualifying call only starts the clock and returns -1.
                        if (instTime0 == 0) {
                            result = -1;
                        } else if (now == instTime0) {
                            return -1;
                        } else {
                            result = (int) ((instAcc - writeQueueBytesNowSize) / (now - instTime0));
                        }
                        // then keep the current timestamp
                        instTime0 = now;
                        // and with the potential available bytes during the query
                        instAcc = writeQueueBytesNowSize; 
                    }
                
                    return result;                   
                }
            return -1;                
    }

    /**
     * 
     * @param dbg 
     * @param maxmss
     * @param bdpNow
     * @param writeQueueBytesNow
     * @return  the estimated maximum rate (in kB/sec) of client's incoming flow,
     * or -1 if no estimation is available yet.
     */ 
    
    public int getMaxRate(String dbg, int maxmss, int bdpNow, int writeQueueBytesNow) {
        
        dbg = new String("foo");
        
        // if the bytes of data in the socket's queue are less
        // than the full socket queue buffer trigger threshold then the
        // socket buffer is not yet full. Until it is full all samples
        // correspond to the same rate, thus we must restart sampling and
        // cannot yet extract a value for the maximum flow rate.
        // Also in this case in the following:
        // 1) we dont update the maxAcc value
        // 2) later on when we know that the buffer is full, we update
        //    maxAcc first and the maxTime value next.
        
        final int fullBufferThresh = bdpNow;
        
        // Measures only while the write queue is at least bdpNow; dropping below flags a restart,
        // so the next full-buffer call begins a fresh interval.
        if (writeQueueBytesNow < fullBufferThresh) {
            this.mustRestartMaxMeasuring = true;
            return -1;
        }
        if (dbg.equals("LINKSYS") && bdpNow < 8000) {
            System.err.println("WOW FTANEI EDW " + (this.mustRestartMaxMeasuring ? "SKATA" : "KALA") + " !!!");
        }
        
        long now = (new Date()).getTime();
        
        final int writeQueueBytesNowSize = writeQueueBytesNow; 
        
        // The first call after a restart records the start time and byte base and returns -1;
        // rates come only from later calls.
        if (this.mustRestartMaxMeasuring ) {
            // starting a new measuring interval
            maxTime0 = now;
            synchronized(lock) {                
                // assumption is that writeQueueBytesNow must be kept within some threshold from full 
                maxAcc = writeQueueBytesNowSize;
            }
            mustRestartMaxMeasuring = false;
            return -1;
        }
        
        if (dbg.equals("LINKSYS") && bdpNow < 8000) {
            System.err.println("WOW FTANEI EDW me metrhsh " + (maxAcc - writeQueueBytesNowSize) + "B !!!");
        }
        // in order to answer there must be at least MIN_SAMPLE_SIZE bytes
        // of samples
        // as soon as we already have the needed data then we answer the query
        if ((maxAcc - writeQueueBytesNowSize) >= MIN_SAMPLE_SIZE) {
            
            int  result = 0;
            synchronized(lock) {
                if (maxTime0 == 0) {                
                    result = -1;
                } else if (now == maxTime0) {
                    return -1;
                } else {                
                    // a numer of kB/sec is returned
                    result = (int) ((maxAcc - writeQueueBytesNowSize) / (now - maxTime0));
                }
                // and keep the current timestamp
                maxTime0 = now;
                // Each answered query starts the next interval from the current queue level.
                maxAcc = writeQueueBytesNowSize;                                
            }
            if (dbg.equals("LINKSYS") && bdpNow < 8000) {
                System.err.println("ORISTE MIA XARA METRHSH: result:" + result + " !!!");
            }
            return result;                   
        }
        return -1;
    }

}
