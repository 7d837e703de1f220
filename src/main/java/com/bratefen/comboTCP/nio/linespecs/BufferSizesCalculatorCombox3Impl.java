/*
 * Sizes a line's send buffers from the rate, latency, MSS and MTU of the LineSpecs bound by
 * initialize, and writes the MSQ, wish and set values back to it. Byte counts come from kbit/s
 * times ms divided by 8, plus a header allowance of 52 bytes, or 1248 when NioServer.UPLOADFASTER
 * is on and the window reaches NioServer.UPLOADFASTER_THRESHOLD.
 */
package com.bratefen.comboTCP.nio.linespecs;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;

public class BufferSizesCalculatorCombox3Impl implements BufferSizesCalculatorInterface{
    private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
    private LineSpecs ls;
    
    
    public void initialize (LineSpecs ls) {
        this.ls = ls;
    }
    
    
    
    
    public int getOutBDP() {
        int bdp = 0;
        int outRate = ls.getOutRateKbps();
        if(outRate==0)
            bdp = 0;
        else {
            // Example: 8000 kbit/s and 50 ms give 50000 bytes, plus MTU 1492 and 52, so 51544. The
            // rate-latency product is taken in int arithmetic before the division.
            bdp = (int) (outRate * ls.getLatencyms() / 8.0) + ls.getMTU();
            // header allowance: larger when upload-faster mode applies to big windows
            if(NioServer.UPLOADFASTER && bdp >= NioServer.UPLOADFASTER_THRESHOLD)
                bdp += 1248;
            else
                bdp += 52;
        }
        return bdp;
    }
    
    
    public void updateSendBufferWishValueAndMSQValue() {
        int outBdp = getOutBDP();
        int maxmss = ls.getMaxmss();
        double newCalcN =  (double) outBdp / maxmss;           
        
        int outRate = ls.getOutRateKbps();
        // extra packets of buffer space, proportional to latency times rate
        double extraBufferSpaceNumPackets  = ls.getLatencyms() * outRate / (50.91 * maxmss);
        
        // For 50 ms, 8000 kbit/s and MSS 1440 the extra is 5.46 packets, so MSQ = (2+1)*1440 =
        // 4320 bytes.
        ls.setMSQ( (int) ((Math.floor(extraBufferSpaceNumPackets/2.0) + 1) * maxmss));
        
        // Rounds the window plus half the extra space to whole segments, never below two:
        // floor(35.79+0.5+3.23)*1440 = 56160.
        int wishValue = (int) Math.max(Math.floor(newCalcN+0.5 + (extraBufferSpaceNumPackets+1)/2.0) * maxmss,  2 * maxmss);
        ls.setTcpSendBufferWishValue(wishValue);
        // One segment below the wish (54720 in the example) and at least 1520 bytes;
        // getBufferSpaceRemaining adds that segment back together with the MSQ.
        int setValue = Math.max( wishValue - maxmss, 10*152);
        ls.setTcpSendBufferSetValue(setValue);
    }
    
    
    
    
    public int calculateEFBL() {
        int smallbdp = ls.getOutRateKbps() * ls.getLatencyms() / 8;
        int maxmss = ls.getMaxmss();
        int underuse = Math.max(maxmss, smallbdp/6);
        // The margin is the larger of one segment and a sixth of the product, plus 52. Dividing by
        // 1+52/MSS scales out 52 bytes per segment, so 50000 gives (50000-8385)/1.0361 = 40164,
        // and a negative result becomes 0.
        return (int) Math.max(((smallbdp - (underuse+52)) / (1+52.0/maxmss)),  0);
    }
    
    
    
    
    public int getBufferSpaceRemaining(int writeQueueBytesNow) {
        return ls.getWishValue() - ls.getMaxmss() + (int) ls.getMSQ()  - writeQueueBytesNow;
    }    
    
    
    
    public double getMinRate(long minWriteQueueBytes, double instUprate) {
        int latency = ls.getLatencyms();
        int mtu = ls.getMTU();
        // Bytes in the queue, minus the MTU when WQB_CORRECTION is set and minus the header
        // allowance, divided by latency give bytes per ms. This allowance test is a strict
        // greater-than.
        double minRate = minWriteQueueBytes - (NioServer.WQB_CORRECTION?mtu:0);
        if(NioServer.UPLOADFASTER && minWriteQueueBytes>NioServer.UPLOADFASTER_THRESHOLD)
            minRate = (minRate - 1248) / latency;
        else
            minRate = (minRate - 52) / latency;
        
        double theMinRate = 0;
        // Outside WQB_MIN the returned rate is derived from the area accumulator's last result
        // rather than from minWriteQueueBytes. instUprate only decides whether the debug line is
        // logged.
        if(NioServer.WQB_AREA_MODE != NioServer.WQBCalculation.WQB_MIN){
            double areaWriteQueueBytes = -1;
            double areaMinRate = -1;
            areaWriteQueueBytes = ls.wqbArea.getLastResult();
            areaMinRate = areaWriteQueueBytes - (NioServer.WQB_CORRECTION?mtu:0);
            if(NioServer.UPLOADFASTER && areaWriteQueueBytes>NioServer.UPLOADFASTER_THRESHOLD)
                areaMinRate = (areaMinRate - 1248) / latency;
            else
                areaMinRate = (areaMinRate - 52) / latency;

            theMinRate = areaMinRate;
            if (NioServer.isTraceEnabled) {
                log4j.trace(ls.getName()+":AREA calculation:                     areaWriteQueueBytes="+areaWriteQueueBytes+", areaMinRate="+areaMinRate);
            } else {
                if(instUprate/1000 < theMinRate)
                    if(NioServer.isDebugEnabled ){
                        log4j.debug(ls.getName()+":AREA calculation:                     areaWriteQueueBytes="+areaWriteQueueBytes+", areaMinRate="+areaMinRate);  
                    }
            }
        } else
            theMinRate = minRate;
        
        return theMinRate;
    }
    
    
    
    
}
