/*
 * Holds the per-line state for latency probing. It numbers outgoing probes, keeps the unanswered
 * ones by sequence id and schedules the next probe. It smooths reply RTTs through a configured
 * filter and pushes changed estimates to the owning server. It also remembers the latest probe
 * reply that the peer asked for.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.LineSpecs;

import java.io.IOException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LatencyProbeSession {
	
	private DatagramChannel probeChannel = null;
	private SocketChannel relatedSocketChannel = null;
	private LineSpecs ls = null;
	private int port = 0;
	private short currentSeq_Id = 0;
	private HashMap<Integer, LatencyProbe> recentlySentSeq_Ids = new HashMap<Integer, LatencyProbe>();
	private long currentRttEstimate;
	private long nextProbeDate = 0;
	public static final short INITIAL_REQUEST = -1;
	public static final short NO_REQUEST = -2;
	/**
	 * Holds either a sequence id or one of the two negative markers INITIAL_REQUEST or NO_REQUEST.
	 */
	private short replyRequestedSeq_Id = NO_REQUEST; // -2 if no reply requested
	
	private static final short MAX_SEQ_ID = 32000;
	
	private NioServer owningServer;
	
	// The time of the latest latency request handled by this class
	private long dateReceivedLastRequest;
	
	private LatencyFilter latF;
	
	// This is the Logger
	static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	public LatencyProbeSession(DatagramChannel datagramChannel, LineSpecs ls, SocketChannel relatedSocketChannel, NioServer owningServer) {
		this.owningServer = owningServer;
		this.relatedSocketChannel = relatedSocketChannel;
		probeChannel = datagramChannel;
		this.ls = ls;
		
		// The filter is chosen from the server-wide configuration and seeded with the line's
		// configured latency.
		if(NioServer.LATENCY_FILTER_TYPE == NioServer.LatencyFilterType.MINMAXMEAN)
			latF = new MovingMinMaxMeanFilter(NioServer.latencyFilterHistory_N, ls.getLatencyms());
		else if(NioServer.LATENCY_FILTER_TYPE == NioServer.LatencyFilterType.MAXN)
			latF = new MovingMaxNFilter(NioServer.latencyFilterHistory_N,NioServer.latencyFilterParam, ls.getLatencyms());
		else if(NioServer.LATENCY_FILTER_TYPE == NioServer.LatencyFilterType.MIN)
			latF = new MovingMinFilter(NioServer.latencyFilterHistory_N, ls.getLatencyms());
		
		port = ls.getRelSourcePort();
		currentRttEstimate = ls.getLatencyms();
		
		// first probe is due 2 seconds after the session starts
		nextProbeDate = System.nanoTime()/1000000 + 2000;
	}
	
	public SocketChannel getRelatedSocketChannel() {
		return relatedSocketChannel;
	}
	
	public LineSpecs getLineSpecs() {
		return ls;
	}


	public long getNextProbeDate(){
		return nextProbeDate;
	}
	
	public DatagramChannel getProbeChannel() {
		return probeChannel;
	}
	
	/**
	 * Ids run 1 to 32000 and then wrap: at 32000 the increment gives 32001, which exceeds
	 * MAX_SEQ_ID and becomes 0.
	 */
	public short getNextSeq_Id() {
		currentSeq_Id ++ ;
			
		if (currentSeq_Id > MAX_SEQ_ID)
			currentSeq_Id = 0;
			
		return currentSeq_Id;
	}
	
	/* When receiving a measurement, call this and it will return the new estimation */
	public int submitMeasurement(long rttMeasurement) {
		
		// The estimate is compared with the line's current latency, and only a different value is
		// pushed through updateLineLatency.
		latF.submitObservation((int) rttMeasurement);
		int rttEstimation = latF.getEstimation();
		String channelName = ls.getName();
		
		if (NioServer.isTraceEnabled) log4j.trace("Latency measurement for "+channelName+": "+ rttMeasurement+". Current estimation:" + rttEstimation + ".Values:"+ latF.getAllValues());		

		if ( NioServer.chartSampler.isCPActive() ){
			NioServer.chartSampler.sample(channelName+"_"+"LatencyProbeCorrectedRtt", rttMeasurement);
			NioServer.chartSampler.sample(channelName+"_"+"LatencyProbeFilteredRtt", rttEstimation);
		}

		if (rttEstimation != ls.getLatencyms()){
			if (NioServer.isDebugEnabled) log4j.debug("@@@@@ Updating "+channelName +"'s Latency to "+ rttEstimation + "ms after receiving a latency probe reply from the Server. @@@@@");
			owningServer.updateLineLatency(relatedSocketChannel, rttEstimation); 
		}
		
		return rttEstimation;

		
	}
		
	public void registerNewLatencyProbe(LatencyProbe newLatencyProbe) {
		
		this.recentlySentSeq_Ids.put(newLatencyProbe.getSeq_Id(), newLatencyProbe);
		// The next probe is scheduled from this probe's send time, not from the time it is
		// registered.
		nextProbeDate = newLatencyProbe.getDateSent() + NioServer.LAT_PROBES_INTERVAL;
	}
	
	public LatencyProbe retrieveLatencyProbe(int seq_Id) {
		
		// Removing on lookup means a reply is matched at most once; a duplicate, unknown or purged
		// id gives null.
		return recentlySentSeq_Ids.remove(seq_Id);
	
	}
	
	/* Periodically called in order to free memory */
	public void clearExpiredSeq_Ids() {
		boolean runAgain = true;
		long nowms = System.nanoTime()/1000000;
		outer : while(runAgain) {
			runAgain = false;
			int aSeq_Id ;
			Set<Integer> recentlySentSeq_IdsKeys = recentlySentSeq_Ids.keySet();
			Iterator<Integer> rSSIKit = recentlySentSeq_IdsKeys.iterator();
			while(rSSIKit.hasNext()) {
				aSeq_Id = rSSIKit.next();
				
				// Removing through the map while its key iterator is open would make that iterator
				// throw ConcurrentModificationException. The search therefore restarts with a
				// fresh iterator after each removal.
				if(nowms > recentlySentSeq_Ids.get(aSeq_Id).getDateExpiration()) {
					recentlySentSeq_Ids.remove(aSeq_Id); 
					runAgain = true;
					continue outer; // restart the search with a fresh iterator
				}
			}
		}			
	}
	
	

	public void closeChannel() throws IOException {
		probeChannel.close();
	}
	
	public void setProbeRequested(short replyRequestedSeq_Id, long dateReceived) {
		this.replyRequestedSeq_Id = replyRequestedSeq_Id;
		
		dateReceivedLastRequest = dateReceived;
	}
	
	public long getDateReceivedLastRequest(){
		return dateReceivedLastRequest;
	}
	
	public short getRequestedSeq_Id() {
		return replyRequestedSeq_Id;
	}
}
