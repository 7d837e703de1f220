/*
 * Measures per-channel traffic by running two iptables chain listings in the background and
 * turning the counter differences into rates and packet loss. The cycle has two steps that must
 * alternate. submitIptCommand stamps the time and starts the listing. queryMeasurements is then
 * polled; once the listing has finished, it makes the previous reading the baseline, parses the
 * new counters per port and maps each port to a channel through nioServer.lineHashTable. It then
 * writes the new end counters and dt into the baseline entries. Send-buffer samples fed in between
 * cycles go into the newest entries, and the getters read the baseline map.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/* Collects per-channel byte and packet counters from the iptables USAGELOGGING (forward)
 * and USAGELOGGING_INPUT (input) chains and derives rates and packet loss from them.
 */
public class IptablesMonitor {
	
	/**
	 * Baseline map: entries created by the previous parse, which gain end counters and dt during
	 * the current parse so that rates can be derived from them.
	 */
	private static HashMap<String, ChannelStats> currentChannelStatsHash = new HashMap<String, ChannelStats>();
	/**
	 * Entries created from the newest iptables reading; they become the baseline at the start of
	 * the next parse.
	 */
	private static HashMap<String, ChannelStats> nextChannelStatsHash = new HashMap<String, ChannelStats>();

	// default value
	public static double PL_MIN_LINE_UTIL_PERCENT = 15.0;
	
	/**
	 * Millisecond mark from System.nanoTime() of the last submission or reset; it is monotonic and
	 * not a wall-clock date.
	 */
	private static long lastDateMark = 0L;
	/**
	 * Milliseconds between the two latest submissions; it is handed to every ChannelStats as its
	 * time difference.
	 */
	private static long dt = 0L;
	private final static String cmd = new String("/sbin/iptables -t filter -xvnL USAGELOGGING;/sbin/iptables -t filter -xvnL USAGELOGGING_INPUT");
	private static IptablesMonitorThread iptablesMonitorThread = null;
	
	/**
	 * True from a valid submission until its output is consumed; while true, interval samples
	 * belong to the interval after the pending reading.
	 */
	private static boolean outputPending = false;
	/**
	 * Cleared by any failed parse, so the next submitIptCommand resets everything instead of
	 * measuring; resetMeasurement sets it again.
	 */
	private static boolean nextMeasurementIsValid = false;
	
	public static Object processMeasurementsLock = new Object(); 
	
	// This is the Logger
	static AsyncLogger log4j = AsyncLogger.getRootLogger();

	
	/**
	 * Like the other update methods, it only writes to channels already present in the newest map;
	 * samples for unknown channels are dropped silently.
	 */
	public static void submitRetrans(String channelName, long retransDiff) {
		if (!nextChannelStatsHash.isEmpty() && nextChannelStatsHash.get(channelName) != null) 
			nextChannelStatsHash.get(channelName).setRetransDiff(retransDiff);
	}
	
	public static void updateFinalWriteQueueBytes(String channelName, int writeQueueBytesNow, int cwndNow) {
		if (!nextChannelStatsHash.isEmpty() && nextChannelStatsHash.get(channelName) != null)
			nextChannelStatsHash.get(channelName).updateMinWriteQueueBytes(writeQueueBytesNow, cwndNow);
	}
	
	public static void updateFinalFullSendBufferFlag(String channelName, boolean full) {
		if(!nextChannelStatsHash.isEmpty() && nextChannelStatsHash.get(channelName) != null)
			nextChannelStatsHash.get(channelName).setFullSendBufferFlag(full);
	}

	/**
	 * Seeds the "next" slots directly, ignoring outputPending; these slots are what the following
	 * parse copies into the fresh entry.
	 */
	public static void updateInitialNextWriteQueueBytes(String channelName, int writeQueueBytesNow, int cwndNow) {
		if (!nextChannelStatsHash.isEmpty() && nextChannelStatsHash.get(channelName) != null)
			nextChannelStatsHash.get(channelName).setInitialNextMinWriteQueueBytes(writeQueueBytesNow, cwndNow);
	}
	
	public static void updateInitialNextFullSendBufferFlag(String channelName, boolean full) {
		if(!nextChannelStatsHash.isEmpty() && nextChannelStatsHash.get(channelName) != null)
			nextChannelStatsHash.get(channelName).setNextFullSendBufferFlag(full);
	}

