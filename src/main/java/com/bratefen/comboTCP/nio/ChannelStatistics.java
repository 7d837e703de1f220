/*
 * Tracks one channel's packet loss and outgoing rate, and pushes rate changes to
 * NioServer.updateLineUpRate. Throughput reports from updateMaxRate and updateInstRate tune the
 * rate only while no significant loss is seen. updatePacketLoss sorts loss into classes from
 * NioServer.plResponseArray, then either cuts the rate to that class's fraction of
 * last_PL_Free_OutRate or, when loss is extreme, cuts the line off at rate 0. QueuesManager holds
 * the shared count of open lines, and the cut-off path uses it to keep at least one line open.
 * Rates are sent only while NioServer.SELF_TUNE_RATES and this line's self-tune flag are both set.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.LineSpecs;

import java.nio.channels.Channel;
import java.nio.channels.SocketChannel;

public class ChannelStatistics {
	
	private QueuesManager qMan;
	private Channel channel;
	private String channelName;
	/**
	 * Last rate reached without significant loss; rate drops are fractions of it, and recovery
	 * from loss restores it.
	 */
	private double last_PL_Free_OutRate;
	private int currentOutRate;
	private double packetLoss;
	private boolean significantPL=false;
	private boolean extremePL=false;
	private boolean cutoff=false;
	/**
	 * Holds -1 when loss is not significant, an even index into plResponseArray for an ordinary
	 * loss class, or plResponseArray.length for extreme loss.
	 */
	private int PLClass=-1;
	private NioServer nioServer;
	private boolean selfTuneUprate = true;
	private QueueImpl thisChannelsQueue = null;
	
	private int MINIMUM_REASONABLE_OUTRATE = NioServer.MINIMUM_REASONABLE_OUTRATE_KBYTES_PER_SEC; //kilobytes / sec
	
	static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	public ChannelStatistics(QueueImpl thisChannelsQueue, NioServer nioServer, QueuesManager qMan, Channel notKeyChannel, String _channelName, double _initial_Rate) {
		
		this.qMan = qMan;
		
		this.channelName = _channelName;
		this.last_PL_Free_OutRate = _initial_Rate;
		currentOutRate = (int)_initial_Rate;
		
		LineSpecs ls = null;
		ls = (LineSpecs) nioServer.activeSlowSocketToLineHashTable.get(notKeyChannel);
		
		// An initial rate of 0 starts the line cut off, with packet loss 200 and every loss flag
		// set, and turns self tuning off for it.
		if(_initial_Rate == 0) {
			selfTuneUprate = false;
			cutoff = true;
			packetLoss = 200;
			significantPL = true;
			extremePL = true;
		} else {
			packetLoss = 0;
			selfTuneUprate = ls.selfTuneUpRate();
		}
		
		this.nioServer = nioServer;
		this.channel = notKeyChannel;
		this.thisChannelsQueue = thisChannelsQueue;
	}
	
	public void updateMaxRate(double newOutRate_KiloBytes_SEC_double) {
		if ((!significantPL) && (NioServer.SELF_TUNE_RATES)&&(selfTuneUprate)){
			// The input is divided by 1000 before it is compared with MINIMUM_REASONABLE_OUTRATE
			// and currentOutRate; negative values are ignored and small ones are raised to the
			// minimum.
			newOutRate_KiloBytes_SEC_double = newOutRate_KiloBytes_SEC_double / 1000.0;
			if (newOutRate_KiloBytes_SEC_double < 0) return;
			if (newOutRate_KiloBytes_SEC_double < MINIMUM_REASONABLE_OUTRATE) newOutRate_KiloBytes_SEC_double = MINIMUM_REASONABLE_OUTRATE;
			int newOutRate_int = (int) newOutRate_KiloBytes_SEC_double;
			
			// An increase takes effect at once, but a decrease only when it is more than
			// SELF_TUNE_SENSITIVITY percent below the current rate: with sensitivity 10 and a
			// current rate of 500, the new rate must be under 450.
			if (newOutRate_int > currentOutRate) {
				if (NioServer.isInfoEnabled) log4j.info("WOW BAZW (AYKSANW) NEO RATE GIA TO "+this.channelName+": "+newOutRate_int);
				nioServer.updateLineUpRate((SocketChannel)channel, newOutRate_int);
				currentOutRate = newOutRate_int;
				last_PL_Free_OutRate = newOutRate_KiloBytes_SEC_double;
			} else 
				if ((newOutRate_int >= MINIMUM_REASONABLE_OUTRATE) &&
					(newOutRate_int < (1-(NioServer.SELF_TUNE_SENSITIVITY)/100.0) * currentOutRate))
					{
						if (NioServer.isInfoEnabled) log4j.info("WOW BAZW (MEIWNW) NEO RATE GIA TO "+this.channelName+": "+newOutRate_int);
						nioServer.updateLineUpRate((SocketChannel)channel, newOutRate_int);
						currentOutRate = newOutRate_int;
						last_PL_Free_OutRate = newOutRate_KiloBytes_SEC_double;
					}
		}
	}
	
	public void updateMaxRateManually(double newOutRate_KiloBytes_SEC_double) {
		
		// Unlike updateMaxRate, the value is not divided by 1000, and it replaces the current rate
		// whether it is higher or lower.
		if(newOutRate_KiloBytes_SEC_double < MINIMUM_REASONABLE_OUTRATE) newOutRate_KiloBytes_SEC_double = MINIMUM_REASONABLE_OUTRATE;
		
		if ((!significantPL) && (NioServer.SELF_TUNE_RATES)&&(selfTuneUprate)){
			last_PL_Free_OutRate = newOutRate_KiloBytes_SEC_double;
			if (NioServer.isInfoEnabled) log4j.info("WOW BAZW (MEIWNW) NEO RATE GIA TO "+this.channelName+": "+((int) newOutRate_KiloBytes_SEC_double) + ". LOGW TRELHS YPERBOLIKHS MEIWSHS TAXYTHTAS THS GRAMMHS");
			nioServer.updateLineUpRate((SocketChannel)channel, (int) newOutRate_KiloBytes_SEC_double);
			currentOutRate = (int) newOutRate_KiloBytes_SEC_double;
			
		}		
	}
	
	/**
	 * Called from another line's cutoffDueToPL to reopen this line at its PL-free rate; the
	 * open-line count is left to that caller.
	 */
	public void unCutOffDueToMinExtremePL() {
		if ((NioServer.SELF_TUNE_RATES)&&(selfTuneUprate)){
			restrictMaxRateManuallyDueToPL(last_PL_Free_OutRate);
			if (cutoff) {
				cutoff = false;
				thisChannelsQueue.updateHeartBeatTimeout(cutoff);
			}
		}
	}
	
	private void cutoffDueToPL() {
		if ((NioServer.SELF_TUNE_RATES)&&(selfTuneUprate)){
		
			// When this is the last open line, it stays open only if it has the lowest loss;
			// otherwise the lowest-loss line is reopened and this one is closed, leaving the open
			// count unchanged.
			if (qMan.getUnCutOffChannelCount() == 1) { //Keep at least one line un-cut-off: the one with the minimum packet loss
				QueueImpl unCutOffQueue = qMan.getMinPLQueue();
				if (unCutOffQueue.equals(thisChannelsQueue)) {
					restrictMaxRateManuallyDueToPL(last_PL_Free_OutRate);
					if (cutoff) {
						cutoff = false;
						thisChannelsQueue.updateHeartBeatTimeout(cutoff);
					}
				} else {
					unCutOffQueue.unCutOffDueToMinExtremePL();
					//This line gets blocked with an out rate of 0
					cutoff = true;
					thisChannelsQueue.updateHeartBeatTimeout(cutoff);
					restrictMaxRateManuallyDueToPL(0);
				}
			} else {
				cutoff = true;
				thisChannelsQueue.updateHeartBeatTimeout(cutoff);
				restrictMaxRateManuallyDueToPL(0);
				qMan.decrUnCutOffChannelCount();
			}
		}
	}
	
	/**
	 * Does not change last_PL_Free_OutRate, so that rate stays available for later restores.
	 */
	public void restrictMaxRateManuallyDueToPL(double newOutRate_KiloBytes_SEC_double) {
		if ((NioServer.SELF_TUNE_RATES)&&(selfTuneUprate)){
			// Zero passes through without clamping so that a line can be cut off at rate 0; any
			// other value is raised to the minimum.
			if((newOutRate_KiloBytes_SEC_double != 0) && (newOutRate_KiloBytes_SEC_double < MINIMUM_REASONABLE_OUTRATE)) newOutRate_KiloBytes_SEC_double = MINIMUM_REASONABLE_OUTRATE;			
			if (NioServer.isInfoEnabled) log4j.info("WOW BAZW NEO RATE GIA TO "+this.channelName+": "+((int) newOutRate_KiloBytes_SEC_double) + ". LOGW PACKET LOSS = "+this.packetLoss +"%");
			nioServer.updateLineUpRate((SocketChannel)channel, (int) newOutRate_KiloBytes_SEC_double, false);
			currentOutRate = (int) newOutRate_KiloBytes_SEC_double;
		}		
	}

	public void updateInstRate(double instRateKiloBytesPerSecDouble) {
		if ((!significantPL) && (NioServer.SELF_TUNE_RATES)&&(selfTuneUprate)){
			instRateKiloBytesPerSecDouble = instRateKiloBytesPerSecDouble / 1000.0;
			if (instRateKiloBytesPerSecDouble < 0) return;
			if (instRateKiloBytesPerSecDouble < MINIMUM_REASONABLE_OUTRATE) instRateKiloBytesPerSecDouble = MINIMUM_REASONABLE_OUTRATE;
			int newOutRate_int = (int) instRateKiloBytesPerSecDouble;
			
			// The instantaneous rate can only raise the rate, never lower it.
			if (newOutRate_int > currentOutRate) {
				if (NioServer.isInfoEnabled) log4j.info("WOW BAZW (AYKSANW) NEO RATE GIA TO "+this.channelName+": "+newOutRate_int+". (APO INSTRATE)");
				nioServer.updateLineUpRate((SocketChannel)channel, newOutRate_int);
				currentOutRate = newOutRate_int;
				last_PL_Free_OutRate = instRateKiloBytesPerSecDouble;
			}
		}
		
	}
	
	public void updatePacketLoss(double packetLoss) {
		if (!selfTuneUprate) return;
		
		double[] plResponseArray = NioServer.plResponseArray;
		this.packetLoss = packetLoss;
		
		// plResponseArray holds thresholds at even indices and rate factors at odd ones: index 0
		// is the significance threshold, the last entry is the extreme threshold, and class i
		// covers loss up to element i+2 with its factor at i+1.
		if (packetLoss > plResponseArray[0]) {
			significantPL = true;
			if (packetLoss > plResponseArray[plResponseArray.length-1]) {
				// Extreme loss acts only once; while the line is already cut off, further extreme
				// reports change only packetLoss and significantPL.
				if (!cutoff) {
					PLClass = plResponseArray.length;
					extremePL = true;
					cutoffDueToPL();
				}
			} else {
				boolean doUnCutOff = false;
				boolean doApplyRateDrop = false;
				
				if (extremePL) {
					extremePL = false;
					doUnCutOff = true;
					doApplyRateDrop = true;
				}
				
				//find the packet loss class
				int i=0;
				// With {1, 0.9, 5, 0.5, 10}, loss 3 gives class 0 and loss 7 gives class 2; loss
				// above 10 is extreme, and loss of 1 or less is not significant.
				for (; i< (plResponseArray.length - 2) ;i+=2) {
					if (packetLoss <= plResponseArray[i+2]) {
						//check if different, else break
						if (PLClass != i) {
							PLClass = i;
							doApplyRateDrop = true;
						}
						break;
					}
				}

				// A drop is applied only when the class changes or when loss leaves the extreme
				// range: a PL-free rate of 800 with factor 0.5 gives 400. While drops are
				// inactive, a cut-off line is only restored to its PL-free rate.
				if (doApplyRateDrop) {
					double plClassRateDrop = plResponseArray[PLClass+1];
					double rateDroppedRate = last_PL_Free_OutRate*plClassRateDrop;
					if (rateDroppedRate < MINIMUM_REASONABLE_OUTRATE) rateDroppedRate = MINIMUM_REASONABLE_OUTRATE;
					if (qMan.arePLRateDropsActive()) restrictMaxRateManuallyDueToPL(rateDroppedRate);
					else if (cutoff) restrictMaxRateManuallyDueToPL(last_PL_Free_OutRate);
					if (cutoff) {
						cutoff = false;
						thisChannelsQueue.updateHeartBeatTimeout(cutoff);
						// Each reopening in updatePacketLoss adds one to the open-line count in
						// QueuesManager.
						qMan.incUnCutOffChannelCount();
					}
				}
			}
		} else {
			// Once loss falls to the threshold or below, the class is cleared, the PL-free rate is
			// restored and the line is reopened, whether it came from extreme or from ordinary
			// loss.
			if (extremePL) {
				extremePL = false;
				significantPL = false;
				PLClass = -1;
				restrictMaxRateManuallyDueToPL(last_PL_Free_OutRate);
				if (cutoff) {
					cutoff = false;
					thisChannelsQueue.updateHeartBeatTimeout(cutoff);
					qMan.incUnCutOffChannelCount();
				}
			} else 
				if (significantPL) {
					significantPL = false;
					PLClass = -1;
					restrictMaxRateManuallyDueToPL(last_PL_Free_OutRate);
					if (cutoff) {
						cutoff = false;
						thisChannelsQueue.updateHeartBeatTimeout(cutoff);
						qMan.incUnCutOffChannelCount();
					}
				}
		}
	}
	
	public void applyRateDropNow() {
		// A one-element plResponseArray has no classes or factors, so there is no drop to apply.
		if (NioServer.plResponseArray.length == 1) return;
		
		// A PLClass equal to the array length marks extreme loss, so the line takes the cut-off
		// path instead of a factor drop.
		if (PLClass == NioServer.plResponseArray.length) {
			extremePL = true;
			cutoffDueToPL();
		} else {
			double plClassRateDrop = NioServer.plResponseArray[PLClass+1];
			double rateDroppedRate = last_PL_Free_OutRate*plClassRateDrop;
			if (rateDroppedRate < MINIMUM_REASONABLE_OUTRATE) rateDroppedRate = MINIMUM_REASONABLE_OUTRATE;
			restrictMaxRateManuallyDueToPL(rateDroppedRate);
		}
	}
	
	/**
	 * Restores the PL-free rate but leaves the loss class and the cut-off state as they are.
	 */
	public void removeRateDropNow() {
		restrictMaxRateManuallyDueToPL(last_PL_Free_OutRate);	
	}

	public boolean isSignificantPL() {
		return significantPL;
	}

	public boolean isExtremePL() {
		return extremePL;
	}

	public boolean isCutOff() {
		return cutoff;
	}
	
	public double getPacketLoss() {
		return packetLoss;
	}
	

}
