/*
 * Tracks one latency-probe exchange over a datagram channel tied to a socket channel context and
 * its line specs. Outgoing probes get a wrapping 8-bit sequence id from getNextSeq_Id and are
 * stored with registerNewLatencyProbe. A returning probe is matched and removed with
 * retrieveLatencyProbe, and its round-trip time goes through submitMeasurement into a moving
 * filter chosen from NioServer's settings. clearExpiredSeq_Ids drops probes that never came back.
 * Separately, setProbeRequested records the last reply the peer asked for.
 */
package com.bratefen.comboTCP.nio.latency;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.SocketChannelContext;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.stats.filters.LatencyFilter;
import com.bratefen.comboTCP.nio.stats.filters.MovingMaxNFilter;
import com.bratefen.comboTCP.nio.stats.filters.MovingMinFilter;
import com.bratefen.comboTCP.nio.stats.filters.MovingMinMaxMeanFilter;

import java.io.IOException;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LatencyProbeSession {
    private DatagramChannel probeChannel = null;
    private SocketChannelContext relatedSocketChannelContext = null;
    private LineSpecs ls = null;
    /**
     * Starts at 0, so the first id handed out is 1.
     */
    private short currentSeq_Id = (short) 0;
    /**
     * Keyed by sequence id, so at most 256 probes can be outstanding at once.
     */
    private HashMap<Integer, LatencyProbe> recentlySentSeq_Ids = new HashMap<>();
    /**
     * The next date at which this probeSession should be used.
     */
    private long nextProbeDateMs = 0l;
    /**
     * Negative, so it can never equal an id from getNextSeq_Id, which stays within 0..255.
     */
    public static final short INITIAL_REQUEST = (short) -1;
    /**
     * Is used by the latency probe subsystem to signify that no latency reply has been requested.
     */
    public static final short NO_REQUEST = (short) -2;
    /**
     * Evaluates to 16777216; the next constant is 16777215, the largest value that fits in 24
     * unsigned bits.
     */
    public static final int TWO_RAISED_TO_THE_POWER_OF_24 = (int) Math.pow(2, 24);
    public static final long TWO_RAISED_TO_THE_POWER_OF_24_MINUS_ONE = TWO_RAISED_TO_THE_POWER_OF_24 - 1;
    /**
     * Holds NO_REQUEST until setProbeRequested stores the id of a reply the peer asked for.
     */
    private short replyRequestedSeq_Id = NO_REQUEST;
    private static final short MAX_SEQ_ID = 255;
    /**
     * The date, in microseconds, that the last latency request was received.
     */
    private long dateReceivedLastRequestUs;
    /**
     * Chosen once in the constructor from NioServer.LATENCY_FILTER_TYPE and fed by every
     * submitMeasurement call.
     */
    private LatencyFilter latF;
    static AsyncLogger log4j = AsyncLogger.getRootLogger();

    /**
     * Each filter gets NioServer's history length and the line's configured latency in
     * milliseconds; the MAXN filter also gets NioServer.latencyFilterParam.
     */
    public LatencyProbeSession(DatagramChannel datagramChannel, SocketChannelContext relatedSocketChannelContext) {
        this.relatedSocketChannelContext = relatedSocketChannelContext;
        probeChannel = datagramChannel;
        ls = relatedSocketChannelContext.getLineSpecs();
        if (NioServer.LATENCY_FILTER_TYPE == NioServer.LatencyFilterType.MINMAXMEAN) {
            latF = new MovingMinMaxMeanFilter(NioServer.latencyFilterHistory_N, ls.getLatencyms());
        } else if (NioServer.LATENCY_FILTER_TYPE == NioServer.LatencyFilterType.MAXN) {
            latF = new MovingMaxNFilter(NioServer.latencyFilterHistory_N, NioServer.latencyFilterParam, ls
                    .getLatencyms());
        } else if (NioServer.LATENCY_FILTER_TYPE == NioServer.LatencyFilterType.MIN) {
            latF = new MovingMinFilter(NioServer.latencyFilterHistory_N, ls.getLatencyms());
        }
    }

    public SocketChannelContext getRelatedSocketChannelContext() {
        return relatedSocketChannelContext;
    }

    public LineSpecs getLineSpecs() {
        return ls;
    }

    public long getNextProbeDateMs() {
        return nextProbeDateMs;
    }

    public DatagramChannel getProbeChannel() {
        return probeChannel;
    }

    /**
     * Provides a new sequence id, wrapping back to 0 after MAX_SEQ_ID.
     *
     * @return a new 8 bit sequence id
     */
    public short getNextSeq_Id() {
        // Ids run 1, 2, …, 255, 0, 1, …; a short is used because 255 does not fit in a signed
        // byte.
        ++currentSeq_Id;
        if (currentSeq_Id > MAX_SEQ_ID) {
            currentSeq_Id = 0;
        }
        return currentSeq_Id;
    }

    /**
     * The measurement is cast to int before filtering. The filtered estimate is returned, and when
     * chart sampling is active, both the raw and the filtered value are sampled under the channel
     * name.
     */
    public int submitMeasurement(long rttMeasurement) {
        latF.submitObservation((int) rttMeasurement);
        int rttEstimation = latF.getEstimation();
        String channelName = ls.getName();
        if (NioServer.isTraceEnabled) {
            log4j.trace(new StringBuilder("Latency measurement for ").append(channelName).append(": ").append(
                    rttMeasurement).append(". Current estimation:").append(rttEstimation).append(".Values:").append(
                    latF.getAllValues()).toString());
        }
        if (NioServer.chartSampler.isCPActive()) {
            NioServer.chartSampler.sample(new StringBuilder(String.valueOf(channelName)).append(
                    "_LatencyProbeCorrectedRtt").toString(), rttMeasurement);
            NioServer.chartSampler.sample(new StringBuilder(String.valueOf(channelName)).append(
                    "_LatencyProbeFilteredRtt").toString(), rttEstimation);
        }
        return rttEstimation;
    }

    /**
     * Stores the latest latency probe sent under its seq_id, where any future probe packet returned with this same
     * seq_id will be considered as corresponding to this latest probe
     */
    public void registerNewLatencyProbe(LatencyProbe newLatencyProbe) {
        // A probe already stored under the same id, for example one sent 256 ids earlier, is
        // replaced.
        recentlySentSeq_Ids.put(newLatencyProbe.getSeq_Id(), newLatencyProbe);
    }

    public LatencyProbe retrieveLatencyProbe(int seq_Id) {
        // Removing the entry means a probe matches only once; a second reply with the same id gets
        // null.
        return recentlySentSeq_Ids.remove(seq_Id);
    }

    public void clearExpiredSeq_Ids() {
        boolean runAgain = true;
        // Expiry dates come from dateSentUs / 1000 plus the timeout, so send dates must be taken
        // on this same System.nanoTime clock. For example, 5,000,000 µs sent gives 5000 ms plus
        // the timeout.
        long nowms = System.nanoTime() / 1000000l;
        // Removing through the map while its key iterator is open would break that iterator, so
        // each removal restarts the scan from the beginning.
        l1: while (runAgain) {
            runAgain = false;
            Set<Integer> recentlySentSeq_IdsKeys = recentlySentSeq_Ids.keySet();
            Iterator<Integer> rSSIKit = recentlySentSeq_IdsKeys.iterator();
            while (rSSIKit.hasNext()) {
                int aSeq_Id = rSSIKit.next();
                // The comparison is strict, so a probe whose expiry equals nowms is kept until the
                // next call.
                if (nowms > recentlySentSeq_Ids.get(aSeq_Id).getDateExpirationMs()) {
                    recentlySentSeq_Ids.remove(aSeq_Id);
                    runAgain = true;
                    continue l1;
                }
            }
        }
    }

    public void closeChannel() throws IOException {
        probeChannel.close();
    }

    /**
     * Overwrites any earlier unanswered request, so only the latest requested id and its receive
     * time are kept.
     */
    public void setProbeRequested(short replyRequestedSeq_Id, long dateReceivedUs) {
        this.replyRequestedSeq_Id = replyRequestedSeq_Id;
        dateReceivedLastRequestUs = dateReceivedUs;
    }

    public long getDateReceivedLastRequestUs() {
        return dateReceivedLastRequestUs;
    }

    public short getRequestedSeq_Id() {
        return replyRequestedSeq_Id;
    }
}