	/**
	 * If a reading has already been taken but not parsed (outputPending), the sample belongs to
	 * the interval after that reading and goes into the next slots. Otherwise it updates the
	 * running minimum of the current interval.
	 */
	public static void updateIntervalWriteQueueBytesCwnd(String channelName, int writeQueueBytesNow, int cwndNow) {
		if (!nextChannelStatsHash.isEmpty() && nextChannelStatsHash.get(channelName) != null) {
			if(outputPending)
				nextChannelStatsHash.get(channelName).updateNextMinWriteQueueBytes(writeQueueBytesNow, cwndNow);
			else
				nextChannelStatsHash.get(channelName).updateMinWriteQueueBytes(writeQueueBytesNow, cwndNow);
		}
	}

	/**
	 * Only non-full readings are written, so one non-full sample clears the flag for its interval,
	 * and full readings never set it here.
	 */
	public static void updateIntervalFullSendBufferFlag(String channelName, boolean full) {
		if(!nextChannelStatsHash.isEmpty() && nextChannelStatsHash.get(channelName)!=null)
			if(!full) { // false means non-full send buffers! 
				if(outputPending) // i.e. it is a late reading
					nextChannelStatsHash.get(channelName).setNextFullSendBufferFlag(full);
				else                // current reading
					nextChannelStatsHash.get(channelName).setFullSendBufferFlag(full);			
			}
	}
	
	/**
	 * Reads the baseline map, i.e. the last completed interval, and gives 0 for a channel it does
	 * not know.
	 */
	public static int getMinWriteQueueBytes(String channelName){
		int retVal = 0;
		if (!currentChannelStatsHash.isEmpty() && currentChannelStatsHash.get(channelName) !=null)
			retVal = currentChannelStatsHash.get(channelName).getMinWriteQueueBytes();
		
		return retVal;
	}
	
	public static int getMinCwnd(String channelName){
		int retVal = 0;
		if (!currentChannelStatsHash.isEmpty() && currentChannelStatsHash.get(channelName) != null)
			retVal = currentChannelStatsHash.get(channelName).getMinCwnd();
		
		return retVal;
	}
	
	/**
	 * Gives false when the channel has no baseline entry.
	 */
	public static boolean checkCurrentFullSendBufferFlag(String channelName) {
		boolean retVal = false;
		
		if (!currentChannelStatsHash.isEmpty() && currentChannelStatsHash.get(channelName) != null)
			retVal = currentChannelStatsHash.get(channelName).getFullSendBufferFlag();
		
		return retVal;
	}
	
	 /* This class spawns the iptables process in a separate thread */
	private static class IptablesMonitorThread extends Thread {
		/**
		 * Stays null if exec throws; queryMeasurements treats a null process as a failed
		 * measurement.
		 */
		private Process proc;
		
		public void run(){
			try {
				proc = Runtime.getRuntime().exec(new String[] {"/bin/bash", "-c",cmd});
			} catch (IOException e1) {
				log4j.error("Could not execute the iptables command:##"+cmd+"##. Details:", e1);
			}
		}
		
		public Process getProc(){
			return proc;
		}
	}
	
	/**
	 * Example with a STAT_INTERVAL of 3000: a dt of 800 ms is below 1000, so the measurement is
	 * reset and the listing's output is never read, because outputPending stays false. A dt of
	 * 3000 ms with a valid state marks the output as pending. The thread is started in both cases.
	 */
	public static void submitIptCommand(){
		long now = System.nanoTime()/ 1000000;
		dt = now - lastDateMark;
		lastDateMark = now;
		
		iptablesMonitorThread = new IptablesMonitorThread();
		iptablesMonitorThread.start();
		
		if(lastDateMark!=0 && nextMeasurementIsValid && dt >= NioServer.STAT_INTERVAL/3){
			outputPending = true; 
		}
		else{
			if (dt < NioServer.STAT_INTERVAL/3){
				log4j.warn("A too small time interval (dt=="+dt+") was seen while trying to calculate the iptables-based rates. We will reset current measurements as a precaution.");
			}
			resetMeasurement();
		}
	}
	
	// buffers for processing the output of iptables 
	private static byte[] bytearr = null;
	private static StringBuilder outSB = null;
	private static byte[] errbytearr = null;
	private static StringBuilder errSB = null;
	
