/*
 * Sizes send buffers in kilobytes per second, so KB/s times ms gives bytes directly, and adds to
 * the round trip the time to send one MTU out and one 52-byte ACK back on the incoming direction.
 * NioServer factors MSQ, XLBS, ESBS, EFBL and KERNEL_3_16_MAX_SELECTED_WQB_FACTOR scale the
 * results.
 */
package com.bratefen.comboTCP.nio.linespecs;

import com.bratefen.comboTCP.nio.NioServer;

public class BufferSizesCalculatorCombox4Impl implements BufferSizesCalculatorInterface{
    private LineSpecs ls;
    /**
     * 416 bits; divided by a kbit/s rate this gives milliseconds.
     */
    private static final double ACK_BITSIZE = 52.0*8.0;
    
    
    public void initialize (LineSpecs ls) {
        this.ls = ls;
    }
    
    
    public int getOutBDP() {
        int bdp = 0;
        double outRateKB = ls.getOutRateKBps();
        if(outRateKB == 0.0)
            bdp = 0;
        else {
            // bdp = outrate * rtt, where the rtt also counts sending one MTU
            // and the ACK travelling back over the incoming direction.
            double totalRTT = ls.getLatencyms() + ls.getMTU()/outRateKB  + (ls.getInRateKbps()>0? ACK_BITSIZE/ls.getInRateKbps() : 0);

            // Example: 1000 KB/s out, 50 ms, MTU 1492, 8000 kbit/s in: 50 + 1.492 + 0.052 = 51.544
            // ms, so 51544 bytes.
            bdp = (int) ( outRateKB*totalRTT );
        }
        return bdp;
    }
    
    
    
    public void updateSendBufferWishValueAndMSQValue() {
        int outBdp = getOutBDP();
        int maxmss = ls.getMaxmss();
        double smallbdp = ls.getOutRateKBps() * ls.getLatencyms();
        
            double maximumOutSlowQueueSize = NioServer.MSQ * smallbdp;
        
        int msq = (int) (Math.ceil(maximumOutSlowQueueSize/maxmss) * maxmss);
        ls.setMSQ(msq);

        double extraLatencyBufferSpace = ls.getOutRateKBps() * NioServer.XLBS;
        double extraSocketBufferSpace = NioServer.ESBS*(smallbdp+extraLatencyBufferSpace);

        // both values are rounded to whole segments, at least two
        double wishValue = outBdp + extraLatencyBufferSpace + extraSocketBufferSpace;
        // The wish rounds up to whole segments, while the set value rounds down after scaling;
        // each is at least two segments.
        int packetsInSocketBuffer = Math.max( (int)Math.ceil(wishValue / maxmss), 2);
        int wishValueRounded = packetsInSocketBuffer * maxmss;
        ls.setTcpSendBufferWishValue(wishValueRounded);
        
        packetsInSocketBuffer = Math.max( (int)Math.floor(NioServer.KERNEL_3_16_MAX_SELECTED_WQB_FACTOR*wishValue / maxmss), 2);
        int setValueRounded = packetsInSocketBuffer * maxmss;
        ls.setTcpSendBufferSetValue(setValueRounded);   
        
    }
    
    
    
    public int calculateEFBL() {
        int smallbdp = (int) (ls.getOutRateKBps() * ls.getLatencyms());
        int maxmss = ls.getMaxmss();
        // The margin is (1-EFBL) of the latency-rate product but never less than one segment, and
        // the result is clamped at 0.
        int underuse = (int) Math.max(maxmss, (1-NioServer.EFBL)*smallbdp);
        return  Math.max(smallbdp - underuse, 0); 
    }    
    
    
    public int getBufferSpaceRemaining(int writeQueueBytesNow) {
        return ls.getWishValue() - writeQueueBytesNow;
    }

    
       
    public double getMinRate(long minWriteQueueBytes, double instUprate) {
        // The divisor is latency plus ACK send time as a double, so with both zero the result is
        // infinity or NaN instead of an exception.
        return ( minWriteQueueBytes - ls.getMTU() ) / (ls.getLatencyms() + ( ls.getInRateKbps()>0? ACK_BITSIZE/ls.getInRateKbps() : 0 ));
    }
    

    

    
}
