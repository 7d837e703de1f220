package com.bratefen.comboTCP.iptables;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.SocketChannelContext;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.stats.ChannelStatsRecycleStack;
import com.bratefen.comboTCP.nio.stats.RawChannelStats;

import java.util.HashSet;

/**
 * Coordinates measurement rounds with the monitor thread. commandSubmitted and measurementDone,
 * both under commandLock, allow at most one pending request at a time.
 */
public class IptablesMonitor {

	/**
	 * The timestamp (in ms) of the last time a measurement request was issued
	 */
	private static long lastDateMark = 0;
	/**
	 * Milliseconds between the two most recent accepted requests. It becomes the time diff of the
	 * interval closed by the next query.
	 */
	private static long dt = 0;
	private static IptablesMonitorThread iptablesMonitorThread = null;
	
	/**
	 * Guards commandSubmitted and measurementDone
	 */
	static Object commandLock = new Object();
	
	static boolean commandSubmitted=false;
	/**
	 * During an IptablesMonitor measurement interval, all the transient
	 * socketWriteQueue and cwnd measurement that happen in the interval
	 * timespan should be stored in each socket's nextStats object. But
	 * right after a measurement was requested there is a brief period
	 * during which the measurement hasn't been taken yet and we should
	 * continue to store transient socketWriteQueue measurements in the
	 * currentStats object.
	 * To cope with that issue, we use this flag to determine where
	 * the transient socketWriteQueue readings need to be stored.
	 */
	static volatile boolean storeTransientDataInNextOfNext=false;
	/**
	 * When a measurement is done, we set this flag to true
	 */
	static boolean measurementDone=false;
	
	/**
	 * While false, queryMeasurements shifts every socket's stats with null. Each accepted request
	 * sets it to whether its interval is long enough; it is cleared when any port's counters are
	 * missing.
	 */
	private static 
	boolean nextMeasurementIsValid=false; 
	
	public static Object processMeasurementsLock = new Object();
	
	private static final ChannelStatsRecycleStack channelStatsRecycler = new ChannelStatsRecycleStack();
	
	private IptablesMeasurementsProcessor iptablesMeasurementsProcessor;
	
	private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	/**
	 * The static thread reference is overwritten, so the static methods use the most recently
	 * constructed monitor's thread.
	 */
	public IptablesMonitor(IptablesMeasurementsProcessor iptablesMeasurementsProcessor){
		this.iptablesMeasurementsProcessor = iptablesMeasurementsProcessor;
		synchronized (commandLock) { commandSubmitted = false; measurementDone = false; } // a request left by a stopped monitor
		
		iptablesMonitorThread = new IptablesMonitorThread("IptablesMonitor", iptablesMeasurementsProcessor);
		iptablesMonitorThread.start();
	}
	
	/**
	 * Readings taken after a request is submitted go to the next-of-next slot until
	 * queryMeasurements clears the flag. Sockets without nextStats are ignored.
	 */
	public static void updateIntervalWriteQueueBytesCwnd(SocketChannelContext socketChannelContext, int writeQueueBytesNow, int cwndNow) {
		RawChannelStats nextStats = socketChannelContext.getNextStats();
		if (nextStats != null) {
			if (storeTransientDataInNextOfNext)
				nextStats.updateNextMinWriteQueueBytes(writeQueueBytesNow, cwndNow);
			else
				nextStats.updateMinWriteQueueBytes(writeQueueBytesNow, cwndNow);
		}
	}
	
	/**
	 * Asks the monitor thread to finish.
	 */
	public static void shutdownThread() {
		iptablesMonitorThread.requestFinish();
	}
	
	/**
	 * Submits an iptables measurement request to the monitor thread,
	 * unless one is already pending.
	 * @param nowms The timestamp that we will mark the current measurements with
	 * @return false if a request was already pending
	 */
	public boolean submitIptCommand(long nowms){
		
		// The check and the set happen under one lock, so concurrent callers cannot both submit.
		synchronized (commandLock) {
			if (commandSubmitted)
				return false;
			
			commandSubmitted = true;
		}
		
		iptablesMeasurementsProcessor.updateNextDoStatTime(nowms);
			
		dt = nowms - lastDateMark;
		lastDateMark = nowms;
		// For example, with a STAT_INTERVAL of 3000, any dt below 1000 is warned about.
		nextMeasurementIsValid = dt >= NioServer.STAT_INTERVAL / 3;
		if (!nextMeasurementIsValid)
			log4j.warn("A too small time interval (dt=="+dt+") was seen while trying to calculate the iptables-based rates. We will reset current measurements as a precaution.");
		
		iptablesMonitorThread.requestMeasurement();
		// Set after the request, so readings between request and query land in the next-of-next
		// slot.
		storeTransientDataInNextOfNext=true;
				
		return true;
	}
	