	/**
	 * Polled by the caller: it gives false at once while nothing is pending or the iptables thread
	 * is still alive. It gives true only after a full parse that leaves baseline entries holding
	 * end counters.
	 */
	public static boolean queryMeasurements(NioServer nioServer){
		
		if (outputPending && !iptablesMonitorThread.isAlive()){
		
			// Swap: the old baseline is discarded, the previous reading becomes the baseline and
			// an empty map collects this reading.
			currentChannelStatsHash.clear();
			currentChannelStatsHash = nextChannelStatsHash;
			nextChannelStatsHash = new HashMap<String, ChannelStats>();
			
			// Buffers are allocated once on first use and reused on every later parse.
			if(bytearr == null) {
				bytearr = new byte[NioServer.IPT_RESULT_BUFFER_SIZE];
				errbytearr = new byte[NioServer.IPT_RESULT_BUFFER_SIZE];
			}
						 
			Process myProcess = iptablesMonitorThread.getProc();
			if (myProcess == null) {
				outputPending = false;
				invalidateMeasurement();
				return false;
			}
			InputStream is = myProcess.getInputStream();
			InputStream er = myProcess.getErrorStream();
			int bytesread=0, justread;
			
			try {
				
				justread =  0;
				outSB = new StringBuilder(NioServer.IPT_RESULT_BUFFER_SIZE);
				
				// Stdout is read to end of stream before stderr; each chunk is decoded with the
				// platform default charset.
				justread = is.read(bytearr,0,NioServer.IPT_RESULT_BUFFER_SIZE);
				while(justread>-1){
					bytesread+=justread;
					outSB.append(new String(bytearr,0,justread));
					justread = is.read(bytearr,0,NioServer.IPT_RESULT_BUFFER_SIZE);
				}

				// now that the process has probably successfully terminated, query its STDERR 
				int errBytesread=0, errJustread;
				errSB = new StringBuilder();

				errJustread =  er.read(errbytearr,0,NioServer.IPT_RESULT_BUFFER_SIZE);
				while(errJustread>-1){
					errBytesread+=errJustread;
					errSB.append(new String(errbytearr,0,errJustread));
					errJustread =  er.read(errbytearr,0,NioServer.IPT_RESULT_BUFFER_SIZE);
				}
				if(errBytesread>0){
					log4j.error("The iptables command returned the following error:\n"+errSB.toString());
				}
	
				try {
					is.close();
					er.close();
				}
				catch (IOException ioex){
					log4j.warn("IOException thrown trying to properly close() the iptables process InputStream. Details:", ioex);					
				}				
				
				myProcess.destroy();	
				
				// No output at all means neither chain listing produced anything, so the cycle is
				// invalidated and the next submission resets.
				if(bytesread==0){
					log4j.warn("Iptables measurement was impossible due to USAGELOGGING or USAGELOGGING_INPUT chain being wrong or missing");
					
					//reset 
					outputPending = false;
					invalidateMeasurement();
					return false;
				}
				
				String outLines[] = outSB.toString().split("\n");
				
				// The lines upto outLines[inputStatsIndex] contain output statistics
				int inputStatsIndex = 2; // output matching chars has first line the firewall stats and second line the column names 
				// If no USAGELOGGING_INPUT header is found, inputStatsIndex ends at
				// outLines.length, so every line counts as forward statistics and the input loop
				// does not run.
				while(inputStatsIndex<outLines.length && !outLines[inputStatsIndex].contains("USAGELOGGING_INPUT")){
					inputStatsIndex++;
				}
					
				// First pass over the forward rows: rows containing "flags" are ACK-matching rules
				// whose counts must be known before the other forward rows are processed.
				HashMap<Integer, Long> tempAckPacketsHash = new HashMap<Integer, Long>();
				HashMap<Integer, Long> tempAckBytesHash = new HashMap<Integer, Long>();
				for(int k=2 ; k<inputStatsIndex; k++){
					if(outLines[k].contains("flags")){
						String strippedIptablesLine = outLines[k].replaceAll("^\\s+", "");
						String outParts[] = strippedIptablesLine.split("\\s+");
						// The port is taken from the text after the colon in the fourth field from
						// the end; on rows without "flags" it is taken from the last field
						// instead.
						int port = Integer.parseInt (outParts[outParts.length-4].split(":")[1]);
						long packets = Long.parseLong(outParts[0]);
						long bytes = Long.parseLong(outParts[1]);
						tempAckPacketsHash.put(port, packets);
						tempAckBytesHash.put(port, bytes);
					}
				}
					
				/* The lines upto outLines[inputStatsIndex] contain output statistics
				 * Parse the input statistics below that matching line */
				HashMap<Integer, Long> tempInputPacketsHash = new HashMap<Integer, Long>();
				HashMap<Integer, Long> tempInputBytesHash = new HashMap<Integer, Long>();
				HashMap<Integer, Long> tempInputPlainAcksPacketsHash = new HashMap<Integer, Long>();
				
				// In the input chain, "flags" rows only supply plain ACK packet counts, and the
				// other rows supply all packets and bytes per port.
				for(int k=inputStatsIndex+2 ; k<outLines.length; k++){ // inputStatsIndex + 2 as 1st 2 lines in the portion below the input matching are firewall stats and column headers
					String strippedIptablesLine = outLines[k].replaceAll("^\\s+", "");
					
					if(strippedIptablesLine.contains("flags")) {
						String outParts[] = strippedIptablesLine.split("\\s+");
						if(NioServer.isTraceEnabled) log4j.trace("INPUT PLAIN ACKS PACKETS Iptables stats:"+ outParts[0] + " " +  outParts[1] +" "+ outParts[outParts.length-4].split(":")[1]);
						int port = Integer.parseInt (outParts[outParts.length-4].split(":")[1]);
						long inPlainAcksPackets = Long.parseLong(outParts[0]); 
						tempInputPlainAcksPacketsHash.put(port, inPlainAcksPackets);
					}
					else{
						String outParts[] = strippedIptablesLine.split("\\s+");
						if(NioServer.isTraceEnabled) log4j.trace("INPUT ALL PACKETS Iptables stats:"+ outParts[0] + " " +  outParts[1] +" "+ outParts[outParts.length-1].split(":")[1]);
						int port = Integer.parseInt (outParts[outParts.length-1].split(":")[1]);
						long inPackets = Long.parseLong(outParts[0]); 
						long inBytes = Long.parseLong(outParts[1]);
						tempInputPacketsHash.put(port, inPackets);
						tempInputBytesHash.put(port, inBytes);
					}
				}					
				
				/* The lines upto outLines[inputStatsIndex] contain output statistics */
				for (int k=2 ; k<inputStatsIndex; k++){
					if(!outLines[k].contains("flags")){
						String strippedIptablesLine = outLines[k].replaceAll("^\\s+", "");
						String outParts[] = strippedIptablesLine.split("\\s+");

						if(NioServer.isTraceEnabled) log4j.trace("OUTPUT Iptables stats:"+ outParts[0] + " " + outParts[1] + " " + outParts[outParts.length-1].split(":")[1]);
						
						int port = Integer.parseInt (outParts[outParts.length-1].split(":")[1]);
						// Outgoing packets exclude ACKs: 1000 counted by the rule minus 300 on the
						// port's flags row gives 700. Each forward port needs a flags row, because
						// unboxing a missing value throws NullPointerException.
						long outPackets = Long.parseLong(outParts[0]) - tempAckPacketsHash.get(port) ;	
						long outBytes = Long.parseLong(outParts[1]);
						// These stay boxed and may be null when the input chain has no rule for
						// the port.
						Long inPackets = tempInputPacketsHash.get(port);
						Long inBytes = tempInputBytesHash.get(port);
						Long inPlainAcksPackets = tempInputPlainAcksPacketsHash.get(port);
						long ackBytes = tempAckBytesHash.get(port);
						
						String name = null;
						// Linear search; the first line whose relative source port matches wins,
						// and ports with no matching line are skipped.
						for(int i=0;i< nioServer.lineHashTable.size();i++){
							if(port == nioServer.lineHashTable.get(i).getRelSourcePort()){
								name = nioServer.lineHashTable.get(i).getName();
								break;
							}
						}
						if(name != null){
							// submit the packet-related data to nextChannelHash's ChannelStats object
							nextChannelStatsHash.put(name, new ChannelStats(name, outPackets, outBytes, inPackets, inBytes, inPlainAcksPackets, ackBytes));
							
							// Also, for the input/output packets and bytes, do the subtraction currentHashStats-nextHashStats
							if(!currentChannelStatsHash.isEmpty()){
								ChannelStats chStats = currentChannelStatsHash.get(name);
								// A channel missing from the baseline aborts the whole parse. The
								// newest map then keeps only the entries made so far, and the next
								// submission resets.
								if(chStats==null) {
									outputPending = false;
									invalidateMeasurement();
									return false; // subtraction failed : this is a corner case
								}
								chStats.setEndOutByteCount(outBytes);
								chStats.setEndAckByteCount(ackBytes);
								chStats.setEndOutPacketCount(outPackets);
								chStats.setEndInByteCount(inBytes);
								chStats.setEndInPacketCount(inPackets);
								chStats.setEndInPlainAcksPacketCount(inPlainAcksPackets);
								chStats.setTimeDiff(dt);
								
								// Carries the samples gathered while this reading was pending into
								// the fresh entry as its starting values.
								nextChannelStatsHash.get(name).setFullSendBufferFlag(chStats.getNextFullSendBufferFlag()); // the initial flag
								nextChannelStatsHash.get(name).setInitialMinWriteQueueBytes(chStats.getNextMinWriteQueueBytes(), chStats.getNextMinCwnd()); // Set the min received 
								
								// A negative rate or loss means a counter went backwards. Clearing
								// the baseline skips subtraction for the remaining channels and
								// makes this call return false.
								if (chStats.getOutRateBps() < 0 || chStats.getPacketLoss() < 0){
									// You cannot have negative rates! 
									// So, at least one of the values in currentChannelHash must be wrong.
									currentChannelStatsHash.clear();
								}
							}
						}
					}
				}
				
				outputPending = false;
				// if currentChannelStatsHash is not empty, i.e. if you finally have values for calculating insightful derivative stats
				if(!currentChannelStatsHash.isEmpty()) return true;
				else return false;					
				
			} catch (IOException e) {
				// Only IOException is caught here; parse errors from Integer/Long parsing
				// propagate to the caller.
				outputPending = false;
				log4j.warn("Iptables Measurement failed. Will try again. Failure Details:", e);		
				try {
					is.close();
				} catch (IOException e1) {
					log4j.warn("IOException thrown trying to close() the iptables process InputStream INSIDE the catch() clause of the previous exception. Details:",e1);
				}
				invalidateMeasurement();
				return false;
			}
		}
		else return false;
	}
	
