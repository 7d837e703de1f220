/*
 * Tracks one channel's traffic over a measurement interval. The constructor captures starting
 * counters, each setEnd call turns a later reading into a delta, and setTimeDiff supplies the
 * interval that every rate getter divides by. Packet loss comes from the outgoing-packet and
 * retransmission deltas. It also keeps two parallel trackers, a current one and a "next" one, each
 * holding a send-buffer-full flag plus running minimums of write-queue bytes and cwnd. The class
 * never copies one tracker into the other.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;

public class ChannelStats 
{
	private String channelName;
	private long retransDiff;
	private long startOutPacketCount;
	private long outPacketsDiff;
	private long startOutByteCount;
	private long outBytesDiff;
	private long startInPacketCount;
	private long startInPlainAcksPacketCount;
	private long inPacketsDiff;
	private long inPlainAcksDiff;
	private long startInByteCount;
	private long inBytesDiff;
	private long startAckByteCount;
	private long ackBytesDiff;
	private boolean fullSendBufferFlag = false;
	private boolean nextFullSendBufferFlag = false;
	private int minWriteQueueBytes;
	private int nextMinWriteQueueBytes;
	private int minCwnd;
	private int nextMinCwnd;
	/**
	 * Shared divisor of all rate getters. Their 1000.0 factor yields per-second rates when this is
	 * in milliseconds. It stays zero until setTimeDiff is called, so rates then come out as
	 * infinity or NaN rather than throwing.
	 */
	private long timeDiff;
	static AsyncLogger log4j = AsyncLogger.getRootLogger();

	public ChannelStats(String channelName, long startOutPacketCount, long startOutByteCount, long startInPacketCount, long startInByteCount, long startInPlainAcksPacketCount, long startAckByteCount)
	{
		this.channelName = channelName;
		this.startOutPacketCount = startOutPacketCount;
		this.startOutByteCount = startOutByteCount;
		
		this.startInPacketCount = startInPacketCount;
		this.startInByteCount = startInByteCount;
		
		this.startInPlainAcksPacketCount = startInPlainAcksPacketCount;
		this.startAckByteCount = startAckByteCount;
	}	
	
	public void setRetransDiff(long retransDiff)
	{
		this.retransDiff = retransDiff;
	}
	
	public void setEndOutPacketCount(long endOutPacketCount)
	{
		// A delta is the end reading minus the constructor's start value, so an end reading below
		// the start gives a negative delta.
		this.outPacketsDiff = endOutPacketCount - this.startOutPacketCount;
	}

	public void setEndOutByteCount(long endOutByteCount)
	{
		this.outBytesDiff = endOutByteCount - this.startOutByteCount;
	}
	
	public void setEndInPacketCount(long endInPacketCount)
	{
		this.inPacketsDiff = endInPacketCount - this.startInPacketCount;
	}
	
	public void setEndInPlainAcksPacketCount(long endInPlainAcksPacketCount)
	{
		this.inPlainAcksDiff = endInPlainAcksPacketCount - this.startInPlainAcksPacketCount;
	}
	
	public void setEndInByteCount(long endInByteCount)
	{
		this.inBytesDiff = endInByteCount - this.startInByteCount;
	}
	
	public void setEndAckByteCount(long endAckByteCount)
	{
		this.ackBytesDiff = endAckByteCount - this.startAckByteCount;
	}
	
	public double getOutRateBps()
	{
		// Example: outBytesDiff 500000 over timeDiff 2000 gives 500000*1000.0/2000 = 250000.
		return (this.outBytesDiff * 1000.0)/timeDiff;
	}

	public double getInRateBps()
	{
		return (this.inBytesDiff * 1000.0)/timeDiff;
	}	

	
	public double getInRatePps()
	{
		return (this.inPacketsDiff * 1000.0)/timeDiff;
	}

	public double getInPlainAckRatePps()
	{
		return (this.inPlainAcksDiff * 1000.0)/timeDiff;
	}
	
	public double getAckOutRateBps()
	{
		return (this.ackBytesDiff * 1000.0)/timeDiff;
	}
	
	public double getPacketLoss()
	{
		return getPacketLoss(-1);
	}

	/**
	 * Loss is retransmissions over everything sent, retransmissions included, so outPacketsDiff 90
	 * and retransDiff 10 give 10/100 = 0.1. A minimum of -1 disables both the sample-size check
	 * and the trace. Otherwise fewer packets than the minimum return the sentinel -666.0, for
	 * example 100 sent against 200.
	 */
	public double getPacketLoss(long min_sample_size_packets)
	{
		long totalSent = this.outPacketsDiff + this.retransDiff;
		if ((min_sample_size_packets != -1) && (NioServer.isTraceEnabled))
		{
			log4j.trace(new StringBuilder().append("*******************").append(this.channelName).append(
				": OEOEOEO totalsent=").append(totalSent).append(", packetsDiff=").append(this.outPacketsDiff)
				.append(", retransDiff=").append(this.retransDiff).append(", min_sample_size_packets=")
				.append(min_sample_size_packets).append("**************************").toString());
		}
		
		if ((min_sample_size_packets != -1) && (totalSent < min_sample_size_packets))
			return -666.0D;
		// With no minimum and nothing sent this is 0/0, giving NaN. A negative result is only
		// logged.
		double result = (double) this.retransDiff / totalSent;
		if(result < 0.0d)
			log4j.warn(new StringBuilder().append("NEGATIVE PACKET LOSS: RetransDiff:").append(this.retransDiff).append(", packetsDiff=").append(this.outPacketsDiff).toString());
		return result;
	}

	public void setFullSendBufferFlag(boolean full)
	{
		this.fullSendBufferFlag = full;
	}

	public void setNextFullSendBufferFlag(boolean full)
	{
		this.nextFullSendBufferFlag = full;
	}

	public boolean getNextFullSendBufferFlag()
	{
		return this.nextFullSendBufferFlag;
	}

	public boolean getFullSendBufferFlag()
	{
		return this.fullSendBufferFlag;
	}

	/**
	 * Seeds the "next" tracker. The update method only lowers these values, so the seed must be at
	 * least as high as any sample; a seed of 0 pins the minimum at 0.
	 */
	public void setInitialNextMinWriteQueueBytes(int initialWriteQueueBytes, int initialCwnd)
	{
		this.nextMinWriteQueueBytes = initialWriteQueueBytes;
		this.nextMinCwnd = initialCwnd;
	}


	public void setInitialMinWriteQueueBytes(int initialWriteQueueBytes, int initialCwnd)
	{
		this.minWriteQueueBytes = initialWriteQueueBytes;
		this.minCwnd = initialCwnd;
	}

	/**
	 * Running minimum: starting from 8000, samples of 5000 then 7000 leave 5000. Queue bytes and
	 * cwnd are lowered independently, so the two minimums may come from different samples.
	 */
	public void updateNextMinWriteQueueBytes(int writeQueueBytesNow, int cwndNow)
	{
		if (writeQueueBytesNow < this.nextMinWriteQueueBytes)
		{
			this.nextMinWriteQueueBytes = writeQueueBytesNow;
		}
		if (cwndNow < this.nextMinCwnd)
		{
			this.nextMinCwnd = cwndNow;
		}
	}


	public void updateMinWriteQueueBytes(int writeQueueBytesNow, int cwndNow)
	{
		if (writeQueueBytesNow < this.minWriteQueueBytes)
		{
			this.minWriteQueueBytes = writeQueueBytesNow;
		}
		if (cwndNow < this.minCwnd)
		{
			this.minCwnd = cwndNow;
		}
	}

	public int getNextMinWriteQueueBytes()
	{
		return this.nextMinWriteQueueBytes;
	}

	public int getMinWriteQueueBytes()
	{
		return this.minWriteQueueBytes;
	}

	public int getNextMinCwnd()
	{
		return this.nextMinCwnd;
	}


	public int getMinCwnd()
	{
		return this.minCwnd;
	}

	public void setTimeDiff(long timeDiff)
	{
		this.timeDiff = timeDiff;
	}
}
