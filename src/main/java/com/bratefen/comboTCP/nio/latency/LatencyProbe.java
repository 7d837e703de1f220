package com.bratefen.comboTCP.nio.latency;

import com.bratefen.comboTCP.nio.NioServer;

public class LatencyProbe {
    private int seq_Id = 0;
    private long dateSentUs = 0l;
    /**
     * Expiration date as a timestamp expressed in milliseconds.
     */
    private long dateExpirationMs = 0l;

    /**
     * Expiration is dateSentUs converted to ms plus 10000, e.g. 5,000,000 µs sent gives 15,000 ms.
     */
    public LatencyProbe(int seq_id, long dateSentUs) {
        seq_Id = seq_id;
        this.dateSentUs = dateSentUs;
        // setting the expiration date to 10000ms later
        dateExpirationMs = (dateSentUs / 1000l) + NioServer.LAT_PROBES_TIMEOUT;
    }

    /**
     *
     * @return expiration date as a timestamp expressed in milliseconds.
     */
    public long getDateExpirationMs() {
        return dateExpirationMs;
    }

    public long getDateSentUs() {
        return dateSentUs;
    }

    public int getSeq_Id() {
        return seq_Id;
    }
}
