/*
 * Maps each line name to its own RateMonitor, created once in the constructor from the server's
 * line table, and forwards sampling, rate and loss queries to that name's monitor, passing the
 * name along as its debug label. The map is never extended afterwards. An unknown name therefore
 * finds no monitor, and the forwarded call throws NullPointerException. If names repeat, only the
 * last monitor for that name is kept.
 */
package com.bratefen.comboTCP.nio;

import java.util.HashMap;

/**
 * Keeps one RateMonitor per line name and forwards the queries to it.
 * 
 */
public class RateMonitorManager {
    
    // for each flow name keep one instance of RateMonitor
    private HashMap<String, RateMonitor> monitoredRates = new HashMap<String, RateMonitor>();
    
    public RateMonitorManager(NioServer nioServer, int min_pl_sample_packets) {
        for (int i=0; i<nioServer.lineHashTable.size(); i++)
            monitoredRates.put(nioServer.lineHashTable.get(i).getName(), new RateMonitor(min_pl_sample_packets));
    }

    public void sample(String name, int size) {
        monitoredRates.get(name).sample(size);
    }

    public int getMaxRate(String name, int maxmss, int bdpNow, int writeQueueBytesNow) {
        
        return monitoredRates.get(name).getMaxRate(name, maxmss, bdpNow, writeQueueBytesNow);
    }
    public int getInstRate(String name, int maxmss, int bdpNow, int writeQueueBytesNow) {
        
        return monitoredRates.get(name).getInstRate(name, maxmss, bdpNow, writeQueueBytesNow);
    }

    public double getPacketLoss(String name, int maxmss, int total_retrans, int writeQueueBytes) {
        
        return monitoredRates.get(name).getPacketLoss(name, maxmss, total_retrans, writeQueueBytes);
    }

}