	/**
	 * These are reused for every socket. If the ack lookup is null, the others keep the previous
	 * socket's values, but the null check below still rejects this socket.
	 */
	private static Long ackPackets = null;
	private static Long outPackets = null;
	private static Long outBytes = null;
	private static Long inPackets = null;
	private static Long inBytes = null;
	private static Long inPlainAcksPackets = null;
	private static Long ackBytes = null;
	
	/**
	 * If a submitted measurement has completed, applies its counters
	 * to the stats of each of the given sockets.
	 * @param allActiveSlowSockets The sockets whose stats are updated
	 * @return true only if a completed measurement was valid for all sockets
	 */
	public static boolean queryMeasurements(HashSet<SocketChannelContext> allActiveSlowSockets) {
		// Stats are left untouched unless a request is pending and the thread has finished
		// parsing.
		synchronized (commandLock) {
			if (!commandSubmitted || !measurementDone) 
				return false;
		}
		
		boolean validMeasurement = true;
		storeTransientDataInNextOfNext=false;

		for (SocketChannelContext socketChannelContext : allActiveSlowSockets) {
			if (!nextMeasurementIsValid) {
				socketChannelContext.shiftNextToCurrentStats(null);
				validMeasurement=false;
				continue;
			}

			LineSpecs ls = socketChannelContext.getLineSpecs();
			int port = ls.getDestPort();
			ackPackets = iptablesMonitorThread.tempAckPacketsHash.get(port);
			if (ackPackets != null){
				outPackets = iptablesMonitorThread.tempOutputPacketsHash.get(port);
				// For example, 100 output packets with 30 acks gives 70.
				if(NioServer.EXCLUDE_ACKS_FOR_PL_DENOMINATOR && outPackets != null)
					outPackets -= ackPackets;
				outBytes = iptablesMonitorThread.tempOutputBytesHash.get(port);
				inPackets = iptablesMonitorThread.tempInputPacketsHash.get(port);
				inBytes = iptablesMonitorThread.tempInputBytesHash.get(port);
				inPlainAcksPackets = iptablesMonitorThread.tempInputPlainAcksPacketsHash.get(port);
				ackBytes = iptablesMonitorThread.tempAckBytesHash.get(port);
			}
			// A missing counter also clears nextMeasurementIsValid, so every remaining socket in
			// this round is shifted with null.
			if (ackPackets==null || outPackets==null || outBytes==null || inPackets==null || inBytes==null || inPlainAcksPackets==null || ackBytes==null){
				log4j.warn("Could not retrieve iptables measurement for leg:" + ls.getName() + 
						"(port "+ port + "). This is probably due to someone stopping/restarting iptables. We will reset current measurements as a precaution.");
				socketChannelContext.shiftNextToCurrentStats(null);
				nextMeasurementIsValid=false;
				validMeasurement=false;
				continue;
			}
						
			// The recycled instance holds this reading's counters as the start of the next
			// interval. The replaced current stats are released after the shift.
			RawChannelStats newStats = channelStatsRecycler.getChannelStatsInstance();
			
			newStats.refurbish(ls.getName(), outPackets, outBytes, inPackets, inBytes, inPlainAcksPackets, ackBytes);
			
			RawChannelStats oldStats = socketChannelContext.getCurrentStats();
			
			RawChannelStats chStats = socketChannelContext.getNextStats();

			// This is registered even when the socket has no next stats to close.
			ls.getMeanPacketLossStats().registerOutPacketsObservation(outPackets);
			
			if(chStats==null){
				socketChannelContext.shiftNextToCurrentStats(newStats);
				channelStatsRecycler.releaseChannelStatsInstance(oldStats);
				validMeasurement=false;
				continue;
			}
		
			// The same counters that open the new interval close the previous one.
			chStats.setEndOutByteCount(outBytes);
		
			chStats.setEndAckByteCount(ackBytes);
		
			chStats.setEndOutPacketCount(outPackets);
		
			chStats.setEndInByteCount(inBytes);
		
			chStats.setEndInPacketCount(inPackets);
		
			chStats.setEndInPlainAcksPacketCount(inPlainAcksPackets);
		
			chStats.setTimeDiff(dt);

			newStats.setFullSendBufferFlag(chStats.getNextFullSendBufferFlag());
			
            newStats.setInitialMinWriteQueueBytes(chStats.getNextMinWriteQueueBytes(), chStats.getNextMinCwnd());
			
			// The interval is still shifted, but the round is reported invalid.
			if (chStats.hasJustResetPacketCounters()){
				socketChannelContext.shiftNextToCurrentStats(newStats);
				channelStatsRecycler.releaseChannelStatsInstance(oldStats);

				validMeasurement=false;
				continue;
			}
		
			socketChannelContext.shiftNextToCurrentStats(newStats);
			channelStatsRecycler.releaseChannelStatsInstance(oldStats);
			
		}
		
		// Allow the next measurement command to be submitted
		synchronized (commandLock) {
			commandSubmitted=false;
			measurementDone=false;
		}
		
		// False also results from sockets without next stats or with reset counters, even though
		// the flags were cleared.
		if (!validMeasurement) return false;
		
		return true;
	}
	
}