	/**
	 * This getter and the three plain rate getters below expect the channel to be in the baseline
	 * map; unlike getAckOutRate they have no fallback value.
	 */
	public static double getPacketLoss(String channelName, long min_sample_size_packets){
		double packetLoss = currentChannelStatsHash.get(channelName).getPacketLoss(min_sample_size_packets);
		return packetLoss;
	}

	public static double getOutRate(String channelName){
		return currentChannelStatsHash.get(channelName).getOutRateBps();
	}
	
	public static double getInBytesRate(String channelName){
		return currentChannelStatsHash.get(channelName).getInRateBps();
	}
	public static double getInPacketsRate(String channelName){
		return currentChannelStatsHash.get(channelName).getInRatePps();
	}
	public static double getInPlainAckPacketRate(String channelName){
		return currentChannelStatsHash.get(channelName).getInPlainAckRatePps();
	}
	
	/**
	 * Gives 0 when the channel has no baseline entry.
	 */
	public static double getAckOutRate(String channelName){
		double outAckRate = 0;
		if (currentChannelStatsHash != null){
			ChannelStats cs = currentChannelStatsHash.get(channelName);
			if (cs != null)
				outAckRate = cs.getAckOutRateBps();
		}
		return outAckRate;
	}
	
	
	/**
	 * Only drops the validity flag; the maps are cleared by resetMeasurement on the next
	 * submission.
	 */
	private static void invalidateMeasurement() {
		nextMeasurementIsValid = false;
		
	}
	
	/**
	 * After a reset, two valid cycles are needed before any rates come out. The first parse only
	 * fills the newest map, and the second subtracts from it.
	 */
	private static void resetMeasurement() {
		lastDateMark = System.nanoTime()/ 1000000;
		currentChannelStatsHash.clear();
		nextChannelStatsHash.clear();
		outputPending = false;
		nextMeasurementIsValid = true;
	}
}
